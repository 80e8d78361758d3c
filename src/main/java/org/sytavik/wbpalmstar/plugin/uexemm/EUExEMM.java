package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The plug-in object the page calls as uexEMM. Each page method starts one EMMThread for the main
 * widget kept by EMMAgent; results come back through cbHandler as uexEMM.cbXxx page callbacks.
 */
public class EUExEMM extends EUExBase implements EMMConsts {

	private static final String TAG = "EUExEMM";

	/** Set once a plug-in object exists; until then callbacks wait in initCbList. */
	public static boolean isEMMInit = false;
	/** Callbacks that came before the plug-in object was ready, oldest first. */
	public static List<EMMHandler.CbHandlerInfo> initCbList = new ArrayList<EMMHandler.CbHandlerInfo>();

	/** Made with the class, so the analytics thread reaches it before any plug-in object exists. */
	public static final EMMHandler cbHandler = new EMMHandler();

	public EUExEMM(Context context) {
		super(context);
		// Registered before the replay, so handleMessage finds this object and delivers the
		// replayed callbacks instead of queuing them again.
		AnalyticsAgent.getInstance().setEUExEMMInstance(this);
		isEMMInit = true;
		// Replayed in arrival order; each goes back through the handler, so it still runs on the
		// main looper.
		for (EMMHandler.CbHandlerInfo info : initCbList) {
			cbHandler.send2Callback(info.result, info.code);
		}
		// Cleared after the loop so a later plug-in object does not replay these callbacks again.
		initCbList.clear();
	}

	/** Posts params[0] as the start report data; no callback. */
	public void startReportPost(String[] params) {
		EMMThread.getPostDataThread(mContext, cbHandler, getWidgetData(),
				THREAD_START_REPORT_POST, params[0]).start();
	}

	public void getLoginForm(String[] params) {
		EMMThread.getGetDataThread(mContext, cbHandler, getWidgetData(),
				THREAD_GET_LOGIN_FORM).start();
	}

	public void register(String[] params) {
		startPostThread(THREAD_REGISTER, params);
	}

	/**
	 * params[0] is the login form; an optional params[1] is the certificate info, which makes the
	 * login go over the CA certificate stored for the form's "loginName".
	 */
	public void login(String[] params) {
		// Parsed first because the certificate path below is looked up by the form's loginName.
		List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(params[0]);
		if (params.length > 1) {
			AppCanCertInfo certInfo = EMMDataParser.parseCertInfoJson(params[1]);
			String loginName = null;
			// No break: if the form repeats loginName the last one wins; with none it stays null.
			for (NameValuePair pair : nameValuePairs) {
				if ("loginName".equals(pair.getName())) {
					loginName = pair.getValue();
				}
			}
			// A form sent with certificate info must hold loginName, or getMD5Code(null) below
			// throws a NullPointerException.
			certInfo.setUserName(loginName);
			// Stored certificate paths are keyed by the MD5 of the login name in the "cert_infor"
			// preferences.
			certInfo.setCertPath(AppCanSPreferences.getString(mContext, "cert_infor",
					MD5Encryption.getMD5Code(loginName)));
			// Set on EMMHttpClient before the thread starts, so the login request can use it.
			EMMHttpClient.setAppCanCertificate(certInfo);
			EMMThread.getPostNameValuePairsWithCertThread(mContext, cbHandler, getWidgetData(),
					THREAD_LOGIN, nameValuePairs, certInfo).start();
		} else {
			EMMThread.getPostNameValuePairsThread(mContext, cbHandler, getWidgetData(),
					THREAD_LOGIN, nameValuePairs).start();
		}
	}

	public void ssoLogin(String[] params) {
		startPostThread(THREAD_SSO_LOGIN, params);
	}

	public void bindUserRelation(String[] params) {
		startPostThread(THREAD_BIND_USER_RELATION, params);
	}

	public void validateCode(String[] params) {
		startPostThread(THREAD_VALIDATE_CODE, params);
	}

	public void bound(String[] params) {
		startPostThread(THREAD_BOUND, params);
	}

	public void validateBindCode(String[] params) {
		startPostThread(THREAD_VALIDATE_BIND_CODE, params);
	}

	public void logout(String[] params) {
		startPostThread(THREAD_LOGOUT, params);
	}

	public void getVerifyCodeImage(String[] params) {
		EMMThread.getGetDataThread(mContext, cbHandler, getWidgetData(),
				THREAD_GET_VERIFY_IMAGE).start();
	}

	public void changePassword(String[] params) {
		startPostThread(THREAD_CHANGE_PASSWORD, params);
	}

