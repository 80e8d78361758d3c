/*
 * Turns engine lifecycle callbacks into calls on the EMMAgent and AnalyticsAgent singletons, which
 * the constructor caches. Widget start sets up both agents for widget type 0, and for type 1 it
 * starts a sub-widget report thread. Window, popup and app transitions become setEndView calls for
 * the views that leave and setStartView calls for the views that appear. App resume, pause and
 * stop also mark the app active or background, and stop clears both agents. The push callbacks do
 * nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.sytavik.wbpalmstar.engine.EngineEventListener;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.AppEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMEngineEventListener implements EngineEventListener{

	/**
	 * Static, so it is shared by every listener instance. It holds the latest sub-widget report
	 * thread, and only subWidgetReport replaces it.
	 */
	public static SubWidgetAnalyticsThread subWidgetReportThread = null;
	private EMMAgent emmAgent = null;
	private AnalyticsAgent analyticsAgent = null;
	
	/**
	 * The constructor never reassigns these fields, so every callback on this listener reaches the
	 * same agent instances.
	 */
	public EMMEngineEventListener() {
		Log.d("emmDebug", "EMMEngineEventListener Be Created!!");
		emmAgent = EMMAgent.getInstance();
		analyticsAgent = AnalyticsAgent.getInstance();
	}

	@Override
	public void onWidgetStart(int wgtType,WWidgetData wgtData, Context context) {
		Log.d("emmDebug", "EMMEngineEventListener onWidgetStart");
		switch (wgtType) {
		case 0:
			// The appkey resource is decoded before use, and the same decoded key goes to both
			// agents.
			String inAppKey = EUExUtil.getString("appkey");
			inAppKey = AppEncryption.decodeStr(inAppKey);//多冲一层密文
			emmAgent.initialWithAppKey(inAppKey, wgtData, context);
			LogUtils.o("MainWidgetReport appId: " + wgtData.m_appId);
			analyticsAgent.startWithAppKey(inAppKey, wgtData,context ,EMMUtils.isAutoStartReport(context),true);
			break;
		case 1:
			// Type 1 is reported only when the widget has its own appkey. An empty or null key is
			// just logged, and any other widget type is ignored.
			if(!TextUtils.isEmpty(wgtData.m_appkey)) {
				subWidgetReport(wgtData, context);
			}else {
				LogUtils.logDebug(true,"subWidget appkey is null.");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onWindowOpen(final String beEndUrl,
							  final String beShowUrl,
							  final String[] beEndPopupUrls) {
		Log.d("emmDebug", "EMMEngineEventListener onWindowOpen");
		// The new window is started with the old URL as its predecessor, then the old window and
		// each of its popups are ended. All popup arrays in these callbacks must be non-null; an
		// empty array just skips its loop.
		analyticsAgent.setStartView(beEndUrl, beShowUrl, 0, 0);// enter new window
		analyticsAgent.setEndView(beEndUrl, 1);
		for (int i = 0; i < beEndPopupUrls.length; i++) {
			analyticsAgent.setEndView(beEndPopupUrls[i],0);
		}
	}

	@Override
	public void onWindowClose(final String beEndUrl,
							   final String beShowUrl,
							   final String[] beEndPopupUrls,
							   final String[] beShowPopupUrls) {
		Log.d("emmDebug", "EMMEngineEventListener onWindowClose");
		// Ends the closed window, starts the revealed one with the closed URL as predecessor, ends
		// the closed window's popups, then restarts the revealed window's popups under the
		// revealed URL.
		analyticsAgent.setEndView(beEndUrl, 0);
		analyticsAgent.setStartView(beEndUrl, beShowUrl, 1, 0);
		for (int i = 0; i < beEndPopupUrls.length; i++) {
			analyticsAgent.setEndView(beEndPopupUrls[i], 0);
		}
		for (int i = 0; i < beShowPopupUrls.length; i++) {
			analyticsAgent.setStartView(beShowUrl, beShowPopupUrls[i], 1,1);
		}
	}

	@Override
	public void onWindowBack(final String endUrl,
							  final String beShowUrl,
							  final String[] beEndPopupUrls,
							  final String[] beShowPopupUrls) {
		Log.d("emmDebug", "EMMEngineEventListener onWindowBack");
		// Back and forward run the same steps as close, but they pass 1 instead of 0 when ending
		// the window that leaves.
		analyticsAgent.setEndView(endUrl, 1);
		analyticsAgent.setStartView(endUrl, beShowUrl, 1, 0);
		for (int i = 0; i < beEndPopupUrls.length; i++) {
			analyticsAgent.setEndView(beEndPopupUrls[i], 0);
		}
		for (int i = 0; i < beShowPopupUrls.length; i++) {
			analyticsAgent.setStartView(beShowUrl, beShowPopupUrls[i], 1,1);
		}
	}

	@Override
	public void onWindowForward(final String beEndUrl,
								 final String beShowUrl, 
								 final String[] beEndPopupUrls,
								 final String[] beShowPopupUrls) {
		Log.d("emmDebug", "EMMEngineEventListener onWindowForward");
		analyticsAgent.setEndView(beEndUrl, 1);
		analyticsAgent.setStartView(beEndUrl, beShowUrl, 1, 0);
		for (int i = 0; i < beEndPopupUrls.length; i++) {
			analyticsAgent.setEndView(beEndPopupUrls[i], 0);
		}
		for (int i = 0; i < beShowPopupUrls.length; i++) {
			analyticsAgent.setStartView(beShowUrl, beShowPopupUrls[i], 1,1);
		}
	}
	
	@Override
	public void onPopupOpen(String curWindowUrl, String beShowPopupUrl) {
		Log.d("emmDebug", "EMMEngineEventListener onPopupOpen");
		analyticsAgent.setStartView(curWindowUrl, beShowPopupUrl, 0,1);
	}

	@Override
	public void onPopupClose(String beEndPopupUrl) {
		Log.d("emmDebug", "EMMEngineEventListener onPopupClose");
		analyticsAgent.setEndView(beEndPopupUrl, 0);
	}

	@Override
	public void onAppResume(final String endUrl,
							 final String beShowUrl, 
							 final String[] beShowPopupUrls) {
		Log.d("emmDebug", "EMMEngineEventListener onAppResume");
		// The visible page and its popups are started again before the app is marked active.
		analyticsAgent.setStartView(endUrl, beShowUrl, 0,0);
		for (int i = 0; i < beShowPopupUrls.length; i++) {
			analyticsAgent.setStartView(beShowUrl, beShowPopupUrls[i],0, 1);
		}
		analyticsAgent.setAppBecomeActive();
	}

	@Override
	public void onAppPause(final String endUrl, 
								final String beShowUrl,
								final String[] beEndPopupUrls) {
		Log.d("emmDebug", "EMMEngineEventListener onAppPause");
		// The window and its popups are ended before the app is marked background.
		analyticsAgent.setEndView(endUrl,2);
		for (int i = 0; i < beEndPopupUrls.length; i++) {
			analyticsAgent.setEndView(beEndPopupUrls[i], 0);
		}
		analyticsAgent.setAppBecomeBackground();
	}

	@Override
	public void onAppStart(String startUrl) {
		Log.d("emmDebug", "EMMEngineEventListener onAppStart");
		// Keeps only the text after the last '/'. For "a/b/index.html", last is 3, giving
		// "index.html". Without a slash, last is -1 and the whole string is kept. A slash only at
		// index 0 also keeps the whole string, slash included.
		int last = startUrl.lastIndexOf('/');
		String curUrl;
		if(last > 0){
			curUrl = startUrl.substring(last + 1);
		}else{
			curUrl = startUrl;
		}
		// The first view has no predecessor, so null is passed.
		analyticsAgent.setStartView(null, curUrl, 0, 0);
		analyticsAgent.initAppOnlineTime();
	}

	@Override
	public void onAppStop() {
		Log.d("emmDebug", "EMMEngineEventListener onAppStop");
		// Background is recorded before either agent is cleared.
		analyticsAgent.setAppBecomeBackground();
		
		emmAgent.clear();
		analyticsAgent.clear();
	}
	
	@Override
	public void onOther(int type, Object obj){
		Log.d("emmDebug", "EMMEngineEventListener onOther");
	}
	
	/**
	 * 子widget信息上报
	 */
	private void subWidgetReport(WWidgetData widgetData,Context context){
		Log.d("emmDebug", "EMMEngineEventListener widgetReport");
		LogUtils.o("subWidgetReport appId: " + widgetData.m_appId);
		// The previous thread is asked to stop and is dropped before a new one is created. The
		// static field therefore only ever points at the most recent report.
		if (subWidgetReportThread != null) {
			subWidgetReportThread.stopSelf();
			subWidgetReportThread = null;
		}
		subWidgetReportThread = new SubWidgetAnalyticsThread(widgetData,context);
		subWidgetReportThread.start();
	}

	/**
	 * The four push callbacks below take their arguments and do nothing.
	 */
	@Override
	public void setPushInfo(Context widgetOneContext, List nameValuePairs) {
		
	}

	@Override
	public void getPushInfo(Context ctx, String method, String dataInfo) {
		
	}

	@Override
	public void setPushState(Context ctx, int type) {
		
	}

	@Override
	public void delPushInfo(Context context, List nameValuePairs) {
		
	}

	
}
