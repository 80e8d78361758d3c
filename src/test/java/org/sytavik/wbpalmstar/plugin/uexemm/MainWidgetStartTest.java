/*
 * Starts the main widget through the event listener against EmmServer, shaping the start answer
 * with setStartField or setStartAnswer in each test. The tests check the callback, the start post,
 * the PushService launch, the saved appParam and the disabled plug-in and window lists. They also
 * check that a callback is held until the plug-in object exists, that a manual startReport works,
 * and that refused, suspended, empty and unreadable answers show their dialogs.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import emmserver.EmmServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.push.PushService;

/** The main widget's start, automatic and manual, and the answers that stop it. */
@RunWith(RobolectricTestRunner.class)
public class MainWidgetStartTest {
	private EmmHost host;

	@Before
	public void setUp() throws Exception {
		host = new EmmHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void startAppliesTheServerAnswer() throws Exception {
		EmmServer.setStartField("appParam", "{\"theme\":\"dark\"}");
		EmmServer.setStartField("widgetPlugins", "[{\"name\":\"uexCamera\"}]");
		// After the start, "settings,detail:" must yield the root-window list [settings] and the
		// son-window list [detail].
		EmmServer.setStartField("widgetWnds", "settings,detail:");
		host.startMainWidget();

		assertTrue(host.callback("cbWidgetStart").contains(EmmHost.OK));
		// After the leading 4, the body carries the appId and widget name (both "main"), the
		// version 1.0 and the channel code "test", as set by EmmHost.widget.
		assertTrue(EmmHost.request("POST /appIn/widgetStartup/postData/").startsWith("4;main;main;1.0;test;"));
		Intent push = shadowOf(host.activity.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		// The start must also launch PushService with the int extra "type" set to 1.
		assertEquals(1, push.getIntExtra("type", -1));
		// appParam is kept as raw text in preferences file "saveData"; SubWidgetTest finds a sub
		// widget's copy in "saveData" plus its appId.
		assertEquals("{\"theme\":\"dark\"}", host.activity.getSharedPreferences("saveData",
				Context.MODE_PRIVATE).getString("appParam", null));
		assertEquals(List.of("uexCamera"), host.wData.disablePluginsList);
		assertEquals(List.of("settings"), host.wData.disableRootWindowsList);
		assertEquals(List.of("detail"), host.wData.disableSonWindowsList);
	}

	@Test
	public void startCallbackWaitsForThePluginObject() throws Exception {
		host.close();
		// Replaces the setUp host with one that has no plug-in object, so the page creates EUExEMM
		// after the start.
		host = new EmmHost(false);
		host.startMainWidget();
		EmmHost.request("POST /appIn/widgetStartup/postData/");
		// With no plug-in object, the start result waits in EUExEMM.initCbList.
		EmmHost.waitUntil("the kept callback", () -> !EUExEMM.initCbList.isEmpty());
		// Creating the object must deliver the result that was waiting.
		host.emm = new EUExEMM(host.activity);
		assertTrue(host.callback("cbWidgetStart").contains(EmmHost.OK));
	}

	@Test
	public void manualStartReportAnswersWithItsOwnCallback() throws Exception {
		host.startMainWidget();
		host.callback("cbWidgetStart");
		// startReport takes no arguments and answers on cbStartReport, a different callback from
		// cbWidgetStart.
		host.emm.startReport(new String[0]);
		assertTrue(host.callback("cbStartReport").contains(EmmHost.OK));
	}

	@Test
	public void refusedWidgetGetsTheExitDialogAndNoCallback() throws Exception {
		EmmServer.setStartField("status", "error");
		EmmServer.setStartField("info", "");
		host.startMainWidget();
		EmmHost.dialog(EUExUtil.getString("exit_message_appid"));
		// No script at all reaches the page, not even cbWidgetStart.
		assertTrue(host.emm.callbacks.isEmpty());
	}

	@Test
	public void suspendedWidgetShowsTheCloseHints() throws Exception {
		EmmServer.setStartField("widgetStatus", "000");
		EmmServer.setStartField("closeHints", "Closed today");
		host.startMainWidget();
		EmmHost.dialog("Closed today");
	}

	@Test
	public void emptyAnswerIsRetriedThenReportedAsFailure() throws Exception {
		// With an empty answer, the main widget sends three start posts in total before reporting
		// fail. SubWidgetTest expects four for a sub widget.
		EmmServer.setStartAnswer("");
		host.startMainWidget();
		assertTrue(host.callback("cbWidgetStart").contains("\\\"status\\\":\\\"fail\\\""));
		assertEquals(3, EmmServer.paths().stream().filter(p -> p.contains("/widgetStartup/")).count());
		EmmHost.dialog(EUExUtil.getString("plugin_uexemm_mamfail_msg"));
	}

	@Test
	public void unreadableAnswerShowsTheNetworkErrorDialog() throws Exception {
		EmmServer.setStartAnswer("<html>busy</html>");
		host.startMainWidget();
		EmmHost.dialog(EUExUtil.getString("plugin_uexemm_network_error"));
	}
}
