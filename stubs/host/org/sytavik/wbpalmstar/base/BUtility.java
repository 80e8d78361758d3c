// Stand-in for the widget engine's path helper: only the members the plug-in calls.
package org.sytavik.wbpalmstar.base;

import android.os.Environment;

public class BUtility {

	public static final String WGT_SCHEME = "wgt://";

	/** The external storage root, ending in "/". */
	public static String getSdCardRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/** Resolves a wgt:// path inside the widget's folder; other paths come back as given. */
	public static String makeRealPath(String path, String widgetPath, int wgtType) {
		if (path == null || !path.startsWith(WGT_SCHEME)) {
			return path;
		}
		String base = widgetPath.endsWith("/") ? widgetPath : widgetPath + "/";
		return base + path.substring(WGT_SCHEME.length());
	}
}
