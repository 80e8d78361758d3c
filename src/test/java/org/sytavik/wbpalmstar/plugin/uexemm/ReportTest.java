/*
 * Checks AnalyticsThread's report strategies through EmmServer's upload path. The start strategy
 * sends saved data. With the default answer, view and event records are uploaded. A failed upload
 * keeps its data until a later success. The daily strategy waits until reportTime is a day old.
 * The interval thread ends when the app stops. Upload bodies are read back line by line, so each
 * check counts the records with a given prefix.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emmserver.EmmServer;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;

/** The report strategies of AnalyticsThread, the views and events they send. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	/**
	 * The full upload path adds the softToken, as startStrategySendsSavedData checks.
	 */
	private static final String UPLOAD = "POST /appIn/anEvent/byFile/";
	private EmmHost host;

	@Before
	public void setUp() throws Exception {
		host = new EmmHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private void start() throws Exception {
		host.startMainWidget();
		// Waiting for cbWidgetStart means the start answer, and so its reportMethod, has been
		// applied before the test acts.
		host.callback("cbWidgetStart");
	}

	/** Number of upload lines so far that start with the prefix. */
	private static long uploaded(String prefix) {
		// Counts across all upload bodies, so a record sent twice counts twice;
		// failedUploadKeepsData relies on this.
		return EmmServer.requests().stream().filter(r -> r.toString().startsWith(UPLOAD))
				.flatMap(r -> r.body().lines()).filter(line -> line.startsWith(prefix)).count();
	}

	private String pending() {
		// Records not yet sent, held in preferences file "app" under "reportData"; empty when
		// nothing is pending.
		return AppCanSPreferences.getString(host.activity, "app", "reportData", "");
	}

	private static String hoursAgo(int hours) {
		// Uses SystemTime.getNowTime's pattern, so the plug-in can read the time back. The long
		// literal keeps hours times 3600000 from overflowing an int, which would happen above 596
		// hours.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
				.format(new Date(System.currentTimeMillis() - hours * 3600000L));
	}

	@Test
	public void startStrategySendsSavedData() throws Exception {
		EmmServer.setStartField("reportMethod", "0");
		// One saved event record, ending in a newline, left as if by an earlier run.
		String saved = "2;saved;2024/01/02 10:00:00;[]\n";
		AppCanSPreferences.putString(host.activity, "app", "reportData", saved);
		start();
		// The saved text must arrive unchanged as the upload body.
		assertEquals(saved, EmmHost.request(UPLOAD));
		String token = AppCanSPreferences.getString(host.activity, "app", "softToken");
		// The upload path ends with the softToken that the start saved in preferences.
		assertTrue(EmmServer.paths().contains(UPLOAD + token));
	}

	@Test
	public void viewsReachRealTimeUpload() throws Exception {
		start();
		String[] none = new String[0];
		// One walk through a page's life: app start, window open, popup open and close, window
		// back, and pause.
		host.listener.onAppStart("widget/index.html");
		host.listener.onWindowOpen("index.html", "list.html", none);
		host.listener.onPopupOpen("list.html", "pop.html");
		host.listener.onPopupClose("pop.html");
		host.listener.onWindowBack("list.html", "index.html", none, none);
		host.listener.onAppPause("index.html", null, none);
		// Waiting for the pause record first, then each record is checked.
		EmmHost.waitUntil("views uploaded", () -> uploaded("1;index.html;2;") > 0);
		for (String record : new String[] { "0;application;index.html;", "0;index.html;list.html;",
				"0;list.html;pop.html;", "1;pop.html;0;", "0;list.html;index.html;" }) {
			// Each record appears exactly once, so no view is reported twice.
			assertEquals(record, 1, uploaded(record));
		}
		// The walk must also leave appTotalTime in preferences file "app".
		assertTrue(host.activity.getSharedPreferences("app", 0).contains("appTotalTime"));
	}

	@Test
	public void customEventsReachUpload() throws Exception {
		start();
		AnalyticsAgent.setEvent("main", "share", Collections.singletonMap("to", "qq"));
		// A begin/end pair for the same event and label is checked as one line starting
		// "3;read;ch1;1;".
		AnalyticsAgent.beginEvent("main", "read", "ch1", null);
		AnalyticsAgent.endEvent("main", "read", "ch1");
		EmmHost.waitUntil("events uploaded",
				() -> uploaded("2;share;") > 0 && uploaded("3;read;ch1;1;") > 0);
	}

	@Test
	public void failedUploadKeepsData() throws Exception {
		start();
		// A fail answer must keep the record so it is sent again.
		EmmServer.setUploadAnswer("{\"status\":\"fail\"}");
		AnalyticsAgent.setEvent("main", "share", null);
		EmmHost.waitUntil("failed upload", () -> uploaded("2;share;") > 0);
		EmmServer.setUploadAnswer("{\"status\":\"success\"}");
		// A second send of the same line, which uploaded counts across both bodies.
		EmmHost.waitUntil("upload again", () -> uploaded("2;share;") > 1);
		// Only after a success does reportData become empty.
		EmmHost.waitUntil("sent data dropped", () -> pending().isEmpty());
	}

	@Test
	public void dailyStrategyWaitsOneDay() throws Exception {
		EmmServer.setStartField("reportMethod", "2");
		// Daily strategy with the last report one hour ago, so nothing may be uploaded yet.
		AppCanSPreferences.putString(host.activity, "app", "reportTime", hoursAgo(1));
		start();
		AnalyticsAgent.setEvent("main", "share", null);
		EmmHost.waitUntil("event kept", () -> pending().contains("2;share;"));
		// The event waits in reportData, and no upload path has been requested at all.
		assertFalse(EmmServer.paths().stream().anyMatch(p -> p.startsWith(UPLOAD)));
		String dayAgo = hoursAgo(25);
		// Moving reportTime 25 hours back while the thread runs must trigger the upload on a later
		// pass, with no restart.
		AppCanSPreferences.putString(host.activity, "app", "reportTime", dayAgo);
		EmmHost.waitUntil("daily upload", () -> uploaded("2;share;") > 0);
		// After the upload, reportTime is rewritten, so it no longer equals dayAgo.
		EmmHost.waitUntil("report time kept", () -> !dayAgo.equals(
				AppCanSPreferences.getString(host.activity, "app", "reportTime", null)));
	}

	@Test
	public void appStopEndsTheIntervalThread() throws Exception {
		start();
		// Finds the running thread named AlterAnalyTime; get() fails the test if there is none.
		Thread interval = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> "AlterAnalyTime".equals(t.getName())).findFirst().get();
		host.listener.onAppStop();
		// join also returns on timeout, so isAlive decides whether onAppStop ended the thread.
		interval.join(10000);
		assertFalse(interval.isAlive());
	}
}
