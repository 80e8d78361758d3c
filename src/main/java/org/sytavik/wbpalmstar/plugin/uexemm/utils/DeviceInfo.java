/*
 * Reads details of the device from Wi-Fi and telephony services, the build record, the display
 * metrics and /proc/cpuinfo, each static method standing on its own with no shared state.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceInfo {
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	/**
	 * The value of the "Serial" line of /proc/cpuinfo; "" when there is none.
	 */
	public static String getCPUSerial() {
		String serial = "";
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// The first line that starts with "Serial" and has a colon decides the value.
					// For example, "Serial\t\t: 0000abcd" gives "0000abcd" once the text after the
					// colon is trimmed.
					if (line.startsWith("Serial") && line.indexOf(':') != -1) {
						serial = line.substring(line.indexOf(':') + 1).trim();
						break;
					}
				}
			} finally {
				// Closing in finally releases the file even when reading throws. An IOException
				// from opening or reading leaves serial at "".
				reader.close();
			}
		} catch (IOException e) {
			LogUtils.oe("getCPUSerial", e);
		}
		return serial;
	}

	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		return Build.SERIAL;
	}

	public static String getMobileOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/**
	 * The screen size in pixels as "width*height", e.g. "1080*1920".
	 */
	public static String getDeviceResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "*" + dm.heightPixels;
	}
}
