package com.meldeto.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Password hashes: lowercase hex MD5 of the UTF-8 text. Login and register send
 * generatePassword(pw); change-password and bind-email send encodeByMD5(pw); both are the same.
 */
public class EncryptionByMD5 {

	public static String encodeByMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			CwLog.e(e);
			return null;
		}
	}

	public static String generatePassword(String password) {
		return encodeByMD5(password);
	}
}
