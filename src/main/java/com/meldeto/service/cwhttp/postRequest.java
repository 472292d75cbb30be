/*
 * Builds a POST request to the fixed host plus url, sent as multipart form data with or without an
 * uploaded file. executeRequest adds duid, verification "2" and a token wrapped by
 * AESEncryption.wrap with deviceKey to the caller's params map, while executeRequestUnlogin sends
 * params as they are. Both return the reply string, or null if anything throws.
 */
package com.meldeto.service.cwhttp;

import com.meldeto.util.UtilFuncs;

import java.util.Map;

public class postRequest extends Request {

	private String duid;
	private String token;
	private String deviceKey;
	private Map<String, String> params;
	private String url;
	/**
	 * These fields are empty by default, so the five-argument constructor always takes the
	 * text-only path.
	 */
	private String filePath = "";
	private String fileType = "";
	private String fileKey = "";

	public postRequest(String duid, String token, String deviceKey,
			Map<String, String> params, String url) {
		super();
		this.duid = duid;
		this.token = token;
		this.deviceKey = deviceKey;
		this.params = params;
		this.url = url;
	}

	public postRequest(String duid, String token, String deviceKey,
			Map<String, String> params, String url, String filePath,
			String fileType, String fileKey) {
		super();
		this.duid = duid;
		this.token = token;
		this.deviceKey = deviceKey;
		this.params = params;
		this.url = url;

		this.filePath = filePath;
		this.fileType = fileType;
		this.fileKey = fileKey;
	}

	@Override
	public String executeRequest() {
		String result = null;
		params.put("duid", duid);
		params.put("verification", "2");
		try {
			params.put("token", AESEncryption.wrap(token, deviceKey));

			// A non-empty filePath, set only by the eight-argument constructor, selects the file
			// upload. fileType and fileKey then become the part's Content-Type and field name.
			if (!UtilFuncs.isStrNullOrEmpty(filePath)) {
				result = TokenVendingMachineService.excutePostRequestWithFile(
						"http://app.service.example/" + url, filePath, params,
						fileType, fileKey);
			} else {
				result = TokenVendingMachineService.executePostRequest(
						"http://app.service.example/" + url, params);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Sends the request without adding the login parameters (duid, token).
	 */
	public String executeRequestUnlogin() {
		String result = null;
		try {

			if (!UtilFuncs.isStrNullOrEmpty(filePath)) {
				result = TokenVendingMachineService.excutePostRequestWithFile(
						"http://app.service.example/" + url, filePath, params,
						fileType, fileKey);
			} else {
				result = TokenVendingMachineService.executePostRequest(
						"http://app.service.example/" + url, params);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}
}
