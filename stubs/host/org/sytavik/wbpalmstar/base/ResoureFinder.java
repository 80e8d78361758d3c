// Stand-in for the widget engine's resource finder: looks a string up by name in the app's own
// package; a name that does not exist gives null.
package org.sytavik.wbpalmstar.base;

import android.content.Context;

public class ResoureFinder {

	private static final ResoureFinder INSTANCE = new ResoureFinder();

	public static ResoureFinder getInstance() {
		return INSTANCE;
	}

	public String getString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}
}
