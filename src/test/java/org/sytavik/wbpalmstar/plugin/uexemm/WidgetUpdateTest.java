package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;

/** Job 10: a patch named in the start answer is downloaded, resuming a partial download. */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateTest {
	private static final String URL = EmmServer.packageUrl("patch.zip");
	private EmmHost host;
	private File file;

	@Before
	public void setUp() throws Exception {
		host = new EmmHost();
		AnalyticsAgent.isUpdateWidget = true;
		file = new File(BUtility.getSdCardRootPath() + "widgetone/down/patch.zip");
		file.delete();
		EmmServer.setStartField("newAppUrl", URL);
		EmmServer.setStartField("pkgType", "patch");
		EmmServer.setStartField("forceUpdate", "true");
		EmmServer.setStartField("needConfirm", "false");
		EmmServer.setStartField("strategyId", "s1");
	}

	@After
	public void tearDown() {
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
		assertTrue(paths.toString(), before >= 0 && before < download && download < after);
		assertArrayEquals(EmmServer.packageBytes("patch.zip"), Files.readAllBytes(file.toPath()));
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
		host.activity.getSharedPreferences("updateInfo", 0).edit().putString("url", URL)
				.putString("filePath", file.getPath()).putInt("totalSize", 4096)
				.putInt("downloaded", 1000).commit();
		assertEquals("bytes=1000-", update());
	}
}
