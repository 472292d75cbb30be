package com.meldeto.service.cwhttp.result;

import com.meldeto.util.GsonWithTime;

/**
 * A user profile as the server sends it (login "user"/"mUser", digest replies).
 */
public class User {

	private long uid;
	private String name;
	private int gender;
	private String email;
	private String headUrl;
	private String birthday;
	private String imei;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getIMEI() {
		return imei;
	}

	public String toJson() {
		return new GsonWithTime().gson.toJson(this);
	}
}
