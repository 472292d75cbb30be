package com.meldeto.service.cwhttp.result;

import com.meldeto.util.GsonWithTime;

/**
 * Reply of register: {"flag","msg","uid"}.
 */
public class RegisterResponse extends Response {

	private long uid;

	public static RegisterResponse registerResponse(String json) {
		return new GsonWithTime().gson.fromJson(json, RegisterResponse.class);
	}

	public long getUid() {
		return uid;
	}
}
