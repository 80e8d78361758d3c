// Stand-in for the widget engine's event listener interface: the engine calls these methods on
// the plug-ins it loads. Only the methods that EMMEngineEventListener overrides.
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import java.util.List;

import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public interface EngineEventListener {

	void onWidgetStart(int wgtType, WWidgetData wgtData, Context context);

	void onWindowOpen(String beEndUrl, String beShowUrl, String[] beEndPopupUrls);

	void onWindowClose(String beEndUrl, String beShowUrl, String[] beEndPopupUrls,
			String[] beShowPopupUrls);

	void onWindowBack(String endUrl, String beShowUrl, String[] beEndPopupUrls,
			String[] beShowPopupUrls);

	void onWindowForward(String beEndUrl, String beShowUrl, String[] beEndPopupUrls,
			String[] beShowPopupUrls);

	void onPopupOpen(String curWindowUrl, String beShowPopupUrl);

	void onPopupClose(String beEndPopupUrl);

	void onAppResume(String endUrl, String beShowUrl, String[] beShowPopupUrls);

	void onAppPause(String endUrl, String beShowUrl, String[] beEndPopupUrls);

	void onAppStart(String startUrl);

	void onAppStop();

	void onOther(int type, Object obj);

	void setPushInfo(Context widgetOneContext, List nameValuePairs);

	void getPushInfo(Context ctx, String method, String dataInfo);

	void setPushState(Context ctx, int type);

	void delPushInfo(Context context, List nameValuePairs);
}
