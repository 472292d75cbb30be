package com.meldeto.model.ugc;

/**
 * The server's reply envelope {flag, msg, data}, parsed with Gson; callers read data.
 */
public class ApiResult<T> {

	private T data;

	public T getData() {
		return data;
	}
}
