// Start of the EMM plug-in: plays the widget engine's part and no more. It starts the EMM server
// stand-in, loads the plug-in into a page as the engine does, fires the engine's start events and
// one page call (login), and prints what reached the page and what reached the server.
package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import emmserver.EmmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMEngineEventListener;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

@RunWith(RobolectricTestRunner.class)
public class StartPlugin {

	private static final long WAIT_MS = 30000;

	@Test
	public void start() throws Exception {
		EmmServer.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// Normal permissions are granted at install, the others by the device user.
			Application application = RuntimeEnvironment.getApplication();
			shadowOf(application).grantPermissions(Manifest.permission.INTERNET,
					Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// The engine loads the plug-in into the page and registers its event listener.
			EUExUtil.init(activity);
			EUExEMM emm = new EUExEMM(activity);
			EMMEngineEventListener listener = new EMMEngineEventListener();

			WWidgetData wData = new WWidgetData();
			wData.m_appId = "emmstart";
			wData.m_appkey = "emmstart-key";
			wData.m_widgetName = "EMM start";
			wData.m_ver = "1.0.0";
			wData.m_channelCode = "start";
			wData.m_wgtType = 0;
			wData.m_widgetPath = activity.getFilesDir().getAbsolutePath() + "/widget/";

			listener.onWidgetStart(0, wData, activity);
			listener.onAppStart("index.html");
			listener.onWindowOpen("index.html", "main.html", new String[0]);
			boolean started = waitFor(emm, "cbWidgetStart");

			emm.login(new String[] { "{\"loginName\":\"alice\",\"password\":\"secret\"}" });
			boolean loggedIn = waitFor(emm, "cbLogin");

			System.out.println("page callbacks:");
			for (String script : emm.callbacks) {
				System.out.println("  " + script);
			}
			System.out.println("server requests:");
			for (String path : EmmServer.paths()) {
				System.out.println("  " + path);
			}
			assertTrue("no start callback (cbWidgetStart) reached the page", started);
			assertTrue("no login callback (cbLogin) reached the page", loggedIn);
		} finally {
			EmmServer.stop();
		}
	}

	/** Runs the main looper until a page callback names the function, for at most WAIT_MS. */
	private static boolean waitFor(EUExBase page, String function) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (page.callbacks) {
				for (String script : page.callbacks) {
					if (script.contains(function)) {
						return true;
					}
				}
			}
			Thread.sleep(50);
		}
		return false;
	}
}
