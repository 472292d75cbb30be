package com.meldeto.service.cwhttp;

import com.meldeto.service.cwhttp.result.Response;

/**
 * Turns the reply text of a Request into a Response (null on failure).
 */
public abstract class ResponseHandler {

	public abstract Response handleResponse(String content);
}
