/*
 * Checks the rules below without a server or host. The start-answer parser's needConfirm defaults
 * from forceUpdate. A missing or empty access token does not replace the saved one.
 * FileUtils.deleteFile keeps the listed paths.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;

/** The parsing, token and erase rules that the start and the account calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void needConfirmDefaultsToTheOppositeOfAForcedUpdate() {
		// Without needConfirm, "false" for forceUpdate gives "true" and "true" gives "false"; an
		// explicit needConfirm takes precedence.
		assertEquals("true", EMMDataParser.parseStartReportJsonResult("{\"forceUpdate\":\"false\"}").needConfirm);
		assertEquals("false", EMMDataParser.parseStartReportJsonResult("{\"forceUpdate\":\"true\"}").needConfirm);
		assertEquals("false", EMMDataParser.parseStartReportJsonResult(
				"{\"forceUpdate\":\"false\",\"needConfirm\":\"false\"}").needConfirm);
		// Text that is not JSON parses to null.
		assertNull(EMMDataParser.parseStartReportJsonResult("busy"));
	}

	@Test
	public void missingOrEmptyAccessTokenLeavesTheSavedOne() {
		Context context = RuntimeEnvironment.getApplication();
		EMMTokenUtils.saveAccessToken(context, "a1", "t1");
		// The info object has no token, so the parsed value must not overwrite t1, and neither
		// must the empty token after it.
		EMMTokenUtils.saveAccessToken(context, "a1", EMMDataParser.parseAccessToken("{\"status\":\"ok\",\"info\":{}}"));
		EMMTokenUtils.saveAccessToken(context, "a1", "");
		// Widget data is null here, and the lookup still finds the token by appId alone.
		assertEquals("t1", EMMTokenUtils.getAccessTokenByAppId("a1", null, context));
	}

	@Test
	public void eraseKeepsTheGivenPathsAndWhatIsInThem() throws IOException {
		File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "box");
		File code = touch(new File(root, "lib/libapp.so"));
		File widget = touch(new File(root, "widget/wgtRes/config.xml"));
		File data = touch(new File(root, "files/notes.txt"));
		File top = touch(new File(root, "top.txt"));
		String box = root.getPath();
		// Listing root itself changes nothing, because deleteFile only tests children. lib and
		// widget are kept whole, including widget/wgtRes, which is never entered.
		FileUtils.deleteFile(root, box, box + "/lib", box + "/widget");
		assertTrue(code.exists() && widget.exists() && root.exists());
		// files is not kept, so notes.txt and its folder are deleted; top.txt goes too.
		assertFalse(data.exists() || data.getParentFile().exists() || top.exists());
	}

	private static File touch(File file) throws IOException {
		file.getParentFile().mkdirs();
		// Asserts the file is newly created, so every path starts out absent.
		assertTrue(file.createNewFile());
		return file;
	}
}
