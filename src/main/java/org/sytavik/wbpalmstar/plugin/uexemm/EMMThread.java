/*
 * Runs one EMM server request per thread, chosen by mThreadType. Static factories set the fields
 * that request needs: post data, name-value pairs or certificate info. run builds a soft token
 * from the widget type, appends it to a URL made from the widget_startup_report_host resource, and
 * calls EMMHttpClient. The result goes back through the handler's send2Callback, tagged with the
 * matching callback constant. Login-like requests also save the parsed access token first. The
 * user-certificate query instead shows a dialog on the main thread, and its button downloads the
 * certificate on a further thread and reports from there.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMThread extends Thread implements EMMConsts{

	/**
	 * Read from resources when each thread object is created. Every URL is built from this value,
	 * and queryUserCert also derives its own base from it.
	 */
	private String url_base = EUExUtil.getString("widget_startup_report_host");
	private int mThreadType;
	private List<NameValuePair> mNameValuePairs;
	private Context mContext;
	private EUExEMM.EMMHandler mHandler;
	private String mAppId;
	/**
	 * mPostData, mNameValuePairs and mCertInfo stay null unless the factory for that request sets
	 * them, so run must be paired with the right factory for its thread type.
	 */
	private String mPostData;
	private WWidgetData mCurWData;
	private AppCanCertInfo mCertInfo;
	
	private static String TAG = "EmmThread";
	/**
	 * Private so that the static factories are the only way to build a thread. wData must be
	 * non-null because its app id is read here.
	 */
	private EMMThread(Context inActivity, EUExEMM.EMMHandler handler, WWidgetData wData
			, int threadType){
		LogUtils.i(TAG, url_base);
		mThreadType = threadType;
		mContext = inActivity;
		mHandler = handler;
		mAppId = wData.m_appId;
		mCurWData = wData;
	}

	public static EMMThread getGetDataThread(Context inActivity, EUExEMM.EMMHandler handler, WWidgetData wD,
			int threadType){
		LogUtils.i(TAG, "getGetDataThread");
		return new EMMThread(inActivity, handler, wD, threadType);
	}
	
	public static EMMThread getPostDataThread(Context inActivity, EUExEMM.EMMHandler handler, WWidgetData wD,
			int threadType, String data){
		LogUtils.i(TAG, "getPostDataThread");
		EMMThread thread = new EMMThread(inActivity, handler, wD, threadType);
		thread.mPostData = data;
		return thread;
	}
	
	public static EMMThread getPostNameValuePairsThread(Context inActivity, EUExEMM.EMMHandler handler, WWidgetData wD,
			int threadType, List<NameValuePair> nameValuePairs){
		LogUtils.i(TAG, "getPostNameValuePairsThread");
		EMMThread thread = new EMMThread(inActivity, handler, wD, threadType);
		thread.mNameValuePairs = nameValuePairs;
		return thread;
	}
	public static EMMThread getPostNameValuePairsWithCertThread(Context inActivity, EUExEMM.EMMHandler handler, WWidgetData wD,
			int threadType, List<NameValuePair> nameValuePairs, AppCanCertInfo mCertInfo){
		LogUtils.i(TAG, "getPostNameValuePairsWithCertThread");
		EMMThread thread = new EMMThread(inActivity, handler, wD, threadType);
		thread.mNameValuePairs = nameValuePairs;
		thread.mCertInfo = mCertInfo;
		return thread;
	}
	public static EMMThread getGetCertDataThread(Context inActivity, EUExEMM.EMMHandler handler, WWidgetData wD,
			int threadType, AppCanCertInfo certInfo){
		LogUtils.i(TAG, "getGetCertDataThread");
		EMMThread thread = new EMMThread(inActivity, handler, wD, threadType);
		thread.mCertInfo = certInfo;
		return thread;
	}
	
	
	
	@Override
	public void run() {
		LogUtils.i(TAG, "Thread " + mThreadType);
		// Lowers the priority because the whole request runs on this thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		String result = "";
		String accessToken = "";
		String appKey;
		String url = "";
		// Widget type 0 gets its token from getSoftToken with "app", and any other type gets it
		// from getWidgetSoftToken. Most URLs below end with this token.
		if(mCurWData.m_wgtType == 0){
			appKey = EMMTokenUtils.getSoftToken(mContext, mCurWData.m_appkey,"app");
		}else{
			appKey = EMMTokenUtils.getWidgetSoftToken(mContext, mCurWData.m_appkey);
		}

		switch (mThreadType) {
		case THREAD_START_REPORT_POST:
			url = url_base + "/widgetStartup/postData/" + appKey;
			// The start report's result is discarded, and no callback is sent.
			EMMHttpClient.sendPostData(mPostData, url, mContext, mCurWData).getResult();
			break;
		case THREAD_GET_LOGIN_FORM:
			// This URL uses the app id instead of the soft token.
			url = url_base + "/" + mAppId + "/form";
			result = EMMHttpClient.getGetData(url, mContext, mCurWData).getResult();
			mHandler.send2Callback(result, CALLBACK_GET_LOGIN_FORM);
			break;
		case THREAD_REGISTER:
			url = url_base + "/registe";
			result = EMMHttpClient.sendPostDataByNameValuePair(url, mNameValuePairs
					, mContext, mCurWData, false).getResult();
			// The token is parsed and saved before the callback, so the callback runs after the
			// token is stored. Login, SSO login, user binding and password change below do the
			// same, while the code, bind and logout requests leave the token untouched.
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result, CALLBACK_REGISTER);
			break;
		case THREAD_LOGIN:
			// CA mode is on only when certificate info was given and reports CA auth. It then
			// supplies the base URL and the flag passed to the HTTP call, and otherwise url_base
			// and false are used.
			boolean isCaAuth = false;
			if(mCertInfo != null){
				isCaAuth = mCertInfo.getIsCaAuth();
			}
			String loginUrlBase = null;
			if(isCaAuth){
				loginUrlBase = mCertInfo.getCaUrl();
			}else{
				loginUrlBase = url_base;
			}
			url = loginUrlBase + "/login/" + appKey;
			result = EMMHttpClient.sendPostDataByNameValuePair(url, mNameValuePairs
					, mContext, mCurWData, isCaAuth).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result, CALLBACK_LOGIN);
			break;
		case THREAD_SSO_LOGIN:
			url = url_base + "/ssoLogin/" + appKey;
			result = EMMHttpClient.sendPostDataByNameValuePair(url, mNameValuePairs
					, mContext, mCurWData, false).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result, CALLBACK_SSO_LOGIN);
			break;
		case THREAD_BIND_USER_RELATION:
			url = url_base + "/bindUserRelation/" + appKey;
			result = EMMHttpClient.sendPostDataByNameValuePair(url, mNameValuePairs
					, mContext, mCurWData, false).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result, CALLBACK_BIND_USER_RELATION);
			break;
		case THREAD_VALIDATE_CODE:
			url = url_base + "/validateCode/" + appKey;
			result = EMMHttpClient.sendPostDataByNameValuePair(url, mNameValuePairs
					, mContext, mCurWData, false).getResult();
			mHandler.send2Callback(result, CALLBACK_VALIDATE_CODE);
			break;
		case THREAD_BOUND:
			url = url_base + "/bound/" + appKey;
			result = EMMHttpClient.sendPostDataByNameValuePair(url, mNameValuePairs
					, mContext, mCurWData, false).getResult();
			mHandler.send2Callback(result, CALLBACK_BOUND);
			break;
		case THREAD_VALIDATE_BIND_CODE:
			url = url_base + "/validateBindCode/" + appKey;
			result = EMMHttpClient.sendPostDataByNameValuePair(url, mNameValuePairs
					, mContext, mCurWData, false).getResult();
			mHandler.send2Callback(result, CALLBACK_VALIDATE_BIND_CODE);
			break;
		case THREAD_LOGOUT:
			url = url_base + "/logout/" + appKey;
			result = EMMHttpClient.sendPostDataByNameValuePair(url, mNameValuePairs
					, mContext, mCurWData, false).getResult();
			mHandler.send2Callback(result, CALLBACK_LOGOUT);
			break;
		case THREAD_GET_VERIFY_IMAGE:
			url = url_base + "/validateCode/getValidateCode?softToken="+appKey;
			File path = mContext.getExternalCacheDir();
			LogUtils.log(url);
			// The timestamp in the name keeps each download in a separate file in the external
			// cache directory.
			String fileName = "verify" + System.currentTimeMillis() + ".jpg";
			File file = new File(path, fileName);
			boolean isSuf = EMMHttpClient.getGetFileData(url, mContext, mCurWData, file);
			JSONObject json = new JSONObject();
			try {
				json.put("status", isSuf ? "ok" : "fail");
				JSONObject ms = new JSONObject();
				ms.put("imagePath", file.getAbsolutePath());
				// On success the result is {"status":"ok","info":{"imagePath":...}}; on failure
				// "info" is an empty string.
				json.put("info", isSuf ? ms : "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String ss = json.toString();
			System.out.println(ss);
			// JSONObject.toString writes each '/' of the path as "\/". Removing every backslash
			// turns "\/cache\/verify1.jpg" back into "/cache/verify1.jpg", and it also drops any
			// other backslash in the text.
			ss = ss.replaceAll("\\\\", "");
			System.out.println(ss);
			mHandler.send2Callback(ss, CALLBACK_GET_VERIFY_IMAGE);
			break;
		case THREAD_CHANGE_PASSWORD:
			url = url_base + "/changePassword/" + appKey;
			result = EMMHttpClient.sendPostDataByNameValuePair(url, mNameValuePairs
					, mContext, mCurWData, false).getResult();
			accessToken = EMMDataParser.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result, CALLBACK_CHANGE_PASSWORD);
			break;
		case THREAD_QUERY_USER_CERT:
			// No request is made here. The callback is sent later by queryUserCert, and only if
			// the user presses the query button.
			if(mCertInfo != null ){
				showQueryUserCertDialog(mContext);
			}
			break;
		default:
			Log.i(TAG, "unknown threadType");
			break;
		}
	}
	private void showQueryUserCertDialog(final Context context){
		// run executes on this background thread, so the dialog is built and shown on the main
		// looper instead.
		Handler handler=new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				EUExUtil.init(context);
				final QueryUserCertDialog dialog = new QueryUserCertDialog(
						context, EUExUtil.getResStyleID("plugin_emm_query_user_cert_style"));
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.width = WindowManager.LayoutParams.FILL_PARENT;
				lp.height = WindowManager.LayoutParams.FILL_PARENT;
				// setParams overrides the FILL_PARENT values just set.
				setParams(context, lp);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnDialogButtonClickListener(new QueryUserCertDialog.OnDialogButtonClickListener() {
					
					@Override
					public void onDialogButtonClick(View v ,final String checkCode) {
						int btnId = EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn");
						// Only the query button starts the download, on a thread of its own; any
						// other button passes through without dismissing.
						if(btnId == v.getId()){
							new Thread() {
								@Override
								public void run() {
									queryUserCert(checkCode);
								}
							}.start();
							// Dismissing does not wait for the download, which continues on its
							// own thread.
							dialog.dismiss();
						}
					}
				});
				dialog.show();
				
			}
			
		});
	}
	/**
	 * context must be an Activity, because both casts fail otherwise. Height is the display height
	 * minus the decor view's top, so a 1920-pixel display with top 0 gives 1920, and width is the
	 * full display width.
	 */
	private static void setParams(Context context, ViewGroup.LayoutParams lay) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect rect = new Rect();
		View view = ((Activity) context).getWindow().getDecorView();
		// 获取整个Activity视图区域，可显示View的区域
		view.getWindowVisibleDisplayFrame(rect);
		// 重设Dialog的大小
		lay.height = dm.heightPixels - view.getTop();
		lay.width = dm.widthPixels;
	}
	
	/**
	 * Downloads, so the dialog's click handler runs it on a thread of its own, not on the main
	 * thread.
	 */
	private void queryUserCert(String checkCode){
		// url_base must contain "/appIn". Everything before it becomes the service base, so
		// "B/appIn/C" yields "B". Without it, indexOf returns -1 and substring throws.
		int index = url_base.indexOf("/appIn");
		String eimServiceUrl = url_base.substring(0,index);
		String url = eimServiceUrl + "/emm/certManage/downLoadCert?checkCode=" + checkCode;
		JSONObject jsonRes = new JSONObject();
		try {
			// The file name is the MD5 of the user name joined with a formatted timestamp, stored
			// in the app's private files directory.
			String certPath = mContext.getFilesDir() + "/" + MD5Encryption.getMD5Code(mCertInfo.getUserName()
					+ SystemTime.getSpecialFormatTime("yyyyMMddhhmmss"));
			File file = new File(certPath);
			// Any file already at this path is deleted before the download writes to it.
			if(file.exists()){
				file.delete();
			}
			boolean rs = EMMHttpClient.getGetFileData(url, mContext, mCurWData,file);
			if(rs){
				// The path is saved in preferences before success is reported, so the callback
				// runs after the entry exists.
				saveCaCert(mCertInfo.getUserName(),certPath);
				JSONObject json = new JSONObject();
				json.put("certPath", certPath);
				jsonRes.put("status", "ok");
				jsonRes.put("info", json);
			}else{
				jsonRes.put("status", "fail");
				jsonRes.put("info", EUExUtil.getString("plugin_uexemm_get_cert_file"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The callback is sent on both success and failure. If a JSONException was caught, it
		// carries whatever fields were set before it.
		mHandler.send2Callback(jsonRes.toString(), CALLBACK_QUERY_USER_CERT);
		
		
	}
	/**
	 * 关闭线程
	 */
	public void finish() {
		// interrupt sets the flag and wakes interruptible blocking calls. It does not end run
		// directly.
		this.interrupt();
	}
	private void saveCaCert(String loginName, String certPath){
		if(TextUtils.isEmpty(certPath)){
			LogUtils.i(TAG, "CA证书路径为空");
		}else{
			// The entry goes in the "cert_infor" group, keyed by the MD5 of the login name, so the
			// path can be found again from the user name.
			AppCanSPreferences.putString(mContext, "cert_infor", MD5Encryption.getMD5Code(loginName), certPath);
		}
		
	}
		
}
