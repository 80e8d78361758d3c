/*
 * Turns server JSON replies into app objects and request data. It also resolves widget paths and
 * joins name/value pairs into a form-style body. The methods are independent and stateless, and
 * each one swallows its own parse errors. Most return null on malformed input, but
 * parseCertInfoJson still returns an object holding defaults.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMDataParser {
    private static final String TAG = "EMMJsonParser";
    private static final boolean DEBUG = true;

    public static AppCanCertInfo parseCertInfoJson(String certInfoJson) {
        // The object is created before parsing, so a malformed string still returns it, keeping
        // whatever defaults it has. isCertificate falls back to false, and optString gives "" for
        // absent keys.
        AppCanCertInfo mCertInfo = new AppCanCertInfo();
        try {
            JSONObject jsonObject = new JSONObject(certInfoJson);
            mCertInfo.setIsCaAuth(jsonObject.optBoolean("isCertificate",
                    false));
            mCertInfo.setCertPwd(jsonObject.optString("certPwd"));
            mCertInfo.setCaUrl(jsonObject.optString("caurl"));
            mCertInfo.setCheckCode(jsonObject.optString("cerCheckCode"));
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.oe("parseCertInfoJson", e);
        }
        return mCertInfo;
    }

    public static EMMWidgetStatus parseStartReportJsonResult(String jsonStr) {
        // It stays null if the JSON text is malformed. Missing keys do not fail, because optString
        // returns "" for each of them.
        EMMWidgetStatus emmStatus = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String status = jsonObject.optString("status");
            String info = jsonObject.optString("info");
            String reportMethod = jsonObject.optString("reportMethod");
            String pushMes = jsonObject.optString("pushMes");

            String mySpaceStatus = jsonObject.optString("mySpaceStatus");
            String mySpaceMoreApp = jsonObject.optString("mySpaceMoreApp");

            String widgetStatus = jsonObject.optString("widgetStatus");
            String widgetAdStatus = jsonObject.optString("widgetAdStatus");
            String appParam = jsonObject.optString("appParam");
            String eraseData = jsonObject.optString("eraseData");
            String newAppUrl = jsonObject.optString("newAppUrl");
            String strategyId = jsonObject.optString("strategyId");

            String pkgType = jsonObject.optString("pkgType");
            String authType = jsonObject.optString("authType");
            String widgetPlugins = jsonObject.optString("widgetPlugins");
            String widgetWnds = jsonObject.optString("widgetWnds");
            String forceUpdate = jsonObject.optString("forceUpdate");
            String needConfirm = jsonObject.optString("needConfirm");
            // Example: forceUpdate "TRUE" gives needConfirm "false", while forceUpdate "false" or a
            // missing forceUpdate gives "true".
            if(TextUtils.isEmpty(needConfirm)){
            	// without an explicit value, confirmation is needed unless the update is forced
            	needConfirm = String.valueOf(!"true".equalsIgnoreCase(forceUpdate));
            }

            String auditType = jsonObject.optString("auditType");
            String updateHints = jsonObject.optString("updateHints");
            String closeHints = jsonObject.optString("closeHints");

            // The arguments follow the constructor's own order, which is not the field order, so
            // needConfirm comes before forceUpdate here.
            emmStatus = new EMMWidgetStatus(status, info, pushMes, widgetStatus, reportMethod,
                    mySpaceStatus, mySpaceMoreApp, widgetAdStatus, appParam, eraseData, newAppUrl,
                    pkgType, authType, widgetPlugins, widgetWnds, needConfirm, forceUpdate, auditType, updateHints, closeHints, strategyId);
        } catch (JSONException e) {
            LogUtils.oe("parseStartReportJsonResult", e);
            LogUtils.o("error jsonStr: " + jsonStr);
            e.printStackTrace();
        }

        return emmStatus;
    }

    /**
     * Returns null if the JSON is malformed, and a list (possibly empty) otherwise. Each value is
     * converted to its string form by optString.
     */
    public static List<NameValuePair> parseJson2NameValuePairs(String json) {
        List<NameValuePair> nameValuePairs = null;
        try {
            JSONObject object = new JSONObject(json);
            nameValuePairs = new ArrayList<NameValuePair>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = object.optString(key);
                // Empty values are replaced, so {"a":""} becomes the pair a=default.
                if (TextUtils.isEmpty(value)) {
                    value = "default";
                }
                nameValuePairs.add(new BasicNameValuePair(key, value));
                LogUtils.logDebug(DEBUG, key + " " + value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return nameValuePairs;
    }

    /**
     * Expects {"info":{"accessToken":...}}. A missing info object or token, or bad JSON, is logged
     * and yields null.
     */
    public static String parseAccessToken(String result) {
        String accessToken = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONObject info = jsonObject.getJSONObject("info");
            accessToken = info.getString("accessToken");
        } catch (Exception e) {
            LogUtils.w(TAG, "parseAccessToken Exception: " + e.getMessage());
        }
        return accessToken;
    }

    public static String parsePath(WWidgetData mCurWData, String srcPath) {
        String path = null;
        if (srcPath.startsWith("wgt://")) {
            path = BUtility.makeRealPath(srcPath, mCurWData.m_widgetPath,
                    mCurWData.m_wgtType);
        } else if (srcPath.startsWith("/")) {
            path = srcPath;
        }
        return path;
    }

    /**
     * Joins the pairs without URL-encoding, so [a=1, b=2] gives "a=1&b=2" and an empty list gives
     * "". A null list throws.
     */
    public static String NameValuePairList2Sting(List<NameValuePair> nameValuePairs) {
        StringBuilder mPostData = new StringBuilder();
        for (NameValuePair nameValue : nameValuePairs) {
            mPostData.append(nameValue.getName()).append("=");
            mPostData.append(nameValue.getValue()).append("&");
        }
        // drop the trailing '&'
        if (mPostData.length() > 0) {
            mPostData.deleteCharAt(mPostData.length() - 1);
        }
        return mPostData.toString();
    }
}
