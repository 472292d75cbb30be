/*
 * Keeps device identity, saved login fields and a session token with its expiry as strings in a
 * SharedPreferences store. Each static helper writes through storeValueInSharedPreferences and
 * reads through getValueFromSharedPreferences. Every read returns null for an absent key. wipe
 * clears the device id, key, token and expiry, but leaves email and password in place.
 */
package com.meldeto.service.cwhttp;

import android.content.SharedPreferences;

public class CwSpWrapper {

	private static final String LOG_TAG = "CwSpWrapper"; 
	
	private static final String CW_DEVICE_UID = "CW_DEVICE_UID"; 
	private static final String CW_DEVICE_KEY = "CW_DEVICE_KEY";
	private static final String CW_EMAIL = "cw_email";
	private static final String CW_PASSWORD = "cw_password";
	private static final String CW_SECURITY_TOKEN = "CW_SECURITY_TOKEN";
	private static final String CW_EXPIRATION_DATE = "CW_EXPIRATION_DATE";

	public static void wipe(SharedPreferences sp) {
		// On Android, putting a null string removes the key, so later reads return null.
		storeValueInSharedPreferences(sp, CW_DEVICE_UID, null);
		storeValueInSharedPreferences(sp, CW_DEVICE_KEY, null);
		CwSpWrapper.storeValueInSharedPreferences(sp, CW_SECURITY_TOKEN, null);
		CwSpWrapper.storeValueInSharedPreferences(sp, CW_EXPIRATION_DATE, null);		
	}
	
	public static void registerDeviceId(SharedPreferences sp, String uid, String key) {
		CwSpWrapper.storeValueInSharedPreferences(sp, CW_DEVICE_UID, uid);
		CwSpWrapper.storeValueInSharedPreferences(sp, CW_DEVICE_KEY, key);
	}
	
	public static void storeEmailAndPwd(SharedPreferences sp, String email, String pwd) {
		CwSpWrapper.storeValueInSharedPreferences(sp, CW_EMAIL, email);
		CwSpWrapper.storeValueInSharedPreferences(sp, CW_PASSWORD, pwd);
	}
	
	public static String getEmail(SharedPreferences sp) {
		return CwSpWrapper.getValueFromSharedPreferences(sp, CW_EMAIL);
	}
	
	public static String getPassWord(SharedPreferences sp) {
		return CwSpWrapper.getValueFromSharedPreferences(sp, CW_PASSWORD);
	}
	
	public static String getUidForDevice(SharedPreferences sp) {
		return CwSpWrapper.getValueFromSharedPreferences(sp, CW_DEVICE_UID);
	}
	
	public static String getKeyForDevice(SharedPreferences sp) {
		return CwSpWrapper.getValueFromSharedPreferences(sp, CW_DEVICE_KEY);
	}
	
	public static ICwCredentials getCredentialsFromSharedPreferences(SharedPreferences sp) {
		
		String securityToken = CwSpWrapper.getValueFromSharedPreferences(sp, CW_SECURITY_TOKEN);
		// The token may be null if none was stored; it is wrapped as is.
		return new BasicSessionCredentials(securityToken);
	}

	public static boolean areCredentialsExpired(SharedPreferences sp) {
		
		boolean ret = true; 
		
		String expirationDate = CwSpWrapper.getValueFromSharedPreferences(sp, CW_EXPIRATION_DATE);
		
		// A missing expiry counts as expired.
		if (expirationDate != null) {
			// A stored value that is not a number throws NumberFormatException here.
			long timeInSeconds = Long.parseLong(expirationDate);
			
			long currentTime = System.currentTimeMillis();
			
			// Credentials count as valid only with at least 15 minutes (900000 ms) left, e.g. now
			// 1,000,000 and stored 1,900,000 gives not expired, while 1,899,999 gives expired.
			if (timeInSeconds >= currentTime + 15L * 60L * 1000L) {
				ret = false;
			}
		}
		
		return ret;		
	}
	
	public static void storeCredentialsInSharedPreferences(SharedPreferences sp, String securityToken, String expirationDate) {
		
		CwSpWrapper.storeValueInSharedPreferences(sp, CW_SECURITY_TOKEN, securityToken);
		CwSpWrapper.storeValueInSharedPreferences(sp, CW_EXPIRATION_DATE, expirationDate);		
	}
	
	protected static void storeValueInSharedPreferences(SharedPreferences sp, String key, String value) {
		
		SharedPreferences.Editor e = sp.edit();
		
		e.putString(key, value);
		// commit writes synchronously, so a read right after a store sees the new value.
		e.commit();
	}
	
	protected static String getValueFromSharedPreferences(SharedPreferences sp, String key) {
	
		return sp.getString(key, null);
	}
}
