/*
 * Parses a registration reply into a RegisterResponse, returning null for null or empty content or
 * when parsing throws, since the exception is ignored.
 */
package com.meldeto.service.cwhttp.result;

import com.meldeto.service.cwhttp.ResponseHandler;
import com.meldeto.util.UtilFuncs;

public class RegisterResponseHandler extends ResponseHandler {

	@Override
	public Response handleResponse(String content) {
		RegisterResponse rt = null;
        if (!UtilFuncs.isStrNullOrEmpty(content)) {
            try {
            	rt = RegisterResponse.registerResponse(content);
            } catch (Exception e) {
            }
        }
		return rt;
	}

}
