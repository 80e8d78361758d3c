package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTime {
	/**
	 * The current time as "yyyy/MM/dd HH:mm:ss", a form that the deprecated Date(String) parser
	 * reads back (the daily report strategies compare two such times with it).
	 */
	public static String getNowTime() {
		return getSpecialFormatTime("yyyy/MM/dd HH:mm:ss");
	}

	/**
	 * The current time in the given SimpleDateFormat pattern.
	 */
	public static String getSpecialFormatTime(String pattern) {
		// Locale.US keeps the digits ASCII on any device. A new formatter is made each call
		// because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
