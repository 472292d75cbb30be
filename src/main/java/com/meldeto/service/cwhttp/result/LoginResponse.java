package com.meldeto.service.cwhttp.result;

import com.meldeto.util.GsonWithTime;

/**
 * Reply of login/newlogin: token (wrapped on the wire, plain after LoginResponseHandler),
 * expiration (epoch ms), user (me), mUser (partner, absent if none), page (absent if none).
 */
public class LoginResponse extends Response {

	private String token;
	private long expiration;
	private User user;
	private User mUser;
	private PageModel page;

	public static LoginResponse loginResponse(String json) {
		return new GsonWithTime().gson.fromJson(json, LoginResponse.class);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiration() {
		return expiration;
	}

	public User getUserMe() {
		return user;
	}

	public User getUserTa() {
		return mUser;
	}

	public PageModel getPage() {
		return page;
	}
}
