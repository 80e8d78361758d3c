/*
 * Collects app usage analytics in static, process-wide state and hands it to background report
 * threads. startWithAppKey decrypts a status string to set feature flags, optionally verifies the
 * app signature, configures the client certificate and, the first time, starts AlterAnalyTime and
 * AnalyticsThread. View and event calls record entries in static lists and maps. Most tracking
 * calls first call AlterAnalyTime.fastAnalytics so the reporters poll quickly for a while, and
 * endEvent hands finished durations to AnalyticsThread.sEventMap. getError and
 * getStartAuthorizeMsgEx build semicolon-separated report strings, and clear stops both threads.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.SignatureUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class AnalyticsAgent {
    public static Context mContext;
    public static AnalyticsThread analyticsThread = null;

    public static WWidgetData s_rootWgt = null;
    public static String s_appKey;// 第三方开发标志
    public static String s_appId;
    private static AnalyticsAgent sAnalyticsAgent;

    private String m_appStartTime;
    private long m_currentAppTime;
    private long m_appBecomeActiveTime;

    /**
     * Per-app lists of click-event records built by setEvent, keyed by app id. Each list is locked
     * separately from the map.
     */
    public static HashMap<String, ArrayList<String>> sShowViewListMap = new HashMap<String, ArrayList<String>>();
    /**
     * Per-app duration events keyed by "eventId;key", filled by beginEvent and completed by
     * endEvent.
     */
    public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();
    /**
     * Start-view records have five fields and end-view records have three. Each is appended under
     * the list's own lock.
     */
    public static List<String[]> startViewList = new ArrayList<String[]>();
    public static List<String[]> endViewList = new ArrayList<String[]>();

    /**
     * Only the default for the error-report switch. A value stored by setErrorReport takes
     * precedence in getErrorReportStatus.
     */
    private static boolean isErrorReport = true;

    private EUExEMM mEMM;

    /**
     * Feature flags start from these defaults. checkAppStatus only ever sets a flag away from its
     * default and never resets one, so a change lasts for the rest of the process.
     */
    public static boolean startReport = true;
    public static boolean widgetStatus = true;
    public static boolean widgetPush = true;
    public static boolean widgetParam = true;
    public static boolean widgetUpdate = true;
    public static boolean widgetAnalytics = true;
    public static boolean mam = true;
    public static boolean checkRoot = false;
    public static boolean isCertificate = false;
    public static boolean isUpdateWidget = false;

    public static boolean mdmStatus = false;
    public static boolean mcmStatus = false;
    public static boolean isForceConnected = true;

    public static boolean isCheckAppSign = false;

    public int m_strategy;
    public int m_status = -1;

    private static final String TAG = "EMMAnalysis";
    public String certificatePsw = null;

    public static AnalyticsAgent getInstance() {
        if (sAnalyticsAgent == null) {
            sAnalyticsAgent = new AnalyticsAgent();
        }
        return sAnalyticsAgent;
    }

    /**
     * Keeps only the first instance passed in and ignores later ones, so finishWidget always calls
     * that first object.
     */
    public void setEUExEMMInstance(EUExEMM emm) {
        if (mEMM == null) {
            mEMM = emm;
        }
    }

    public EUExEMM getEUExEMMInstance() {
        return mEMM;
    }

    @SuppressWarnings("unchecked")
    public void finishWidget(String inResultInfo, String appId) {
        // 尝试使用引擎升级后的代码
        try {
            LogUtils.i("EMM", "finishWidget " + appId);
            // Looks up the three-argument form by reflection and passes false for the flag. Any
            // exception falls through to the two-argument form below, including one thrown by the
            // called method itself and wrapped by invoke.
            Method finishWidget = mEMM.getClass().getMethod("finishWidget", String.class, String.class, boolean.class);
            finishWidget.invoke(mEMM, inResultInfo, appId, false);
        }
        // 引擎升级前代码
        catch (Exception e) {
            e.printStackTrace();
            LogUtils.log("finishWidget Exception: " + e.getClass().getName() + " " + e.getMessage());
            try {
                Method finishWidget = mEMM.getClass().getMethod("finishWidget", String.class, String.class);
                finishWidget.invoke(mEMM, inResultInfo, appId);
            } catch (Exception e1) {
                e1.printStackTrace();
                LogUtils.log("finishWidget Exception: " + e.getClass().getName() + " " + e1.getMessage());
            }
        }

    }

    private boolean checkAppSign(Context context) {
        boolean isAppSignvalidity = false;
        // The expected identifier is a hex string resource, RC4-decrypted with the package name as
        // key and compared with the identifier computed at run time. A null resource or any
        // mismatch counts as invalid and queues the exit dialog.
        String appSign = EUExUtil.getString("app_sign");
        LogUtils.o("sign: " + appSign);
        if (null != appSign) {
            byte[] appSignBytes = HexConverter.HexStringToBinary(appSign);
            String appSignDecrypted = new String(RC4Encryption.os_decrypt(appSignBytes, appSignBytes.length, context.getPackageName()));
            LogUtils.o("de sign: " + appSignDecrypted);
            String curAppSign = SignatureUtils.getCurrentAppIdentifier(context);
            LogUtils.o("cur sign: " + curAppSign);
            if (null != curAppSign && null != appSignDecrypted && curAppSign.equals(appSignDecrypted)) {
                isAppSignvalidity = true;
            }
        }
        if (!isAppSignvalidity) {
            signatureError(context);
        }
        return isAppSignvalidity;
    }

    public void startWithAppKey(String inAppKey, WWidgetData wData, Context inActivity, boolean isStartReport, boolean isAutoReport) {
        LogUtils.i("EMM", "startWithAppKey isStartReport " + isStartReport);
        s_rootWgt = wData;
        s_appKey = inAppKey;
        s_rootWgt.m_appkey = s_appKey;
        s_appId = wData.m_appId;
        mContext = inActivity;
        // Flags are applied before the startReport check because checkAppStatus is what may turn
        // startReport off.
        checkAppStatus(inActivity, wData.m_appId);
        if (!startReport) {
            LogUtils.i("EMM", "EMM off");
            return;
        }

        // Signature checking is enabled only through the status string. On failure the exit dialog
        // is already queued and no thread is started.
        if (isCheckAppSign && !checkAppSign(inActivity)) {
            return;
        }

        if (!isStartReport) {
            LogUtils.logError("config.xml set widget AutoStartReport for false!");
        } else {
            if (isCertificate) {
                String cPath;
                LogUtils.i("EMMCertificate", "need certificate");
                if (isUpdateWidget) {
                    cPath = inActivity.getFilesDir().getPath() + "/"
                            + "widget/wgtRes/clientCertificate.p12";
                } else {
                    cPath = "file:///android_asset/widget/wgtRes/clientCertificate.p12";
                }
                AnalyticsHttpClient.setCertificate(isCertificate, EUtil.getCertificatePsw(inActivity, s_appId), cPath, inActivity);
            } else {
                AnalyticsHttpClient.setCertificate(isCertificate, null, null, null);
            }
            // Set only on the first start, so later restarts keep the original start time.
            if (m_appStartTime == null) {
                m_appStartTime = SystemTime.getNowTime();
            }
            // Threads are started only when no report thread exists, meaning the first time or the
            // first time after clear has reset the field. clear also finishes AlterAnalyTime,
            // whose interrupt drops its singleton, so getInstance returns a new, unstarted thread
            // here.
            if (analyticsThread == null) {
                AlterAnalyTime.getInstance().start();
                analyticsThread = new AnalyticsThread(inActivity, AnalyticsAgent.this, mam, s_rootWgt, isAutoReport);
                this.m_strategy = AnalyticsConstants.REPORT_STRATEGY_NEW;
                analyticsThread.start();
            } else {
                // Later calls reuse the running thread, pointing it at the new activity and
                // resetting strategyStartReport to false.
                analyticsThread.m_activity = inActivity;
                this.m_strategy = AnalyticsConstants.REPORT_STRATEGY_NEW;
                analyticsThread.strategyStartReport = false;
                analyticsThread.setIsAutoReport(isAutoReport);
            }
        }
    }

    private final void signatureError(final Context context) {
        // Posted to the main looper because an AlertDialog must be built and shown on the UI
        // thread, whichever thread detects the failure.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dia = new AlertDialog.Builder(context);
                dia.setTitle(EUExUtil.getString("plugin_uexemm_warning_title"));
                dia.setMessage(EUExUtil.getString("plugin_uexemm_app_sign_error_msg"));
                // The dialog cannot be dismissed, and its only button kills the process.
                dia.setCancelable(false);
                dia.setPositiveButton(EUExUtil.getString("plugin_uexemm_dialog_button_exit"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                dia.create();
                dia.show();
            }
        });
    }

    /**
     * 设置服务状态
     */
    private static void checkAppStatus(Context inActivity, String appId) {
        try {
            // The status resource is a hex string, RC4-decrypted with the app id as key and split
            // on commas into positional fields.
            String appstatus = ResoureFinder.getInstance().getString(inActivity, "appstatus");
            LogUtils.i("EMMAnalysis", "appstatusStr: " + appstatus);
            byte[] appstatusToByte = HexConverter.HexStringToBinary(appstatus);
            String appstatusDecrypt = new String(RC4Encryption.os_decrypt(appstatusToByte, appstatusToByte.length, appId));
            LogUtils.o("appstatusDecrypt: " + appstatusDecrypt);
            String[] appstatuss = appstatusDecrypt.split(",");
            if (appstatuss != null && appstatuss.length != 0) {
                // A "0" in field 0 turns off all reporting and leaves the other fields unread.
                // Otherwise fields 1 to 13 each set one flag, some disabling on "0" and others
                // enabling on "1". For example, with "0" in fields 1 and 5 and "1" nowhere from
                // field 6 on, only widgetStatus and widgetAnalytics change, both to false.
                if ("0".equals(appstatuss[0])) {
                    startReport = false;
                } else {
                    // If the list is shorter than expected, indexing past its end throws and the
                    // catch below absorbs it. Flags set before that point keep their new values,
                    // and the rest keep their defaults.
                    if ("0".equals(appstatuss[1])) {
                        widgetStatus = false;
                    }

                    if ("0".equals(appstatuss[2])) {
                        widgetUpdate = false;
                    }

                    if ("0".equals(appstatuss[3])) {
                        widgetParam = false;
                    }

                    if ("0".equals(appstatuss[4])) {
                        widgetPush = false;
                    }

                    if ("0".equals(appstatuss[5])) {
                        widgetAnalytics = false;
                    }

                    if ("1".equals(appstatuss[6])) {
                        mam = true;
                    }

                    if ("1".equals(appstatuss[7])) {
                        checkRoot = true;
                    }

                    if ("1".equals(appstatuss[8])) {
                        LogUtils.i("EMMCertificate", "isCertificate: true");
                        isCertificate = true;
                    }

                    if ("1".equals(appstatuss[9])) {
                        isUpdateWidget = true;
                    }

                    if ("1".equals(appstatuss[10])) {
                        mdmStatus = true;
                    }

                    if ("1".equals(appstatuss[11])) {
                        mcmStatus = true;
                    }

                    if ("0".equals(appstatuss[12])) {
                        LogUtils.i("EMMForce", "isForceConnected: false");
                        isForceConnected = false;
                    }

                    if ("1".equals(appstatuss[13])) {
                        isCheckAppSign = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in decoding or parsing is only logged, and the flags stay as they were
            // at that point.
            Log.w("EMMStatus", e.getMessage(), e);
        }
    }

    public void clear() {
        if (analyticsThread != null) {
            try {
                // The report thread is asked to finish before it is interrupted. Dropping mContext
                // makes setAppBecomeBackground skip its preference write and makes
                // getErrorReportStatus return false.
                analyticsThread.finish();
                analyticsThread.interrupt();
                analyticsThread = null;
                mContext = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even when no report thread exists, stopping the interval thread and clearing its
        // singleton.
        AlterAnalyTime.finish();
    }

    public void initAppOnlineTime() {
        if (startReport) {
            AlterAnalyTime.getInstance().fastAnalytics();
            // Records the start of the active period only if none is set yet, so it keeps a time
            // already set by setAppBecomeActive.
            if (m_appBecomeActiveTime == 0) {
                m_appBecomeActiveTime = System.currentTimeMillis();
            }
            Log.d(TAG, "initAppOnlineTime==" + m_appBecomeActiveTime);
        }

    }

    public void setAppBecomeActive() {
        if (startReport) {

            AlterAnalyTime.getInstance().fastAnalytics();
            m_appBecomeActiveTime = System.currentTimeMillis();
            Log.i(TAG, "setAppBecomeActive==" + m_appBecomeActiveTime);
        }

    }

    public void setAppBecomeBackground() {
        if (startReport) {
            AlterAnalyTime.getInstance().fastAnalytics();
            // Adds the whole seconds of the period that just ended and drops the remainder. Active
            // at 1,000,000 ms and backgrounded at 1,065,400 ms adds 65.
            m_currentAppTime = m_currentAppTime + (System.currentTimeMillis() - m_appBecomeActiveTime) / 1000;
            if (mContext != null) {
                // The running total is stored under app/appTotalTime, where getStartAuthorizeMsgEx
                // reads it back.
                AppCanSPreferences.putLong(mContext, "app", "appTotalTime", m_currentAppTime);
                Log.i(TAG, "setAppBecomeBackground m_currentAppTime  ==" + m_currentAppTime);
            }
        }

    }

    public void setStartView(String opener, String name, int startType, int windowType) {
        if (startReport) {
            AlterAnalyTime.getInstance().fastAnalytics();
            String[] view = new String[5];
            // An empty opener becomes FIRST_OPENER, and an empty name falls back to the opener. A
            // view opened with both empty is therefore recorded as opened by, and named,
            // "application".
            view[0] = TextUtils.isEmpty(opener) ? AnalyticsConstants.FIRST_OPENER : opener;
            view[1] = TextUtils.isEmpty(name) ? view[0] : name;
            view[2] = SystemTime.getNowTime();
            view[3] = String.valueOf(startType);
            view[4] = String.valueOf(windowType);
            LogUtils.d(TAG, "setStartView == " + opener + "==" + name);
            synchronized (startViewList) {
                startViewList.add(view);
            }
        }

    }

    public void setEndView(String name, int endType) {
        if (startReport) {
            // An empty name is rejected before fastAnalytics, so it neither records anything nor
            // speeds up reporting.
            if (TextUtils.isEmpty(name)) {
                return;
            }
            AlterAnalyTime.getInstance().fastAnalytics();
            String[] view = new String[3];
            view[0] = name;
            view[1] = String.valueOf(endType);
            view[2] = SystemTime.getNowTime();
            LogUtils.d(TAG, "setEndView == " + name);
            synchronized (endViewList) {
                endViewList.add(view);
            }
        }
    }

    public static void setEvent(String appId, String inEventID, Map inAttriDict) {
        if (startReport) {
            AlterAnalyTime.getInstance().fastAnalytics();
            // The per-app list is created under the map's lock, so two threads adding the first
            // event for an app share one list.
            ArrayList<String> m_showViewList;
            synchronized (sShowViewListMap) {
                m_showViewList = sShowViewListMap.get(appId);
                if (m_showViewList == null) {
                    m_showViewList = new ArrayList<String>();
                    sShowViewListMap.put(appId, m_showViewList);
                }
            }
            synchronized (m_showViewList) {
                // The record is flag 2, event id, time and the bracketed attributes, joined by
                // semicolons.
                m_showViewList.add(AnalyticsConstants.eventClickFlag + ";" + inEventID + ";" + SystemTime.getNowTime() + ";"
                        + "[" + AnalyticsUtility.getMapToString(inAttriDict) + "]");
            }
        }

    }

    public static void beginEvent(String appId, String inEventID, String inKey, Map inAttriDict) {
        if (startReport) {
            HashMap<String, Event> m_eventMap = sEventMap.get(appId);
            if (m_eventMap == null) {
                m_eventMap = new HashMap<String, Event>();
                sEventMap.put(appId, m_eventMap);
            }
            // Events are keyed by id and key together, so one id with different keys is timed
            // separately. A repeated begin reuses the entry, restarts its clock, counts one more
            // occurrence and replaces its attributes. Unlike the other tracking calls, this method
            // does not call fastAnalytics.
            Event event = m_eventMap.get(inEventID + ";" + inKey);
            if (event == null) {
                event = new Event();
                m_eventMap.put(inEventID + ";" + inKey, event);
            }

            event.m_type = AnalyticsConstants.eventDurationFlag;
            event.m_beginTime_int = System.currentTimeMillis();
            event.m_clickNum = event.m_clickNum + 1;
            event.m_dict = AnalyticsUtility.getMapToString(inAttriDict);

        }

    }

    public static void endEvent(String appId, String inEventID, String inKey) {
        if (startReport) {
            AlterAnalyTime.getInstance().fastAnalytics();
            HashMap<String, Event> m_eventMap = sEventMap.get(appId);
            if (m_eventMap != null) {
                Event event = m_eventMap.get(inEventID + ";" + inKey);
                if (event != null) {
                    synchronized (m_eventMap) {
                        // Duration is in whole seconds since the latest begin: begin at 10,000 ms
                        // and end at 12,999 ms gives 2. The entry stays in the map, so a second
                        // end without a new begin overwrites the total with a longer time.
                        event.m_totalTime = (System.currentTimeMillis() - event.m_beginTime_int) / 1000;
                        m_eventMap.put(inEventID + ";" + inKey, event);
                        // Hands the whole per-app map to AnalyticsThread.sEventMap under the app
                        // id. An end with no matching begin changes nothing.
                        AnalyticsThread.sEventMap.put(appId, m_eventMap);
                    }
                }
            }
        }

    }

    public static void setErrorReport(boolean isTrue) {
        if (startReport) {
            isErrorReport = isTrue;
            // Stored as a preference so getErrorReportStatus returns it on later launches. The
            // call is ignored while reporting is off.
            AppCanSPreferences.putBoolean(mContext, "app", "errorReport", isTrue);
        }
    }

    public String getError() {
        if (!getErrorReportStatus()) {
            return null;
        }
        String errorReport = "";
        try {
            String packageName = mContext.getPackageName();
            String errorContent = "";
            boolean hasPackageLine = false;
            boolean hasExceptionLine = false;
            ArrayList<String> command = new ArrayList<String>();
            Process p;
            // Dumps the current log once (-d) with timestamps, limited to AndroidRuntime errors,
            // and reads the output line by line.
            command.add("logcat");
            command.add("-d");
            command.add("-v");
            command.add("time");
            command.add("-s");
            command.add("AndroidRuntime:E");
            command.add("-p");
            command.add(packageName);
            p = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));

            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            String errorTime = null;
            String line = reader.readLine();
            Time time = new Time();
            time.setToNow();
            while (line != null) {
                // Skips lines that contain the "------- beginning" marker after their first
                // character and keeps all other lines.
                if (line.indexOf("------- beginning") <= 0) {
                    // In the time format, a line starts with month-day and time, followed by
                    // level, tag and pid in parentheses. The text before the first '.' on the
                    // first such line, prefixed with the current year, becomes the error time, and
                    // only the text after "): " is kept.
                    if (line.indexOf("):") > 0) {
                        int index = line.indexOf(")");
                        if (errorTime == null) {
                            errorTime = time.year + "-" + line.substring(0, line.substring(0, index).indexOf("."));
                        }
                        line = line.substring(index + 2);
                    }
                    // Lines mentioning "thread attach failed" are left out of the content but
                    // still count toward the exception and package checks.
                    if (line.indexOf("thread attach failed") < 0) {
                        errorContent += line + '\n';
                    }
                    if (!hasExceptionLine && line.toLowerCase().indexOf("exception") >= 0) {
                        hasExceptionLine = true;
                    }
                    if (!hasPackageLine && line.indexOf(packageName) >= 0) {
                        hasPackageLine = true;
                    }
                }
                line = reader.readLine();
            }

            // A report is built only when the dump mentions an exception and this package.
            // Otherwise the empty string is returned; null is returned only when reporting is
            // disabled.
            if (errorContent.length() > 0 && hasExceptionLine && hasPackageLine) {
                PackageManager pm = mContext.getPackageManager();
                PackageInfo pinfo;
                try {
                    pinfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                    // Fields are flag 5, error time, app version name, device model, Android
                    // release and the crash text in braces.
                    errorReport = AnalyticsConstants.errorReportFlag + ";" + errorTime + ";" + pinfo.versionName + ";" + Build.MODEL + ";" + "Android "
                            + Build.VERSION.RELEASE + ";" + "{" + errorContent + "}";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Clears the log after every read, whether or not a report was built, so the same
            // crash lines are not read again.
            Runtime.getRuntime().exec("logcat -c");
        } catch (Exception e) {
        }
        return errorReport;
    }

    public boolean getErrorReportStatus() {
        // Without a context, which startWithAppKey sets and clear removes, error reporting counts
        // as off.
        if (mContext == null) {
            return false;
        }
        return AppCanSPreferences.getBoolean(mContext, "app", "errorReport", isErrorReport);
    }

    @SuppressWarnings("deprecation")
    public static String getStartAuthorizeMsgEx(Context ctx, WWidgetData data) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        StringBuilder reportData = new StringBuilder();
        // Builds a fixed-order record of 20 semicolon-separated fields starting with flag 4. The
        // stored online time and the app identifier are read through the static mContext rather
        // than ctx, so they depend on the context saved by startWithAppKey.
        reportData.append(AnalyticsConstants.appBaseMsgFlag).append(";").append(data.m_appId).append(";").append(data.m_widgetName).append(";").append(data.m_ver).append(";")
                .append(data.m_channelCode).append(";").append(Build.MODEL).append(";").append("Android ").append(Build.VERSION.RELEASE).append(";")
                .append(telephonyManager.getDeviceId()).append(";").append(DeviceInfo.getDeviceResolution(ctx)).append(";")
                .append(DeviceInfo.getMobileOperatorName(ctx)).append(";").append(NetworkUtils.getNetName(ctx)).append(";").append(SystemTime.getNowTime())
                .append(";").append(EMMTokenUtils.getAppIdAppKeyMD5(data.m_appId, data.m_appkey)).append(";")
                .append(AppCanSPreferences.getLong(mContext, "app", "appTotalTime", 0L)).append(";")
                .append(DeviceInfo.getMacAddress(ctx)).append(";").append(DeviceInfo.getSerialNumber()).append(";")
                .append(EMMTokenUtils.getDeviceToken(ctx, "app")).append(";").append(EMMUtils.getManufacturerName()).append(";")
                .append(AnalyticsUtility.getReportAddress(ctx, data.m_appId)).append(";").append(SignatureUtils.getCurrentAppIdentifier(mContext));
        return reportData.toString();
    }

}
