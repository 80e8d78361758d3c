package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Gathers the analytics records and keeps the pending report data, report time, start answer and
 * status of each widget, by app id.
 */
public class AnalyticsUtility {
	/**
	 * On, so saveReportData logs the whole pending data on every save.
	 */
	private static final boolean DEBUG = true;

	/** preferences file of the pending report data and report time */
	private static final String SP_APP = "app";
	private static final String KEY_REPORT_DATA = "reportData_";
	private static final String KEY_REPORT_TIME = "reportTime_";

	/**
	 * The device location kept by IPLocation for this app id, "" when unknown.
	 */
	public static String getReportAddress(Context context, String appId) {
		// The same file and key IPLocation writes: file SP_KEY_ADDRESS_ANALYTICS, key the app id.
		return AppCanSPreferences.getString(context, AnalyticsConstants.SP_KEY_ADDRESS_ANALYTICS, appId, "");
	}

	/**
	 * Takes out the pending view starts, view ends (of every app), and this widget's click and
	 * duration events, one ';'-separated record a line, each line ending with "\n"; "" when there
	 * are none.
	 */
	public static String collectReportData(WWidgetData wData) {
		StringBuilder data = new StringBuilder();
		// view starts: opener, name, time, startType, windowType
		takeViews(data, AnalyticsConstants.viewTransformFlag, AnalyticsAgent.startViewList);
		// view ends: name, endType, time
		takeViews(data, AnalyticsConstants.viewDurationFlag, AnalyticsAgent.endViewList);
		// click events, already formatted by setEvent
		ArrayList<String> clickList = AnalyticsAgent.sShowViewListMap.get(wData.m_appId);
		if (clickList != null) {
			// Read and cleared under one lock, so a click added meanwhile lands in this report or
			// waits for the next, never lost between the two.
			synchronized (clickList) {
				for (String click : clickList) {
					data.append(click).append("\n");
				}
				clickList.clear();
			}
		}
		// duration events, keyed by "eventId;key"
		HashMap<String, Event> eventMap = AnalyticsThread.sEventMap.get(wData.m_appId);
		if (eventMap != null) {
			synchronized (eventMap) {
				for (Map.Entry<String, Event> entry : eventMap.entrySet()) {
					Event event = entry.getValue();
					// E.g. eventId "pay", key "order", 2 begins, 15 s gives
					// "eventDurationFlag;pay;order;2;15;[k1:v1]".
					data.append(AnalyticsConstants.eventDurationFlag).append(";").append(entry.getKey()).append(";")
							.append(event.m_clickNum).append(";").append(event.m_totalTime).append(";")
							.append("[").append(event.m_dict == null ? "" : event.m_dict).append("]").append("\n");
				}
				eventMap.clear();
			}
		}
		return data.toString();
	}

	/**
	 * Appends each view of the list as a record led by the flag, then empties the list.
	 */
	private static void takeViews(StringBuilder data, int flag, List<String[]> views) {
		synchronized (views) {
			for (String[] view : views) {
				// E.g. the view {"a","b","c"} gives "flag;a;b;c", then a newline; a null field
				// prints as "null".
				data.append(flag);
				for (String field : view) {
					data.append(";").append(field);
				}
				data.append("\n");
			}
			views.clear();
		}
	}

	/**
	 * Appends non-empty data to the pending report data of the app.
	 */
	public static void saveReportData(Context context, String appId, String data) {
		if (!TextUtils.isEmpty(data)) {
			// Appended, not replaced: unsent records pile up until getReportData takes them.
			String oldData = AppCanSPreferences.getString(context, SP_APP, KEY_REPORT_DATA + appId, "");
			AppCanSPreferences.putString(context, SP_APP, KEY_REPORT_DATA + appId, oldData + data);
			LogUtils.logDebug(DEBUG, "oldData + data == " + oldData + data);
		}
	}

	/**
	 * Keeps the sent data as pending unless the server answered "success".
	 * @param data the data that was sent
	 * @param res the server's answer
	 * @return the status of the answer, or null
	 */
	public static String saveReportData(Context context, String appId, String data, String res) {
		String status = null;
		// An empty answer, bad JSON, a missing status or any status but SERVER_SUCCESS all keep
		// the data; a missing status also returns null.
		if (res != null && res.length() > 0) {
			try {
				JSONObject resJsonObject = new JSONObject(res);
				status = resJsonObject.getString("status");
				if (!AnalyticsConstants.SERVER_SUCCESS.equals(status)) {
					saveReportData(context, appId, data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				saveReportData(context, appId, data);
			}
		} else {
			saveReportData(context, appId, data);
		}
		return status;
	}

	/**
	 * Reads the pending report data of the app and clears it; "" when there is none.
	 */
	public static String getReportData(Context context, String appId) {
		String data = AppCanSPreferences.getString(context, SP_APP, KEY_REPORT_DATA + appId, "");
		// Cleared on read: if the send then fails, the caller must save the data again or it is
		// lost.
		AppCanSPreferences.putString(context, SP_APP, KEY_REPORT_DATA + appId, "");
		return data;
	}

	/**
	 * Stores the current time as the app's last report time.
	 */
	public static void setReportTime(Context context, String appId) {
		AppCanSPreferences.putString(context, SP_APP, KEY_REPORT_TIME + appId, SystemTime.getNowTime());
	}

	/**
	 * The app's last report time, null when never set.
	 */
	public static String getReportTime(Context context, String appId) {
		// The null default lets callers tell an app never reported from one that was.
		return AppCanSPreferences.getString(context, SP_APP, KEY_REPORT_TIME + appId, null);
	}

	/**
	 * Keeps the start report answer of the widget under "startReportResult" in "saveData" + appId.
	 */
	public static void saveWidgetReportResult(Context context, WWidgetData wData, String result) {
		// The same file saveWidgetStatus writes, so a widget's start answers sit together.
		AppCanSPreferences.putString(context, AnalyticsConstants.SP_SAVEDATA + wData.m_appId, "startReportResult", result);
	}

	/**
	 * Keeps the parsed start status of the widget, with the start message and url that were sent,
	 * in "saveData" + appId.
	 */
	public static void saveWidgetStatus(Context context, EMMWidgetStatus status, String baseMsg, String url, WWidgetData wData) {
		SharedPreferences sp = context.getSharedPreferences(AnalyticsConstants.SP_SAVEDATA + wData.m_appId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("status", status.status);
		editor.putString("info", status.info);
		editor.putString("widgetStatus", status.widgetStatus);
		editor.putString("reportMethod", status.reportMethod);
		editor.putString("pushMes", status.pushMes);
		editor.putString("appParam", status.appParam);
		editor.putString("baseMsg", baseMsg);
		editor.putString("url", url);
		// commit writes on the calling thread and returns only when done.
		editor.commit();
	}

	/**
	 * The attributes of an event as "k1:v1,k2:v2"; "" for null.
	 */
	public static String getMapToString(Map<?, ?> map) {
		StringBuilder sb = new StringBuilder();
		if (map != null) {
			Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<?, ?> entry = iterator.next();
				// E.g. {a=1, b=2} gives "a:1,b:2", in the map's own iteration order.
				sb.append(entry.getKey()).append(":").append(entry.getValue());
				if (iterator.hasNext()) {
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}
}
