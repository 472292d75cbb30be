package com.meldeto.service.cwhttp;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5Padding of the session token. The key is the first 32 hex chars of the
 * given key; the result is Base64(IV || ciphertext) with a random 16-byte IV.
 */
public class AESEncryption {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String wrap(String clearText, String key) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
		byte[] wrapped = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, wrapped, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, wrapped, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(wrapped);
	}

	public static String unwrap(String cipherText, String key) throws Exception {
		byte[] wrapped = Base64.getDecoder().decode(cipherText);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(wrapped, 0, IV_LENGTH));
		byte[] clear = cipher.doFinal(wrapped, IV_LENGTH, wrapped.length - IV_LENGTH);
		return new String(clear, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec secretKey(String key) {
		byte[] bytes = new byte[16];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
		}
		return new SecretKeySpec(bytes, "AES");
	}
}
