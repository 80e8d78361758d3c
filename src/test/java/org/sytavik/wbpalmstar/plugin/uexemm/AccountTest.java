/*
 * Runs EUExEMM's account calls against EmmServer after the main widget has started. Each call must
 * send its own request and answer its own callback, and login must save an access token equal to
 * the MD5 hex of the posted body. The certificate query types a check code into
 * QueryUserCertDialog. On success it stores the downloaded file's path under the MD5 of the login
 * name, and a later CA login uses it. On failure it stores nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import emmserver.EmmServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;

/** The account page calls and the CA certificate, for the started main widget. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Second login argument for a certificate account. It sets isCertificate, a certificate
	 * password and a caurl on the local server's /ca path. queryUserCert takes the same text.
	 */
	private static final String ALICE = "{\"loginName\":\"alice\",\"isCertificate\":true,"
			+ "\"certPwd\":\"pw\",\"caurl\":\"http://localhost:18089/ca\"}";

	private EmmHost host;

	@Before
	public void setUp() throws Exception {
		// Each new EmmHost resets the plug-in's static singletons and EmmServer, so tests do not
		// share state.
		host = new EmmHost();
		host.startMainWidget();
	}

	@After
	public void tearDown() {
		// Stops the app, any sub-widget report thread and the server, so the next test's host can
		// start it again.
		host.close();
	}

	@Test
	public void eachAccountCallAnswersItsOwnCallback() throws Exception {
		// Each row holds the EUExEMM method, the callback it must answer, and the "METHOD path"
		// prefix of the request it must send.
		String[][] calls = { { "getLoginForm", "cbGetLoginForm", "GET /appIn/main/form" },
				{ "register", "cbRegister", "POST /appIn/registe" },
				{ "login", "cbLogin", "POST /appIn/login/" },
				{ "ssoLogin", "cbSsoLogin", "POST /appIn/ssoLogin/" },
				{ "bindUserRelation", "cbBindUserRelation", "POST /appIn/bindUserRelation/" },
				{ "validateCode", "cbValidateCode", "POST /appIn/validateCode/" },
				{ "bound", "cbBound", "POST /appIn/bound/" },
				{ "validateBindCode", "cbValidateBindCode", "POST /appIn/validateBindCode/" },
				{ "logout", "cbLogout", "POST /appIn/logout/" },
				{ "getVerifyCodeImage", "cbGetVerifyCodeImage", "GET /appIn/validateCode/getValidateCode" },
				{ "changePassword", "cbChangePassword", "POST /appIn/changePassword/" } };
		for (String[] call : calls) {
			// A password per call makes each posted body, and so each answered token, its own.
			String form = "{\"loginName\":\"alice\",\"password\":\"" + call[0] + "\"}";
			// Called by reflection through the one-argument String[] signature that every row's
			// method has. The cast to Object passes the array as that one argument instead of
			// spreading it as varargs.
			EUExEMM.class.getMethod(call[0], String[].class).invoke(host.emm, (Object) new String[] { form });
			// callback() keeps the last script that matches, and each row names a different
			// callback, so an earlier row's answer cannot satisfy a later row.
			assertTrue(call[1], host.callback(call[1]).contains(EmmHost.OK));
			// If the call never reached its path, this wait fails the test.
			String body = EmmHost.request(call[2]);
			// Only the login row checks the token. It must be the MD5 hex of the body login
			// posted, saved under appId "main".
			if (call[0].equals("login")) {
				assertEquals(EmmServer.md5Hex(body),
						EMMTokenUtils.getAccessTokenByAppId("main", host.wData, host.activity));
			}
		}
	}

	@Test
	public void certificateQueriedByCheckCodeServesCaLogin() throws Exception {
		JSONObject result = queryCert("1234");
		assertEquals("ok", result.getString("status"));
		String certPath = result.getJSONObject("info").getString("certPath");
		// The file at certPath must hold exactly the bytes the server gives for check code 1234.
		assertArrayEquals(EmmServer.certBytes("1234"), Files.readAllBytes(Paths.get(certPath)));
		// The same path must also be saved in preferences, where storedCertPath reads it.
		assertEquals(certPath, storedCertPath());

		// ALICE as the second argument makes this a certificate login. Waiting for a POST to
		// /ca/login/ shows that the CA login was sent.
		host.emm.login(new String[] { "{\"loginName\":\"alice\",\"password\":\"pw\"}", ALICE });
		assertTrue(host.callback("cbLogin").contains(EmmHost.OK));
		EmmHost.request("POST /ca/login/");
	}

	@Test
	public void failedCertificateDownloadStoresNothing() throws Exception {
		// With the download failing, the callback reports fail and the saved path stays empty.
		EmmServer.setCertFails(true);
		assertEquals("fail", queryCert("1234").getString("status"));
		assertEquals("", storedCertPath());
	}

	private String storedCertPath() {
		// The key in preferences file "cert_infor" is the MD5 of the login name, not the name
		// itself.
		return AppCanSPreferences.getString(host.activity, "cert_infor", MD5Encryption.getMD5Code("alice"));
	}

	/**
	 * Types the check code into the certificate dialog, clicks its button, returns the callback's
	 * JSON. The server holds the certificate until the click has returned, so a download on the
	 * main thread times out and fails.
	 */
	private JSONObject queryCert(String checkCode) throws Exception {
		host.emm.queryUserCert(new String[] { ALICE });
		// A one-element array lets the lambda hand back the dialog it found.
		Dialog[] shown = new Dialog[1];
		// The dialog may appear only after some turns of the main looper, so the test polls until
		// the newest dialog is a QueryUserCertDialog.
		EmmHost.waitUntil("certificate dialog", () -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof QueryUserCertDialog);
		((EditText) shown[0].findViewById(EUExUtil.getResIdID("plugin_uexemm_query_user_cert_edit"))).setText(checkCode);
		EmmServer.hold("/emm/certManage/");
		shown[0].findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn")).performClick();
		EmmServer.release();
		String script = host.callback("cbQueryUserCert");
		// Takes the text between the first '(' after the first '{' and the last ')'. For a script
		// such as if(uexEMM.cb){uexEMM.cb("{\"status\":\"ok\"}");}, this gives the quoted argument
		// "{\"status\":\"ok\"}".
		String quoted = script.substring(script.indexOf('(', script.indexOf('{')) + 1, script.lastIndexOf(')'));
		// The first value must be a quoted string, or the cast fails. Parsing it once unquotes it,
		// and parsing the result again reads it as a JSON object.
		return new JSONObject((String) new JSONTokener(quoted).nextValue());
	}
}
