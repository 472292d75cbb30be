package com.meldeto.service.cwhttp.result;

import com.meldeto.util.GsonWithTime;

import java.util.Date;

/**
 * The couple's page: status 0 invited, 1 matched, 2 breakup pending until expireTime,
 * asked for by breakupUser.
 */
public class PageModel {

	private long uid;
	private int status;
	private Date expireTime;
	private long breakupUser;

	public long getUid() {
		return uid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public long getBreakupUser() {
		return breakupUser;
	}

	public void setBreakupUser(long breakupUser) {
		this.breakupUser = breakupUser;
	}

	public String toJson() {
		return new GsonWithTime().gson.toJson(this);
	}
}
