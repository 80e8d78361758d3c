package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Build;

import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMUtils {
	/**
	 * Whether the host's WWidgetData has a public field of that name.
	 */
	public static boolean hasMemberInWWidgetData(String field) {
		try {
			// getField sees only public fields, inherited ones included; a non-public field of
			// that name gives false.
			WWidgetData.class.getField(field);
			return true;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	// Form: md5(appId + ":" + appKey + ":" + time) + ";" + time, lower-case hex.
	public static String getAppVerifyCode(WWidgetData wData, String time) {
		// With appId "main", appkey "main-key" and time "t" this is the md5 of "main:main-key:t"
		// followed by ";t".
		return MD5Encryption.getMD5Code(wData.m_appId + ":" + wData.m_appkey + ":" + time) + ";" + time;
	}

	/**
	 * The widget's "autoStartReport" setting in preferences file "app"; true when not set.
	 */
	public static boolean isAutoStartReport(Context context) {
		return AppCanSPreferences.getBoolean(context, "app", "autoStartReport", true);
	}

	/**
	 * Whether the app-store plug-in is in the app.
	 */
	public static boolean isAppStorePluginExist() {
		try {
			// Class.forName also runs the class's static initializer when the class is found.
			Class.forName("org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static String getManufacturerName() {
		return Build.MANUFACTURER;
	}

	public static String getNetName(Context context) {
		return NetworkUtils.getNetName(context);
	}
}
