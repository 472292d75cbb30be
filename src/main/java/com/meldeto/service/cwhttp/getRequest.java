/*
 * Builds a GET request that adds duid, a fixed "verification" value of "2" and a token passed
 * through AESEncryption.wrap with deviceKey to params, then sends it to the fixed host plus url.
 * It returns null if wrapping or sending throws.
 */
package com.meldeto.service.cwhttp;

import java.util.Map;

public class getRequest extends Request {

	private String duid;
	private String token;
	private String deviceKey;
	private Map<String, String> params;
	private String url;

	public getRequest(String duid, String token, String deviceKey,
			Map<String, String> params, String url) {
		super();
		this.duid = duid;
		this.token = token;
		this.deviceKey = deviceKey;
		this.params = params;
		this.url = url;
	}

	@Override
	public String executeRequest() {
		String result = null;
		// params is the caller's own map object, so these entries stay in it after the call.
		params.put("duid", duid);
		params.put("verification", "2");
		try {
			params.put("token", AESEncryption.wrap(token, deviceKey));
			result = TokenVendingMachineService.executeGetRequest(
					"http://app.service.example/" + url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

}
