package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * Finds where the device is and keeps it per app id for the start report.
 */
public class IPLocation {
	private static final String TAG = "EMMIPLocation";

	/**
	 * Stores the last known network location as "latitude,longitude" under the app id in the
	 * preferences file AnalyticsConstants.SP_KEY_ADDRESS_ANALYTICS. Without the permission or a
	 * known location the stored value is left as it is.
	 */
	public static void getIPLocation(Context context, String appId) {
		// Either permission is enough; it returns only when both are denied.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			LogUtils.i(TAG, "no location permission");
			return;
		}
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only the network provider's last fix is read; no new fix is asked for, so the value
			// may be old or absent.
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				// E.g. latitude 12.5 and longitude -3.25 are stored as "12.5,-3.25".
				String address = location.getLatitude() + "," + location.getLongitude();
				AppCanSPreferences.putString(context, AnalyticsConstants.SP_KEY_ADDRESS_ANALYTICS, appId, address);
				LogUtils.i(TAG, "location: " + address);
			} else {
				LogUtils.i(TAG, "location unknown");
			}
		} catch (SecurityException e) {
			LogUtils.oe("getIPLocation", e);
		}
	}
}
