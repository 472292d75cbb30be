package com.meldeto.service.cwhttp;

/**
 * The session token of the logged-in device, as stored by CwSpWrapper.
 */
public class BasicSessionCredentials implements ICwCredentials {

	private final String securityToken;

	public BasicSessionCredentials(String securityToken) {
		this.securityToken = securityToken;
	}

	public String getSecurityToken() {
		return securityToken;
	}
}
