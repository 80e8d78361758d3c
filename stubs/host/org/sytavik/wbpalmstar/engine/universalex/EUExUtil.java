// Stand-in for the widget engine's resource helper: looks resources up by name in the app's own
// package, once init has given it a context. A name that does not exist gives null (or 0 for ids).
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static int getResId(String name, String type) {
		if (sContext == null || name == null) {
			return 0;
		}
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}

	public static String getString(String name) {
		int id = getResId(name, "string");
		return id == 0 ? null : sContext.getString(id);
	}

	public static int getResIdID(String name) {
		return getResId(name, "id");
	}

	public static int getResLayoutID(String name) {
		return getResId(name, "layout");
	}

	public static int getResStyleID(String name) {
		return getResId(name, "style");
	}

	public static int getResDrawableID(String name) {
		return getResId(name, "drawable");
	}
}
