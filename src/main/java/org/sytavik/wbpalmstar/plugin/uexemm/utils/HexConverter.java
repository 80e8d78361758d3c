package org.sytavik.wbpalmstar.plugin.uexemm.utils;

public class HexConverter {
	/**
	 * Turns hex text ("0a1B...", two digits a byte) into its bytes.
	 */
	public static byte[] HexStringToBinary(String hex) {
		// An odd last digit is dropped; a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
