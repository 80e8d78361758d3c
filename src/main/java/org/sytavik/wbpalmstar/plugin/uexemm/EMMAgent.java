package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Keeps the main widget's app key, data and context from its start until the app stops, so that
 * the page methods of EUExEMM can start their requests for that widget.
 */
public class EMMAgent {

	private static EMMAgent sEMMAgent;

	private String mAppKey;
	private WWidgetData mWidgetData;
	private Context mContext;

	/**
	 * Lazy singleton with no locking.
	 */
	public static EMMAgent getInstance() {
		if (sEMMAgent == null) {
			sEMMAgent = new EMMAgent();
		}
		return sEMMAgent;
	}

	/**
	 * Called when the main widget starts, with the decoded app key.
	 */
	public void initialWithAppKey(String appKey, WWidgetData wData, Context context) {
		// Each call replaces all three values together, so a later start overwrites an earlier
		// widget's key, data and context.
		mAppKey = appKey;
		mWidgetData = wData;
		mContext = context;
	}

	/**
	 * Null before initialWithAppKey and after clear().
	 */
	public String getAppKey() {
		return mAppKey;
	}

	/**
	 * Null before initialWithAppKey and after clear(); page threads started then get null.
	 */
	public WWidgetData getWidgetData() {
		return mWidgetData;
	}

	/**
	 * Called when the app stops; page methods called after this have no widget data.
	 */
	public void clear() {
		mAppKey = null;
		mWidgetData = null;
		mContext = null;
	}
}