	/**
	 * params[0] is the certificate info with the user's "loginName"; the thread asks for the check
	 * code and downloads that user's certificate.
	 */
	public void queryUserCert(String[] params) {
		AppCanCertInfo certInfo = EMMDataParser.parseCertInfoJson(params[0]);
		try {
			// optString gives "" when loginName is missing; on bad JSON the user name stays as
			// parseCertInfoJson left it.
			certInfo.setUserName(new JSONObject(params[0]).optString("loginName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		EMMThread.getGetCertDataThread(mContext, cbHandler, getWidgetData(),
				THREAD_QUERY_USER_CERT, certInfo).start();
	}

	/**
	 * The manual start report: the same start as the main widget's, answered with callback 23.
	 */
	public void startReport(String[] params) {
		EMMAgent emmAgent = EMMAgent.getInstance();
		// params is not read; after EMMAgent.clear() the key and widget data passed here are null.
		AnalyticsAgent.getInstance().startWithAppKey(emmAgent.getAppKey(), emmAgent.getWidgetData(),
				mContext, true, false);
	}

	/**
	 * Read on every call, so a page method after EMMAgent.clear() hands null widget data to its
	 * thread.
	 */
	private WWidgetData getWidgetData() {
		return EMMAgent.getInstance().getWidgetData();
	}

	/** Starts a thread that posts the form pairs of params[0]. */
	private void startPostThread(int threadType, String[] params) {
		// params[0] is required: an empty params array throws ArrayIndexOutOfBoundsException
		// before any thread starts.
		EMMThread.getPostNameValuePairsThread(mContext, cbHandler, getWidgetData(), threadType,
				EMMDataParser.parseJson2NameValuePairs(params[0])).start();
	}

	/**
	 * Runs on the main looper and turns each callback code into a call of its page callback on the
	 * registered plug-in object; while there is none, the callback waits in initCbList.
	 */
	public static class EMMHandler extends Handler {

		public EMMHandler() {
			// Bound to the main looper, so handleMessage and onCallback run on the UI thread
			// whichever thread sends.
			super(Looper.getMainLooper());
		}

		/** Safe to call from any thread. */
		public void send2Callback(String result, int code) {
			// The code travels as msg.what and the result as msg.obj, which handleMessage reads
			// back.
			obtainMessage(code, result).sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			EUExEMM emm = AnalyticsAgent.getInstance().getEUExEMMInstance();
			if (emm == null) {
				// Kept in the order received; the next plug-in object's constructor replays it.
				initCbList.add(new CbHandlerInfo((String) msg.obj, msg.what));
				return;
			}
			String function;
			switch (msg.what) {
			case CALLBACK_GET_LOGIN_FORM:
				function = "cbGetLoginForm";
				break;
			case CALLBACK_REGISTER:
				function = "cbRegister";
				break;
			case CALLBACK_LOGIN:
				function = "cbLogin";
				break;
			case CALLBACK_SSO_LOGIN:
				function = "cbSsoLogin";
				break;
			case CALLBACK_BIND_USER_RELATION:
				function = "cbBindUserRelation";
				break;
			case CALLBACK_VALIDATE_CODE:
				function = "cbValidateCode";
				break;
			case CALLBACK_BOUND:
				function = "cbBound";
				break;
			case CALLBACK_VALIDATE_BIND_CODE:
				function = "cbValidateBindCode";
				break;
			case CALLBACK_LOGOUT:
				function = "cbLogout";
				break;
			case CALLBACK_GET_VERIFY_IMAGE:
				function = "cbGetVerifyCodeImage";
				break;
			case CALLBACK_CHANGE_PASSWORD:
				function = "cbChangePassword";
				break;
			case CALLBACK_UPDATE_WIDGET:
				function = "cbUpdateWidget";
				break;
			case CALLBACK_QUERY_USER_CERT:
				function = "cbQueryUserCert";
				break;
			case CALLBACK_WIDGET_START:
				function = "cbWidgetStart";
				break;
			case CALLBACK_START_REPORT:
				function = "cbStartReport";
				break;
			// Unknown codes are logged and dropped, never queued.
			default:
				LogUtils.w(TAG, "unknown callback code " + msg.what);
				return;
			}
			String result = (String) msg.obj;
			// The if guard skips the call when the page has not defined that callback; quote turns
			// the result into a script string literal.
			emm.onCallback("if(uexEMM." + function + "){uexEMM." + function + "("
					+ JSONObject.quote(result) + ");}");
		}

		/** A callback kept in initCbList until the plug-in object is ready. */
		public class CbHandlerInfo {
			private String result;
			private int code;

			public CbHandlerInfo(String result, int code) {
				this.result = result;
				this.code = code;
			}
		}
	}
}
