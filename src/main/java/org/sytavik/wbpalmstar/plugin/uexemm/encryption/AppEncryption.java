// By the project's rule this class decodes nothing: it only served to hide the project's own
// strings, and decodeStr hands back the text it is given (null for null).
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

public class AppEncryption {
	/**
	 * Callers get their input back, so any string passed in is used as written.
	 */
	public static String decodeStr(String text) {
		return text;
	}
}
