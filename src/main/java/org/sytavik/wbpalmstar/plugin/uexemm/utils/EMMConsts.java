/*
 * Integer codes for the plug-in's request threads and its page callbacks. Values are unique within
 * each group. A thread type and the callback with the same name have the same value only up to 9,
 * so one kind of code cannot be used in place of the other in general.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

/**
 * Constants shared by the plug-in's request threads and the page-facing plug-in object: the
 * EMMThread types and the callback codes that EUExEMM.EMMHandler maps to page callbacks.
 */
public interface EMMConsts {
	/** EMMThread types. */
	public static final int THREAD_START_REPORT_POST = 0;
	/**
	 * Types 1 to 9 have the same value as the callback with the same name; for example,
	 * THREAD_LOGIN and CALLBACK_LOGIN are both 3.
	 */
	public static final int THREAD_GET_LOGIN_FORM = 1;
	public static final int THREAD_REGISTER = 2;
	public static final int THREAD_LOGIN = 3;
	public static final int THREAD_SSO_LOGIN = 4;
	public static final int THREAD_BIND_USER_RELATION = 5;
	public static final int THREAD_VALIDATE_CODE = 6;
	public static final int THREAD_BOUND = 7;
	public static final int THREAD_VALIDATE_BIND_CODE = 8;
	public static final int THREAD_LOGOUT = 9;
	/**
	 * From here on, a thread value differs from the callback with the same name: 10 against 14, 11
	 * against 19, and 12 against 21.
	 */
	public static final int THREAD_GET_VERIFY_IMAGE = 10;
	public static final int THREAD_CHANGE_PASSWORD = 11;
	public static final int THREAD_QUERY_USER_CERT = 12;

	/** Callback codes handed to EUExEMM.EMMHandler.send2Callback. */
	public static final int CALLBACK_GET_LOGIN_FORM = 1;
	public static final int CALLBACK_REGISTER = 2;
	public static final int CALLBACK_LOGIN = 3;
	public static final int CALLBACK_SSO_LOGIN = 4;
	public static final int CALLBACK_BIND_USER_RELATION = 5;
	public static final int CALLBACK_VALIDATE_CODE = 6;
	public static final int CALLBACK_BOUND = 7;
	public static final int CALLBACK_VALIDATE_BIND_CODE = 8;
	public static final int CALLBACK_LOGOUT = 9;
	public static final int CALLBACK_GET_VERIFY_IMAGE = 14;
	public static final int CALLBACK_CHANGE_PASSWORD = 19;
	/**
	 * No thread type here has the same name as CALLBACK_UPDATE_WIDGET or CALLBACK_WIDGET_START.
	 */
	public static final int CALLBACK_UPDATE_WIDGET = 20;
	public static final int CALLBACK_QUERY_USER_CERT = 21;
	public static final int CALLBACK_WIDGET_START = 22;
	public static final int CALLBACK_START_REPORT = 23;
}
