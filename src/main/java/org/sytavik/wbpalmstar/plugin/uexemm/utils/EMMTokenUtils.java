/*
 * Keeps per-app access tokens in the "accessToken" preferences file under "accessToken_" plus the
 * app id. It also derives device and soft tokens by hashing device identifiers through
 * MD5Encryption. Those hashes are stored in a preferences file whose name the caller supplies as
 * deviceK. The device token is computed once and then reused from storage, while the soft token is
 * recomputed and overwritten on every getSoftToken call.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMTokenUtils {
    private static final boolean DEBUG = true;

    public static void saveAccessToken(Context activity, String appId, String accessToken) {
        // An empty or null token is only logged and never stored, so an earlier saved token for
        // the same app stays in place.
        if (TextUtils.isEmpty(accessToken)) {
            LogUtils.logDebug(DEBUG, "accessToken为空");
        } else {
            AppCanSPreferences.putString(activity, "accessToken", "accessToken_" + appId, accessToken);
        }
    }

    public static String getAccessTokenByAppId(String appId, WWidgetData wData, Context activity) {
        String accessToken = "";
        try {
            accessToken = AppCanSPreferences.getString(activity, "accessToken",
                    "accessToken_" + (appId == null ? wData.m_appId : appId), "");
            LogUtils.log("getAccessTokenByAppId success");
        } catch (Exception e) {
            LogUtils.log("getAccessTokenByAppId failed: " + e.getMessage());
        }
        return accessToken;
    }

    public static void removeAccessTokenByAppId(String appId, WWidgetData wData, Context activity) {
        try {
            AppCanSPreferences.remove(activity, "accessToken", "accessToken_"
                    + (appId == null ? wData.m_appId : appId));
            LogUtils.log("removeAccessTokenByAppId success");
        } catch (Exception e) {
            LogUtils.log("removeAccessTokenByAppId failed: " + e.getMessage());
        }
    }

    public static String getSoftToken(Context activity, String appKey, String deviceK) {
        String softToken = getWidgetSoftToken(activity, appKey);
        // The stored value is replaced on every call, so the file always holds the latest computed
        // soft token.
        AppCanSPreferences.putString(activity, deviceK, "softToken", softToken);
        return softToken;
    }

    public static String getWidgetSoftToken(Context activity, String appKey) {
        String[] val = new String[4];
        // If one lookup throws, the later entries stay null, yet the hash is still computed from
        // the partly filled array.
        try {
            val[0] = DeviceInfo.getMacAddress(activity);
            TelephonyManager tm = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            val[1] = tm.getDeviceId();
            val[2] = DeviceInfo.getCPUSerial();
            val[3] = appKey;
        } catch (Exception e) {
            LogUtils.o(LogUtils.getLineInfo() + e.getMessage());
        }
        LogUtils.o(LogUtils.getLineInfo() + "MAD add:" + val[0] + "; telephoney deviceId:" + val[1] + "; CPU serial:" + val[2]);
        return MD5Encryption.getMD5Code(val);
    }

    public static String getDeviceToken(Context activity, String deviceK) {
        // A null default is used so that absence can be told apart. Any stored value, even an
        // empty one, is returned without recomputing.
        String deviceToken = AppCanSPreferences.getString(activity, deviceK, "deviceToken", null);
        if (deviceToken == null) {
            String[] val = new String[3];
            try {
                val[0] = DeviceInfo.getMacAddress(activity);
                TelephonyManager tm = (TelephonyManager) activity
                        .getSystemService(Context.TELEPHONY_SERVICE);
                val[1] = tm.getDeviceId();
                val[2] = DeviceInfo.getCPUSerial();
            } catch (Exception e) {
            }
            deviceToken = MD5Encryption.getMD5Code(val);
            AppCanSPreferences.putString(activity, deviceK, "deviceToken",
                    deviceToken);
        }
        return deviceToken;
    }

    public static String getAppIdAppKeyMD5(String appId, String appKey) {
        LogUtils.i("report", String.valueOf(appId));
        String[] value = new String[1];
        // Both ids are joined with a colon into a single string, so appId "a" with appKey "b"
        // hashes "a:b", and a null appId becomes "null:b".
        value[0] = appId + ":" + appKey;
        return MD5Encryption.getMD5Code(value);
    }
}
