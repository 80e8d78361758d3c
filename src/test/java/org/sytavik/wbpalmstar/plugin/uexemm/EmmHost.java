package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import emmserver.EmmServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Test helper that plays the widget engine's part: it starts the EMM server stand-in, creates the
 * page's activity, the plug-in object and the event listener, and runs the main looper while a
 * test waits. The plug-in keeps its state in statics, so each host starts from fresh singletons.
 */
public class EmmHost {
	private static final long WAIT_MS = 30000;
	/** What a callback script holds for a JSON result with status ok. */
	public static final String OK = "\\\"status\\\":\\\"ok\\\"";

	public final Activity activity;
	public EUExEMM emm;
	public final EMMEngineEventListener listener;
	public final WWidgetData wData;

	public EmmHost() throws Exception {
		this(true);
	}

	/** Without the plug-in object the page creates it later, as a test does. */
	public EmmHost(boolean withPlugin) throws Exception {
		// Clears each agent's static fields of its own type, private ones included, so no instance
		// survives from an earlier test.
		for (Class<?> agent : new Class<?>[] { AnalyticsAgent.class, EMMAgent.class }) {
			for (Field field : agent.getDeclaredFields()) {
				if (field.getType() == agent && Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		EUExEMM.isEMMInit = false;
		EUExEMM.initCbList.clear();
		AnalyticsAgent.analyticsThread = null;
		AnalyticsAgent.startViewList.clear();
		AnalyticsAgent.endViewList.clear();
		// Short intervals let the report threads upload within a test's wait.
		AnalyticsThread.INTERVAL_TIME = 200;
		SubWidgetAnalyticsThread.INTERVAL_TIME = 200;
		// Reset before start, so the answers and logged requests of an earlier test are gone.
		EmmServer.reset();
		EmmServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Granted before the plug-in object and the listener are created.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		// Needed before any getResIdID or getString lookup by the plug-in or the tests.
		EUExUtil.init(activity);
		emm = withPlugin ? new EUExEMM(activity) : null;
		listener = new EMMEngineEventListener();
		wData = widget("main", 0);
	}

	public WWidgetData widget(String appId, int wgtType) {
		WWidgetData data = new WWidgetData();
		data.m_appId = appId;
		// A non-empty key, "main-key" for "main"; SubWidgetTest blanks it to test the empty-key
		// case.
		data.m_appkey = appId + "-key";
		data.m_widgetName = appId;
		data.m_ver = "1.0";
		data.m_channelCode = "test";
		data.m_wgtType = wgtType;
		data.m_widgetPath = activity.getFilesDir() + "/widget/" + appId + "/";
		return data;
	}

	/** Fires the main widget's start as the engine does. */
	public void startMainWidget() {
		listener.onWidgetStart(0, wData, activity);
	}

	/** Ends the app as the engine does and stops the server. */
	public void close() {
		// App stop comes first, then the sub-widget thread, whose static must be cleared for the
		// next host. The server stops last.
		listener.onAppStop();
		if (EMMEngineEventListener.subWidgetReportThread != null) {
			EMMEngineEventListener.subWidgetReportThread.stopSelf();
			EMMEngineEventListener.subWidgetReportThread = null;
		}
		EmmServer.stop();
	}

	/** Runs the main looper until the condition holds; fails after WAIT_MS. */
	public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Idling runs the messages posted to the main thread, such as callbacks and dialogs;
			// the sleep gives background threads time.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the page callback of that function and returns its script. */
	public String callback(String function) throws InterruptedException {
		String[] found = new String[1];
		waitUntil(function, () -> {
			// Read under the list's lock, and the last matching script wins. The ')' after the
			// name keeps cbLogin from matching a longer name.
			synchronized (emm.callbacks) {
				for (String script : emm.callbacks) {
					if (script.startsWith("if(uexEMM." + function + ")")) {
						found[0] = script;
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a request whose "METHOD path" starts with the prefix and returns its body. */
	public static String request(String prefix) throws InterruptedException {
		String[] found = new String[1];
		waitUntil(prefix, () -> {
			for (EmmServer.Request request : EmmServer.requests()) {
				// A prefix match, so anything after the path still matches; the body of the last
				// match is returned.
				if (request.toString().startsWith(prefix)) {
					found[0] = request.body();
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for an alert dialog with that message. */
	public static AlertDialog dialog(String message) throws InterruptedException {
		// Only the latest alert dialog is looked at; an earlier one with the message does not
		// count.
		waitUntil("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
