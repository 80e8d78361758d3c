/*
 * Starts a sub widget "sub" of type 1 after the main widget, then checks four cases. The start
 * posts and reports an earlier event, keeping appParam in "saveDatasub". An error answer shows the
 * forbidden dialog, whose exit marks the sub widget finished. An empty answer is posted four times
 * before the network dialog. An empty app key starts nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import emmserver.EmmServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The sub-widget start through onWidgetStart(1, ...) and its faults. The main widget starts first,
 * as in the engine: the start message reads the context it leaves in AnalyticsAgent.
 */
@RunWith(RobolectricTestRunner.class)
public class SubWidgetTest {
	/**
	 * All widgets post their start to this path; starts() picks out the sub widget's posts by a
	 * body beginning "4;sub;".
	 */
	private static final String START = "POST /appIn/widgetStartup/postData/";

	private EmmHost host;

	@Before
	public void setUp() throws Exception {
		host = new EmmHost();
		host.startMainWidget();
		// Waiting for the main callback lets the main start finish before any sub start.
		host.callback("cbWidgetStart");
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void startSub() {
		host.listener.onWidgetStart(1, host.widget("sub", 1), host.activity);
	}

	/** The start posts of the sub widget. */
	private static long starts() {
		return EmmServer.requests().stream()
				.filter(r -> r.toString().startsWith(START) && r.body().startsWith("4;sub;")).count();
	}

	@Test
	public void startKeepsAnswerPerAppIdAndReportsByStrategy() throws Exception {
		EmmServer.setStartField("appParam", "{\"color\":\"red\"}");
		// An event for appId "sub" is recorded before the sub start, and the report after the
		// start must carry it.
		AnalyticsAgent.setEvent("sub", "tap", Collections.singletonMap("button", "ok"));
		startSub();
		EmmHost.waitUntil("sub start post", () -> starts() == 1);
		EmmHost.waitUntil("event report", () -> EmmServer.requests().stream()
				.anyMatch(r -> r.toString().startsWith("POST /appIn/anEvent/byFile/") && r.body().contains(";tap;")));
		assertEquals("{\"color\":\"red\"}", host.activity.getSharedPreferences("saveDatasub",
				Context.MODE_PRIVATE).getString("appParam", null));
	}

	@Test
	public void errorStatusShowsForbiddenDialogWhoseExitFinishesSubWidget() throws Exception {
		EmmServer.setStartField("status", "error");
		// Here info is set to null, where MainWidgetStartTest uses empty text.
		EmmServer.setStartField("info", null);
		startSub();
		AlertDialog dialog = EmmHost.dialog(EUExUtil.getString("exit_message_appid"));
		// The exit button must add an entry starting "sub:" to the plug-in's finishedWidgets.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		EmmHost.waitUntil("sub widget finished", () -> host.emm.finishedWidgets.stream()
				.anyMatch(w -> w.startsWith("sub:")));
	}

	@Test
	public void emptyAnswerRetriesThreeTimesThenShowsNetworkDialog() throws Exception {
		EmmServer.setStartAnswer("");
		startSub();
		EmmHost.waitUntil("4 start posts", () -> {
			boolean shown = ShadowAlertDialog.getLatestAlertDialog() != null;
			long starts = starts();
			// This is checked on every poll: the dialog may appear only once the fourth post has
			// gone out.
			assertTrue("dialog before the 4th start post", !shown || starts >= 4);
			return starts >= 4;
		});
		AlertDialog dialog = EmmHost.dialog(EUExUtil.getString("plugin_uexemm_mamfail_msg"));
		// Exactly four posts, so nothing more is posted once the dialog is up.
		assertEquals(4, starts());
		// exit releases the report thread, which waits for a button
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void emptyAppKeyIsOnlyLogged() throws Exception {
		WWidgetData sub = host.widget("sub", 1);
		sub.m_appkey = "";
		host.listener.onWidgetStart(1, sub, host.activity);
		// An empty app key creates no report thread.
		assertNull(EMMEngineEventListener.subWidgetReportThread);
		Thread.sleep(500);
		// Half a second later, there is still no sub start post.
		assertEquals(0, starts());
	}
}
