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
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			CwLog.e(e);
			return null;
		}
	}

	/** Lowercase hex of the bytes; TVMClient uses it for the duid and the device key too. */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String generatePassword(String password) {
		return encodeByMD5(password);
	}
}
