package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.util.Log;

/**
 * The plug-in's logging over android.util.Log. The methods without a tag log under TAG.
 */
public class LogUtils {
	private static final String TAG = "uexEMM";

	public static void i(String tag, String text) {
		Log.i(tag, text);
	}

	public static void d(String tag, String text) {
		Log.d(tag, text);
	}

	public static void w(String tag, String text) {
		Log.w(tag, text);
	}

	public static void e(String tag, String text) {
		Log.e(tag, text);
	}

	/**
	 * o and log do the same: info level under TAG.
	 */
	public static void o(String text) {
		Log.i(TAG, text);
	}

	public static void log(String text) {
		Log.i(TAG, text);
	}

	public static void logError(String text) {
		Log.e(TAG, text);
	}

	/**
	 * Logs only when debug is true.
	 */
	public static void logDebug(boolean debug, String text) {
		if (debug) {
			Log.d(TAG, text);
		}
	}

	public static void oe(String text, Exception e) {
		Log.e(TAG, text, e);
	}

	/**
	 * The caller's place as "File.java:line: ", to be put in front of a message.
	 */
	public static String getLineInfo() {
		// Index 0 is this method and 1 its caller. The file name can be null and the line negative
		// when the frame lacks them.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		return caller.getFileName() + ":" + caller.getLineNumber() + ": ";
	}
}
