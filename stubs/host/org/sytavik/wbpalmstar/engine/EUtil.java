// Stand-in for the widget engine's utility class: only the members the plug-in calls.
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.io.File;

import org.sytavik.wbpalmstar.base.ResoureFinder;

public class EUtil {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su",
			"/data/local/bin/su", "/su/bin/su" };

	/**
	 * The password of the app's client certificate, which the host keeps as the string resource
	 * "certificate_psw_" plus the app id; null when the app has none.
	 */
	public static String getCertificatePsw(Context context, String appId) {
		return ResoureFinder.getInstance().getString(context, "certificate_psw_" + appId);
	}

	/** True when an su binary lies in one of the usual places. */
	public static boolean deviceBeRoot() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
