package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {
	/**
	 * Reads the stream to its end as UTF-8 text. The stream is left open.
	 */
	public static String InputStreamTOString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		// Decoding once at the end keeps a multi-byte character that spans two reads whole.
		return out.toString("UTF-8");
	}
}
