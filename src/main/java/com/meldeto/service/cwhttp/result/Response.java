package com.meldeto.service.cwhttp.result;

import com.meldeto.util.GsonWithTime;

/**
 * The reply envelope {"flag":0,"msg":"成功",...}; flag 0 means success.
 */
public class Response {

	public int flag;
	protected String msg;

	public boolean requestWasSuccessful() {
		return flag == 0;
	}

	public String getMsg() {
		return msg;
	}

	public String toJson() {
		return new GsonWithTime().gson.toJson(this);
	}
}
