/*
 * Parses a login reply and, when its flag is 0, replaces the encrypted token with the one
 * AESEncryption.unwrap returns; empty content or any exception yields null.
 */
package com.meldeto.service.cwhttp.result;

import com.meldeto.service.cwhttp.AESEncryption;
import com.meldeto.service.cwhttp.ResponseHandler;
import com.meldeto.util.UtilFuncs;

public class LoginResponseHandler extends ResponseHandler {
	
	private final String decryptionKey;
	
	public LoginResponseHandler(String decryptionKey) {
		this.decryptionKey = decryptionKey;
	}

	@Override
	public Response handleResponse(String content) {
		LoginResponse res = null;
		if (!UtilFuncs.isStrNullOrEmpty(content)) {
			try {
				res = LoginResponse.loginResponse(content);
				if (res.flag == 0) {
					// get the decrypted token if successful
					String encryptedToken = res.getToken();
					// Only the first 32 characters of the key are used; a key shorter than 32
					// throws, and the catch turns that into a null result.
					String realDecryptionKey = decryptionKey.substring(0, 32);
					String rst = AESEncryption.unwrap(encryptedToken,
							realDecryptionKey);
					res.setToken(rst);
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = null;
			}
		}
		return res;
	}

}
