// By the project's rule this class decrypts nothing: it only served to hide the project's own
// strings, and os_decrypt hands back the first len bytes of the data as they are given.
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.util.Arrays;

public class RC4Encryption {
	public static byte[] os_decrypt(byte[] data, int len, String key) {
		// A len beyond data's length pads with zero bytes; a negative len throws; key is not read.
		return Arrays.copyOf(data, len);
	}
}
