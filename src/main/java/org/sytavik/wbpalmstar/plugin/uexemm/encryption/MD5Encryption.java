package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Encryption {
	/**
	 * The lower-case hex MD5 of the text's UTF-8 bytes.
	 */
	public static String getMD5Code(String text) {
		// Null text throws a NullPointerException.
		return getMD5Code(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The MD5 of the items joined with nothing between them; a null item counts as "null".
	 */
	public static String getMD5Code(String[] items) {
		StringBuilder joined = new StringBuilder();
		for (String item : items) {
			// Nothing separates items, so {"ab","c"} and {"a","bc"} give the same hash.
			joined.append(item);
		}
		return getMD5Code(joined.toString());
	}

	static String getMD5Code(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff keeps negative bytes to two digits, e.g. -1 as "ff", not "ffffffff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
