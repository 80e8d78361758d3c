package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import emmserver.EmmServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.DownloadDialog;

/**
 * A patch named in the start answer is downloaded, resuming a partial download; a full package
 * is downloaded after the user agrees.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateTest {
	/**
	 * partialDownloadResumed saves this same string as the saved download's url.
	 */
	private static final String URL = EmmServer.packageUrl("patch.zip");
	private EmmHost host;
	private File file;

	@Before
	public void setUp() throws Exception {
		host = new EmmHost();
		AnalyticsAgent.isUpdateWidget = true;
		file = new File(BUtility.getSdCardRootPath() + "widgetone/down/patch.zip");
		// Each test starts with no patch bytes on disk; partialDownloadResumed writes its own
		// first 1000.
		file.delete();
		EmmServer.setStartField("newAppUrl", URL);
		EmmServer.setStartField("pkgType", "patch");
		EmmServer.setStartField("forceUpdate", "true");
		EmmServer.setStartField("needConfirm", "false");
		// Names the /appIn/updateStrategy/s1 and updateStrategyCompleted/s1 paths that update()
		// looks for.
		EmmServer.setStartField("strategyId", "s1");
	}

	@After
	public void tearDown() {
		// The flag is static, so leaving it set would reach later test classes.
		AnalyticsAgent.isUpdateWidget = false;
		host.close();
	}

	/** Starts the widget and returns the range header of the package download. */
	private String update() throws Exception {
		host.startMainWidget();
		assertTrue(host.callback("cbUpdateWidget").contains("{" + EmmHost.OK));
		List<String> paths = EmmServer.paths();
		int before = paths.indexOf("POST /appIn/updateStrategy/s1");
		int download = paths.indexOf("GET /download/patch.zip");
		int after = paths.indexOf("POST /appIn/updateStrategyCompleted/s1");
		// indexOf gives -1 for a missing path, and the chain fails on any -1: before >= 0 and
		// before < download forces download > 0, and download < after forces after > 0.
		assertTrue(paths.toString(), before >= 0 && before < download && download < after);
		// Compares all 4096 bytes, so in the resume test the kept first 1000 and the appended rest
		// must join exactly.
		assertArrayEquals(EmmServer.packageBytes("patch.zip"), Files.readAllBytes(file.toPath()));
		// Headers.getFirst matches the name in any case; it is null when no range was sent, which
		// patchDownloaded ignores.
		return EmmServer.requests().get(download).headers().getFirst("RANGE");
	}

	@Test
	public void patchDownloaded() throws Exception {
		update();
	}

	@Test
	public void partialDownloadResumed() throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.copyOf(EmmServer.packageBytes("patch.zip"), 1000));
		// totalSize 4096 equals EmmServer.PACKAGE_SIZE. commit writes at once, so the saved
		// progress is in place before the start.
		host.activity.getSharedPreferences("updateInfo", 0).edit().putString("url", URL)
				.putString("filePath", file.getPath()).putInt("totalSize", 4096)
				.putInt("downloaded", 1000).commit();
		// The server then answers 206 with bytes 1000 to 4095, which is 3096 bytes.
		assertEquals("bytes=1000-", update());
	}

	/** A forced patch that is refused or can't be had lets the start go on to its callback. */
	@Test
	public void refusedUpdateLetsTheStartFinish() throws Exception {
		// The server then answers both update-strategy paths with {"status":"fail"}.
		EmmServer.setStrategyStatus("fail");
		host.startMainWidget();
		assertTrue(host.callback("cbWidgetStart").contains(EmmHost.OK));
	}

	@Test
	public void failedDownloadLetsTheStartFinish() throws Exception {
		// The server answers 404 to any path outside /download/ that it does not know.
		EmmServer.setStartField("newAppUrl", EmmServer.BASE + "/missing/patch.zip");
		host.startMainWidget();
		assertTrue(host.callback("cbWidgetStart").contains(EmmHost.OK));
	}

	/** The user agrees to the full package of that URL; returns its download dialog. */
	private DownloadDialog upgrade(String url) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EmmServer.setStartField("newAppUrl", url);
		EmmServer.setStartField("pkgType", "upgrade");
		host.startMainWidget();
		EmmHost.dialog(EUExUtil.getString("plugin_uexemm_new_app_default_prompt"))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download dialog appears after the click, not during it, so the test polls for it.
		EmmHost.waitUntil("download dialog", () -> ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		return (DownloadDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void upgradeTriedAgainAfterCancelShowsItsFailure() throws Exception {
		// Download answers wait until release or stop, at most a minute, which keeps the download
		// in progress.
		EmmServer.hold("/download/");
		// The server picks the package by path alone, so the query leaves the bytes unchanged.
		DownloadDialog download = upgrade(EmmServer.packageUrl("app.apk") + "?v=2");
		assertEquals("application/vnd.android.package-archive", download.mimetype);
		EmmHost.request("GET /download/app.apk");
		download.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		String fail = EUExUtil.getString("plugin_uexemm_download_fail");
		AlertDialog cancelled = EmmHost.dialog(fail);
		// stop releases the held answer and closes the port, so the retry cannot connect.
		EmmServer.stop();
		cancelled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Requiring a different dialog with the same message shows that the retry failed, not that
		// the old dialog was read again.
		EmmHost.waitUntil("the new try's failure", () -> ShadowAlertDialog.getLatestAlertDialog() != cancelled
				&& fail.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void missingUpgradeShowsItsFailure() throws Exception {
		upgrade(EmmServer.BASE + "/missing/app.apk");
		EmmHost.dialog(EUExUtil.getString("plugin_uexemm_download_fail"));
	}
}
