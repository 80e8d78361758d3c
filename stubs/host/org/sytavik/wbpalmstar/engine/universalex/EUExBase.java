// Stand-in for the widget engine's plug-in base class. The real engine runs a callback's
// JavaScript in the page; this one keeps the scripts in order so that a run can read them, and
// records the widgets that a plug-in finishes.
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class EUExBase {

	protected Context mContext;
	/** The scripts handed to the page, oldest first. */
	public final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
	/** "appId:resultInfo" of each widget finished through finishWidget. */
	public final List<String> finishedWidgets = Collections.synchronizedList(new ArrayList<String>());

	public EUExBase(Context context) {
		mContext = context;
	}

	/** Runs a script in the page. */
	public void onCallback(String script) {
		callbacks.add(script);
	}

	/** Closes the widget of that app id. */
	public void finishWidget(String resultInfo, String appId, boolean isWgtBG) {
		finishedWidgets.add(appId + ":" + resultInfo);
	}
}
