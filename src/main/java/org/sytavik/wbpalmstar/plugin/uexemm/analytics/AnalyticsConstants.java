/*
 * Shared constants for the analytics code: status codes, preference keys, report-strategy codes
 * and the numeric flags that open each report record.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

public interface AnalyticsConstants {
	public static final String APP_STATUS_OPEN = "001";
	public static final String APP_STATUS_CLOSE = "000";
	
	public static final String SP_KEY_ADDRESS_ANALYTICS="addressAnalytics";
	public static final String KEY_VERIFYAPP = "varifyApp";
	public static final String SERVER_SUCCESS = "success";
	public static final String SERVER_ERROR = "error";
	public static final int    TIME_OUT             =  20000;
	public static final String FIRST_OPENER = "application";
	public static final String STRING_KEY_APP_SIGN = "app_sign";
	
	/**
	 * startWithAppKey sets REPORT_STRATEGY_NEW as the strategy on every start.
	 */
	public static final int    REPORT_STRATEGY_NEW       = -1;
	public static final int    REPORT_STRATEGY_DEFAULT   = -2;
	public static final int    REPORT_STRATEGY_REALTIME  = 1;
	public static final int    REPORT_STRATEGY_START     = 0;
	public static final int    REPORT_STRATEGY_DAILY     = 2;
	public static final int    REPORT_STRATEGY_WIFI      = 3;

	/**
	 * A record's flag is its first semicolon-separated field. setEvent, getError and
	 * getStartAuthorizeMsgEx use 2, 5 and 4, and beginEvent stores 3 as the event type.
	 */
	public static final int viewTransformFlag = 0; // view跳转信息
	public static final int viewDurationFlag = 1; // view停留时间
	public static final int eventClickFlag = 2; // 用户触发的事件
	public static final int eventDurationFlag = 3; // eventbegin eventend事件

	public static final int appBaseMsgFlag = 4; // 应用基本信息
	public static final int errorReportFlag = 5; // 异常上报

	public static final String SP_SAVEDATA = "saveData";
}
