package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * Whether there is an active, connected network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// An active network may still be connecting; only isConnected counts it as available.
		return info != null && info.isConnected();
	}

	/**
	 * "WIFI" on wifi, else the active network's type name ("MOBILE", ...); "" with no network.
	 */
	public static String getNetName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null) {
			return "";
		}
		// Checked by type, so wifi always reads "WIFI" whatever getTypeName gives.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		return info.getTypeName();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active; reading it needs ACCESS_NETWORK_STATE.
		return cm.getActiveNetworkInfo();
	}
}
