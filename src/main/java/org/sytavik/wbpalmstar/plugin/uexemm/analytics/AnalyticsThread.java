/*
 * Runs as a background thread that first verifies the widget through a start report to the server
 * and then, on the strategy the reply selects, uploads collected analytics data.
 * analyticsAgent.m_strategy drives the loop in run: each pass takes one branch and most branches
 * then wait INTERVAL_TIME on this object's monitor. Pending data lives in the "reportData"
 * preference; getReportData reads and clears it, and saveReportData appends it back whenever a
 * send does not come back with status "success". The start reply can also disable plugins and
 * windows, switch push, erase app data or start a widget update, during which the thread waits on
 * itself until the download task, a dialog button or endWaitingForUpdate notifies it. A
 * main-looper Handler carries message 0 (restart verification) and 4 (dismiss progress) from UI
 * callbacks, and showMAMFail() blocks this thread until a retry clears isMAMRun.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.push.PushService;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.DownloadDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AppCanSPreferences;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * One instance serves one WWidgetData; the thread ends when mIsRun is false at a loop check or an
 * exception escapes the loop.
 */
public class AnalyticsThread extends Thread{
	
	public static final String TAG = "EMMAnalyticsThread";
	
	/**
	 * Passed to LogUtils.logDebug, so it gates the log of the combined pending data in
	 * saveReportData.
	 */
	private static final boolean DEBUG = true;
	public static final int uncommitted_audit = 0;
	public static final int committed_audit = 1;
	public static final int bind = 2;
	public static final int notNet = 3;
	
	/**
	 * Attempts allowed for a start report that gets an empty reply: failures one and two post
	 * message 0 to try again, the third sends the fail callback.
	 */
	private static final int RETRY_TIMES = 3;
	/**
	 * Cast to Activity in run and updateWidget, so it must be an Activity; finish sets it to null.
	 */
	public Context m_activity = null;
	/**
	 * Loop flag read by this thread and also set by the main-thread handler on message 0.
	 */
	private boolean mIsRun;
	/**
	 * The three upload URLs are built once in the constructor; a soft token is appended on each
	 * request.
	 */
	private String url_start = null;
	private String url_error = null;
	private String url_report = null;
	public static HashMap<String, HashMap<String, Event>> sEventMap = new HashMap<String, HashMap<String, Event>>();
    /**
     * Makes REPORT_STRATEGY_START upload the stored data only on its first pass; later passes only
     * store.
     */
    public boolean strategyStartReport = false;
    private AnalyticsAgent analyticsAgent = null;
    /**
     * Volatile because showMAMFail() polls it on this thread while the handler clears it on the
     * main thread.
     */
    private volatile boolean isMAMRun = false;
    /**
     * Set before an update starts and cleared by endWaitingForUpdate; run checks it under this
     * object's lock before waiting.
     */
    private boolean isWaitingForUpdate = false;
	/**
	 * Set true by message 0 and false by message 4.
	 */
	public static boolean dialogStatus = true;
	public static boolean dialogShow = false;
	private Dialog progressDialog;
	/**
	 * Pause in milliseconds between loop passes (5000); not final, so it can be changed while the
	 * thread runs.
	 */
	public static int INTERVAL_TIME = 5*1000;
	/**
	 * Counts empty start replies; the retry button in showMAMFail() resets it to 0.
	 */
	private int curRetryTimes = 0;
	/**
	 * The running patch download; it is cancelled before a new one is made and in finish.
	 */
	private UpdateWidgetAsyncTask netAsyncTask = null;//download new updates
	/**
	 * Only assigned on the confirm path of updateWidget; UpdateWidgetAsyncTask touches it only
	 * when needConfirm is true.
	 */
	private DownloadDialog downloadDialog = null;
	private WWidgetData mCurWData;
	/**
	 * Decides whether the verification pass ends with the start callback; cleared on an empty
	 * reply, where the fail callback is sent only after the last retry.
	 */
	private boolean isCbWidgetStart= true;
	/**
	 * Picks the callback code of the verification pass: CALLBACK_WIDGET_START when true,
	 * CALLBACK_START_REPORT when false.
	 */
	private boolean isAutoReport;
	
	/**
	 * All three endpoints share the host resource "widget_startup_report_host" and differ only in
	 * path.
	 */
	public AnalyticsThread(Context inActivity, AnalyticsAgent inAnalyticsAgent, boolean isMam, WWidgetData wData, boolean isAutoReport) {
		m_activity = inActivity;
		analyticsAgent = inAnalyticsAgent;
		this.isAutoReport = isAutoReport;
		url_start = ResoureFinder.getInstance().getString(inActivity, "widget_startup_report_host")+"/widgetStartup/postData/";
		url_error = ResoureFinder.getInstance().getString(inActivity, "widget_startup_report_host")+"/anError/byFile/";
		url_report = ResoureFinder.getInstance().getString(inActivity, "widget_startup_report_host")+"/anEvent/byFile/";
		mCurWData = wData;
		this.setName("AppCan-Analytics");
	}
	
	public void setIsAutoReport(boolean isAutoReport){
		this.isAutoReport = isAutoReport;
	}
	
	@Override
	public void run() {
		// Background priority keeps reporting and network work from competing with the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		((Activity)m_activity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread; run goes on without waiting for it.
                IPLocation.getIPLocation(m_activity, mCurWData.m_appId);
            }
        });
		// Only the non-verification strategies fall back to storing data when offline; the
		// verification pass still runs so it can show the forced-connection failure.
		if (AnalyticsConstants.REPORT_STRATEGY_NEW != analyticsAgent.m_strategy) {
			if (!NetworkUtils.isNetworkAvailable(m_activity)) {
				analyticsAgent.m_strategy = AnalyticsConstants.REPORT_STRATEGY_DEFAULT;
			}
		}
		mIsRun = true;
		try {
			while (mIsRun) {
				String res = null;
				/* report code */
				String data = null;
				String time = getReportTime();
				// The strategy is read fresh on each pass, so a change made by the handler or by
				// the verification reply applies on the next pass.
				switch (analyticsAgent.m_strategy) {
				case AnalyticsConstants.REPORT_STRATEGY_DEFAULT://no network, keep the collected data for later
					// Appends freshly collected data to the pending store without any network
					// call; this branch has no wait.
					saveReportData(AnalyticsUtility.collectReportData(mCurWData));
					break;
				case AnalyticsConstants.REPORT_STRATEGY_NEW://start verification
					LogUtils.i("EMM","starting verify report: "+analyticsAgent.m_strategy);
					isCbWidgetStart = true;
					JSONObject json = new JSONObject();
					json.put("status", "fail");
					int what = EMMConsts.CALLBACK_START_REPORT;
					if (isAutoReport){ // This is automatic
						what = EMMConsts.CALLBACK_WIDGET_START;
					}
					String baseMsg = AnalyticsAgent.getStartAuthorizeMsgEx(m_activity,mCurWData);
					// Reset before sending, so verification runs once; only a good reply or
					// message 0 sets another strategy.
					analyticsAgent.m_strategy = AnalyticsConstants.REPORT_STRATEGY_DEFAULT;
					// With a forced connection and no network the failure dialog is shown and the
					// loop ends without a request.
					if (AnalyticsAgent.isForceConnected) {
						if (!NetworkUtils.isNetworkAvailable(m_activity)) {
							showMAMFail(m_activity);
							mIsRun = false;
							break;
						}
					}
					String url = url_start+EMMTokenUtils.getSoftToken(m_activity, AnalyticsAgent.s_appKey, "app");
					res =EMMHttpClient.sendPostData(baseMsg, url, m_activity, mCurWData).getResult();
					// Checked after the reply: on a rooted device the prompt stays for 5 seconds
					// before the process is killed.
					if (AnalyticsAgent.checkRoot && EUtil.deviceBeRoot()) {
						showDialog(EUExUtil.getString("plugin_uexemm_not_root_prompt"));
						Thread.sleep(5*1000);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
					if (!TextUtils.isEmpty(res)) {
						try {
							// The raw reply is stored before parsing, so it is kept even when
							// parsing fails.
							AnalyticsUtility.saveWidgetReportResult(m_activity, mCurWData, res);
							EMMWidgetStatus emmStatus = EMMDataParser.parseStartReportJsonResult(res);
							// A null parse result means an unreadable reply; the loop ends and
							// only a forced connection shows a dialog.
							if (emmStatus == null) {
								if (AnalyticsAgent.isForceConnected) {
									showDialog(EUExUtil.getString("plugin_uexemm_network_error"));
								} else {
									LogUtils.o("Verify Cancelled ===Error Network DataFormat");
								}
								mIsRun = false;
								break;
							}
							AnalyticsUtility.saveWidgetStatus(m_activity, emmStatus, baseMsg, url, mCurWData);
							// An "error" status shows a blocking dialog and leaves the switch,
							// skipping the callback and the wait; the strategy stays at DEFAULT.
							if ("error".equals(emmStatus.status)) {
								if (!TextUtils.isEmpty(emmStatus.info) && !emmStatus.info.equalsIgnoreCase("error")) {
									if (AnalyticsAgent.isForceConnected) {
										showDialog(EUExUtil.getString("plugin_uexemm_mamforbidden_msg"));
									} else {
										Log.w("EMM MainWidgetReport", "Verify Cancelled ===Error Network");
									}
								} else {
									showDialog(ResoureFinder.getInstance().getString(m_activity, "exit_message_appid"));
								}
								break;
							}
							//When update=true and there are resources online, that we have a new version
							if (AnalyticsAgent.widgetUpdate && !TextUtils.isEmpty(emmStatus.newAppUrl)) {
								// An update is needed unless both flags are "false"; e.g.
								// forceUpdate "false" with needConfirm "true" still enters, and a
								// missing flag counts as not "false".
								if (!("false".equals(emmStatus.forceUpdate) && "false".equals(emmStatus.needConfirm))) {//there needs to be an update
									isWaitingForUpdate = true;
									// "patch" packages go through updateWidget and
									// UpdateWidgetAsyncTask; any other type only offers the new
									// app through a dialog.
									if ("patch".equals(emmStatus.pkgType)) {
										if (AnalyticsAgent.isUpdateWidget) {
											try {
												// The result is only logged; updateWidget runs
												// either way.
												if(!checkWidgetUpdateFiles()){
													LogUtils.o("checkWidgetUpdateFiles: Maybe this engineVersion doesn't support patchUpdate.");
												}
											} catch (Exception e) {
												LogUtils.log("checkWidgetUpdateFiles Exception: "+e.getMessage());
												e.printStackTrace();
											}
											updateWidget(emmStatus, this);
										} else {
											LogUtils.o("emm patch updata, but isUpdateWidget is false!");
										}
									} else {
										showNewAppUrl(emmStatus.updateHints, emmStatus, this);
									}
									// Waits with no timeout until the download task, a dialog
									// button or endWaitingForUpdate calls notify; message 4 first
									// removes the progress dialog so the update UI can show.
									synchronized (this) {
										if (isWaitingForUpdate) {
											LogUtils.log("waitingForWidgetUpdateFiles");
											handler.sendEmptyMessage(4);
											wait();
										}
									}
								}
							}
								
							// A closed widget shows closeHints, or a default text when closeHints
							// is empty or "error", then leaves the switch without the ok callback.
							if (AnalyticsAgent.widgetStatus) {//widget suspended on the server
								if (AnalyticsConstants.APP_STATUS_CLOSE.equals(emmStatus.widgetStatus)) {
									if (!TextUtils.isEmpty(emmStatus.closeHints) && !emmStatus.closeHints.equalsIgnoreCase("error")) {
										showDialog(emmStatus.closeHints);
									} else {
										showDialog(ResoureFinder.getInstance().getString(m_activity, "plugin_uexemm_suspend_server"));
									}
									break;
								}
							}
								
							Log.i("EMMAnalyticsThread", "widgetstartreport finish");
							/*Put a callback, success*/
							json.put("status", "ok");
							
							SharedPreferences sp_data = m_activity.getSharedPreferences("saveData", Context.MODE_PRIVATE);
							//---start push, update maybe need update push info
							if (!AnalyticsAgent.widgetPush) {
								emmStatus.pushMes = "0";
							}
							sp_data.edit().putString("pushMes", emmStatus.pushMes).commit();
							// Falls back to the server value when no local choice was ever stored.
							String localPushMes = sp_data.getString("localPushMes",emmStatus.pushMes);
							int pushMes = 0;
							// Push is on only when both are "1": server "1" with local "0" gives
							// type 0, server "1" with no local value gives 1.
							if ("1".equals(emmStatus.pushMes) && "1".equals(localPushMes)) {
								pushMes = 1;
							}
							// The service is started in both cases; the extra "type" tells it 1 or
							// 0.
							Intent myIntent = new Intent(m_activity, PushService.class);  
							myIntent.putExtra("type", pushMes);
							m_activity.startService(myIntent);  
							// With widgetParam off an empty string is stored, replacing any
							// earlier value.
							if (!AnalyticsAgent.widgetParam) {
								emmStatus.appParam = "";
							}
							sp_data.edit().putString("appParam", emmStatus.appParam).commit();
							
							// widgetPlugins is a JSON array of objects with a "name"; a parse
							// error is printed and the raw string is still stored.
							if (!TextUtils.isEmpty(emmStatus.widgetPlugins)) {
								try {
									JSONArray jsonArray = new JSONArray(emmStatus.widgetPlugins);
									// Uses the list field when WWidgetData has it, else replaces
									// the plain array with a new one.
									if (EMMUtils.hasMemberInWWidgetData("disablePluginsList")) {
										for (int i = 0; i < jsonArray.length(); i++) {
											AnalyticsAgent.s_rootWgt.disablePluginsList.add(jsonArray.getJSONObject(i).getString("name"));
										}
									} else {
										AnalyticsAgent.s_rootWgt.disablePlugins = new String[jsonArray.length()];
										for (int i = 0; i < jsonArray.length(); i++) {
											AnalyticsAgent.s_rootWgt.disablePlugins[i] = jsonArray.getJSONObject(i).getString("name");
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								sp_data.edit().putString("disablePlugins",emmStatus.widgetPlugins).commit();
							}
							
							if (!TextUtils.isEmpty(emmStatus.widgetWnds)) {
								try {
									// Entries with a colon go to the son windows with all colons
									// removed: "main,pop:list" gives root "main" and son
									// "poplist".
									String[] wnds = emmStatus.widgetWnds.split(",");
									if (EMMUtils.hasMemberInWWidgetData("disableRootWindowsList")) {
										for (String wnd : wnds) {
											if (wnd.contains(":")) {
												AnalyticsAgent.s_rootWgt.disableSonWindowsList.add(wnd.replaceAll(":", ""));
											} else {
												AnalyticsAgent.s_rootWgt.disableRootWindowsList.add(wnd);
											}
										}
									} else {
										StringBuilder disableRootWindowsString = new StringBuilder();
										StringBuilder disableSonWindowsString = new StringBuilder();
										for (String wnd : wnds) {
											if (wnd.contains(":")) {
												disableSonWindowsString.append(wnd.replaceAll(":", "")).append(",");
											} else {
												disableRootWindowsString.append(wnd).append(",");
											}
										}
										// String.split drops the trailing empty item left by the
										// last comma, and the length checks leave an array
										// untouched when it gets no entries.
										if (disableRootWindowsString.length() > 0) {
											AnalyticsAgent.s_rootWgt.disableRootWindows = disableRootWindowsString.toString().split(",");
										}
										if (disableSonWindowsString.length() > 0) {
											AnalyticsAgent.s_rootWgt.disableSonWindows = disableSonWindowsString.toString().split(",");
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								sp_data.edit().putString("disableWindows",emmStatus.widgetWnds).commit();
							}
							// Erasing runs only for the exact string "true".
							if ("true".equals(emmStatus.eraseData)) {
								eraseCurAppData();
							}
							// An empty report method becomes "0" so Integer.valueOf below gets a
							// number.
							if (TextUtils.isEmpty(emmStatus.reportMethod)) {
								emmStatus.reportMethod = "0";
							}
							LogUtils.i("EMM", "status == "+emmStatus.status);
							analyticsAgent.m_status = 0;
							// With analytics on, the server's method becomes the next strategy;
							// with it off the loop ends after this pass.
							if (AnalyticsAgent.widgetAnalytics) {
								analyticsAgent.m_strategy = Integer.valueOf(emmStatus.reportMethod);
								mIsRun = true;
							} else {
								mIsRun = false;
							}
						} catch (Exception e) {
							// Any exception in handling the reply, including NumberFormatException
							// from an unparsable reportMethod, ends the loop.
							e.printStackTrace();
							LogUtils.log(e.getMessage());
							mIsRun = false;
							if (AnalyticsAgent.isForceConnected) {
								showMAMFail();	
							} else {
								LogUtils.oe("Verify Cancelled ===Error Network: ", e);
							}
						}
					} else {
						isCbWidgetStart = false;
						// The loop flag drops here, but message 0 posted below sets it back on the
						// main thread during the wait at the end of this case, so the loop goes on
						// with a new verification.
						mIsRun = false;
						LogUtils.i("EMM", "startReport res == "+res);
						handler.sendEmptyMessage(4);
						LogUtils.i(TAG, "retry times == "+ curRetryTimes);
						curRetryTimes++;
						if (curRetryTimes < RETRY_TIMES) {
							handler.sendEmptyMessage(0);
						} else {
							// Third empty reply: curRetryTimes went 1, 2, 3 and 3 is not below
							// RETRY_TIMES, so the fail callback is sent.
							analyticsAgent.getEUExEMMInstance().cbHandler.send2Callback(json.toString(), what);
							if (AnalyticsAgent.isForceConnected) {
								showMAMFail();	
							} else {
								LogUtils.w(TAG, "Verify Cancelled ===Error Network");
							}
						}
					}
					handler.sendEmptyMessage(4);
					//When there have been abnormal, detect the error and send it back
					String stringError = analyticsAgent.getError();
					if (!TextUtils.isEmpty(stringError)) {
						res = AnalyticsHttpClient.sendPostData(stringError, url_error + EMMTokenUtils.getSoftToken(m_activity, mCurWData.m_appkey, "app"), m_activity);
						LogUtils.i("EMM", "error res == "+res);
					}
					// Callbacks made before EMM is initialised are queued in EUExEMM.initCbList
					// instead of sent at once.
					if (isCbWidgetStart) {
						if (!EUExEMM.isEMMInit) {
							EUExEMM.initCbList.add(analyticsAgent.getEUExEMMInstance().cbHandler.new CbHandlerInfo(json.toString(), what));
						} else {
							analyticsAgent.getEUExEMMInstance().cbHandler.send2Callback(json.toString(), what);
						}
					}
					// This wait also gives the handler time to set mIsRun back before the loop
					// condition is checked.
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case AnalyticsConstants.REPORT_STRATEGY_START://report the pending data once at start
					// The first pass sends what was stored earlier, or waits when nothing is
					// pending.
					if (!strategyStartReport) {
						LogUtils.i("AnalyticsThread", "REPORT_STRATEGY_START");
						data = getReportData();
						if (TextUtils.isEmpty(data)) {
							try {
								synchronized (this) {
									wait(INTERVAL_TIME);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// saveReportData appends the data back unless the reply's status is
							// "success".
							res = AnalyticsHttpClient.sendPostData(data, url_report+EMMTokenUtils.getSoftToken(m_activity, AnalyticsAgent.s_appKey, "app"), m_activity);
							saveReportData(data, res);
							LogUtils.d("debug", "REPORT_STRATEGY_START res == "+res);
						}
						strategyStartReport = true;
					} else {
						// Later passes only collect and store, so under this strategy data is
						// uploaded once per thread run.
						saveReportData(AnalyticsUtility.collectReportData(mCurWData), null);
					}
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case AnalyticsConstants.REPORT_STRATEGY_REALTIME:
					Log.i("AnalyticsThread", "REPORT_STRATEGY_REALTIME");
					// Current data and stored data are joined and sent on every pass, one
					// INTERVAL_TIME apart.
					data = AnalyticsUtility.collectReportData(mCurWData) + getReportData();
					if (data != null && data.length() != 0) {
						res = AnalyticsHttpClient.sendPostData(data, url_report+EMMTokenUtils.getSoftToken(m_activity, AnalyticsAgent.s_appKey, "app"), m_activity);
						saveReportData(data, res);
						LogUtils.d("debug", "REPORT_STRATEGY_REALTIME res == "+res);
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case AnalyticsConstants.REPORT_STRATEGY_DAILY:
					Log.i("AnalyticsThread", "REPORT_STRATEGY_DAILY");
					data = AnalyticsUtility.collectReportData(mCurWData) + getReportData();
					if (data != null && data.length() != 0) {
						// With no stored report time the data is sent at once; the time is stored
						// only on "success", and the break skips the wait.
						if (time == null) {
							res = AnalyticsHttpClient.sendPostData(data, url_report+EMMTokenUtils.getSoftToken(m_activity, AnalyticsAgent.s_appKey, "app"), m_activity);
							String statue = saveReportData(data, res);
							if ("success".equals(statue)) {//remember when the report was sent
								setReportTime();
							}
							break;
						} else {
							String newTime = SystemTime.getNowTime();
							Date oldDate = new Date(time);
							Date newDate = new Date(newTime);
							// 86400000 ms is 24 hours: with a last report 25 hours ago the data is
							// sent, with one 3 hours ago it is only stored.
							long timeMillis = newDate.getTime() - oldDate.getTime();
							if(timeMillis > 86400000L){//more than one day since the last report
								res = AnalyticsHttpClient.sendPostData(data, url_report+EMMTokenUtils.getSoftToken(m_activity, AnalyticsAgent.s_appKey, "app"), m_activity);
								String statue = saveReportData(data, res);
	                            if ("success".equals(statue)) {//remember when the report was sent
                                    setReportTime();
                                }
							} else {
								// getReportData cleared the store above, so the joined data is
								// appended back.
								saveReportData(data);
							}
						}
						LogUtils.d("debug", "REPORT_STRATEGY_DAILY res == "+res);
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case AnalyticsConstants.REPORT_STRATEGY_WIFI:
					Log.i("AnalyticsThread", "REPORT_STRATEGY_WIFI");
					String netName = EMMUtils.getNetName(m_activity);
					// Data is sent only when EMMUtils.getNetName returns "WIFI"; on any other
					// network it is only collected and stored.
					if ("WIFI".equals(netName)) {//when wifi
						data = AnalyticsUtility.collectReportData(mCurWData) + getReportData();
						if (!TextUtils.isEmpty(data)) {
							res = AnalyticsHttpClient.sendPostData(data, url_report+EMMTokenUtils.getSoftToken(m_activity, AnalyticsAgent.s_appKey, "app"), m_activity);
							saveReportData(data, res);
							LogUtils.d("debug", "REPORT_STRATEGY_WIFI res == "+res);
						} else {
							try {
								synchronized (this) {
									wait(INTERVAL_TIME);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {//no wifi
						// Stores only the fresh data; earlier pending data stays untouched in the
						// store.
						saveReportData(AnalyticsUtility.collectReportData(mCurWData), null);
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					// Unknown strategy values just wait, so a later change to m_strategy is picked
					// up on the next pass.
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		} catch (Exception e) {
			// Any exception escaping a branch ends the thread; it is not restarted here.
			e.printStackTrace();
			LogUtils.oe("reportThreadException", e);
		}
	};

	/**
	 * Stops the loop at its next check, which can be up to INTERVAL_TIME later, since the wait is
	 * not interrupted.
	 */
	public void finish() {
		mIsRun = false;
		// Runs before m_activity is nulled, because saving data needs the context.
		saveReportData(AnalyticsUtility.collectReportData(mCurWData), null);
		m_activity = null;
		if (netAsyncTask != null) {
			netAsyncTask.cancel(true);
			netAsyncTask = null;
		}
		AnalyticsHttpClient.close();
	}
	
	//0: restart the verification, 4: dismiss the progress dialog
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread. Message 0 sets the strategy back to verification and mIsRun
			// to true, reviving the loop during its wait, and clears isMAMRun to release
			// showMAMFail(); cases 1, 2, 3 and 5 only log.
			switch (msg.what) {
			case 0:
				analyticsAgent.m_strategy = AnalyticsConstants.REPORT_STRATEGY_NEW;
				dialogStatus = true;
				mIsRun = true;
				isMAMRun = false;
				LogUtils.i("EMM", "case0");
				break;
			case 1:
				LogUtils.i("EMM", "case1");
				break;
			case 2:
				
				LogUtils.i("EMM", "case2");
				break;
			case 3:
				
				LogUtils.i("EMM", "case3");
				break;
			case 4:
				dialogStatus = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				LogUtils.i("EMM", "case4");
				break;
			case 5:
				
				LogUtils.i("EMM", "case5");
				break;

			default:
				break;
			}
		}
	};
	
	private void showDialog(final String text) {
			// Message 4 removes the progress dialog before the blocking one is shown.
			handler.sendEmptyMessage(4);
			// Nothing is shown once the loop has stopped or when the context is not an Activity.
			if (mIsRun && m_activity instanceof Activity) {
				Activity uiThread = (Activity) m_activity;
				Runnable showDialog = new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
						builder.setMessage(text).setCancelable(false).setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Not cancelable, so the only way out is killing the whole
								// process.
								android.os.Process.killProcess(android.os.Process.myPid());
								dialog.dismiss();
							}
						}).show();
					}
				};
				uiThread.runOnUiThread(showDialog);
				
			}
	}

	public void showMAMFail(final Context context) {
		// Network-error dialog for the forced-connection case; "continue" only dismisses the
		// dialogs and does not restart verification.
		handler.sendEmptyMessage(4);
		if (context instanceof Activity) {
			Activity uiThread = (Activity) context;
			Runnable showDialog = new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(EUExUtil.getString("plugin_uexemm_network_error_msg"))
					.setTitle(EUExUtil.getString("plugin_uexemm_network_error_title"))
					.setCancelable(false)
					.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					})
					.setNegativeButton(EUExUtil.getString("plugin_uexemm_continue"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					}).show();
				}
			};
			uiThread.runOnUiThread(showDialog);
			
		}
		
	}


	private void showMAMFail() {
		// Unlike the overload, this blocks the calling thread: it polls isMAMRun once a second
		// until the retry button's message 0 clears it, or the process is killed by the exit
		// button.
		if (m_activity instanceof Activity) {
			Activity uiThread = (Activity) m_activity;
			Runnable showDialog = new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
					builder.setMessage(EUExUtil.getString("plugin_uexemm_mamfail_msg"))
					.setTitle(EUExUtil.getString("plugin_uexemm_prompt_title"))
					.setCancelable(false)
					.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					})
					.setNegativeButton(EUExUtil.getString("plugin_uexemm_retry"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Resets the retry count so the next round again gets RETRY_TIMES
							// attempts.
							curRetryTimes = 0;
							handler.sendEmptyMessage(0);
						}
					}).show();
				}
			};
			uiThread.runOnUiThread(showDialog);
			if (!isMAMRun) {
				isMAMRun = true;
			} 
			while (isMAMRun) {
			    try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
			}
		}
	}
	
	/**
	 * Offers a new full app through a dialog; object is the monitor run waits on and is released
	 * by the cancel button or by DownloadDialog.
	 */
	private void showNewAppUrl(final String text, 
			final EMMWidgetStatus emmStatus, 
			final Object object) {
		if (mIsRun && m_activity instanceof Activity) {
			Activity uiThread = (Activity) m_activity;
			Runnable showDialog = new Runnable() {
			    @Override
				public void run() {
			        String tex = text;
			        // A null or blank hint falls back to the default prompt text.
			        if (tex == null || tex.trim().length() == 0) {
			            tex = EUExUtil.getString("plugin_uexemm_new_app_default_prompt");
			        }
			    	String positiveButtonText = EUExUtil.getString("plugin_uexemm_app_upgrade");
			    	String negativeButtonText = EUExUtil.getString("plugin_uexemm_button_cancel");
			    	// For a forced update the cancel button becomes exit and kills the process.
			    	if ("true".equals(emmStatus.forceUpdate)) {
			    		negativeButtonText = EUExUtil.getString("plugin_uexemm_dialog_button_exit");
			    	}
					AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
					builder.setMessage(tex)
					.setTitle(EUExUtil.getString("plugin_uexemm_prompt_title"))
					.setCancelable(false)
					.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							AsyncTask<Void, Object, Object> asyncTask = new AsyncTask<Void, Object, Object>() {

								@Override
								protected Object doInBackground(Void... params) {
									// Asks the server before downloading; an empty result counts
									// as allowed.
									return EMMHttpClient.updateStrategyReportBeforeDownLoad(m_activity, mCurWData, emmStatus.strategyId);
								}

								@Override
								protected void onPostExecute(Object params) {
									String result = (String)params;
									boolean isDownload = true;
									try {
										if (!TextUtils.isEmpty(result)) {
											JSONObject object = new JSONObject(result);
											String status = object.optString("status");
											// Any status other than "ok" shows the update-count
											// dialog and releases the waiting thread instead of
											// downloading.
											if (!"ok".equals(status))  {
												EmmDialog.showBeyondUpdateCountDialog(m_activity);
												isDownload = false;
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if (isDownload) {
										// The dialog gets the same monitor so it can release the
										// waiting thread.
										DownloadDialog downloadDialog = new DownloadDialog(m_activity, emmStatus, object, mCurWData);
										downloadDialog.show();
									} else {
										endWaitingForUpdate(object);
									}
								}
							};
							asyncTask.execute();
						}
					})
					.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Notify happens before a possible kill, so a non-forced cancel lets
							// run continue.
							synchronized(object) {   
								object.notify();
							}
							if ("true".equals(emmStatus.forceUpdate)) {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}
					}).show();
				}
			};
			uiThread.runOnUiThread(showDialog);
			
		}
	}
	/***
	 * check whether there is widget update resource (incrementally update package)
	 * @return true if config.xml exists in the widget directory
	 */
	private boolean checkWidgetUpdateFiles() {
	    // listFiles returns null when the widget directory is missing, which gives false.
	    boolean isExistConfigFile = false;
		String widgetFilesDir = m_activity.getFilesDir().getAbsolutePath()+File.separator+"widget";
		File file = new File(widgetFilesDir);
		File[] fileList = file.listFiles();
		if (fileList != null) {
		    try {
		        for (int i = 0; i < fileList.length; i++) {
		            if("config.xml".equals(fileList[i].getName())){
		                isExistConfigFile =  true;
		                break;
		            }
		        }
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
		return isExistConfigFile;
	}
	/***
	 * Downloads the widget patch, directly or after the user confirms.
	 * @param emmStatus status returned by the start report
	 * @param object monitor notified when the update is finished or skipped
	 */
	private void updateWidget(final EMMWidgetStatus emmStatus, final Object object) {
		// Does nothing after the loop has stopped or without a package URL; run may then wait
		// until another notify arrives.
		if (mIsRun && !TextUtils.isEmpty(emmStatus.newAppUrl)) {
			final boolean forceUpdate = "true".equalsIgnoreCase(emmStatus.forceUpdate);
			final boolean needConfirm = "true".equalsIgnoreCase(emmStatus.needConfirm);
			final UpdateInfo updateInfo = new UpdateInfo();
			// Fills updateInfo from stored progress so the download can resume at the saved
			// offset.
			isContinue(emmStatus.newAppUrl, updateInfo );
			// Forced without confirmation: downloads silently, unless the widget is closed, where
			// it only clears the waiting flag so run skips its wait and reaches the close check.
			if (forceUpdate && !needConfirm) {
				if (AnalyticsAgent.widgetStatus && AnalyticsConstants.APP_STATUS_CLOSE.equals(emmStatus.widgetStatus)) {
					isWaitingForUpdate = false;
				} else {
					((Activity)m_activity).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (netAsyncTask != null) {//cancel a running download
								netAsyncTask.cancel(true);
								netAsyncTask = null;
							}
							AsyncTask<Void, Object, Object> asyncTask = new AsyncTask<Void, Object, Object>() {

								@Override
								protected Object doInBackground(Void... params) {
									return EMMHttpClient.updateStrategyReportBeforeDownLoad(m_activity, mCurWData, emmStatus.strategyId);
								}

								@Override
								protected void onPostExecute(Object params) {
									String result = (String)params;
									boolean isDownload = true;
									try {
										if (!TextUtils.isEmpty(result)) {
											JSONObject object = new JSONObject(result);
											String status = object.optString("status");
											if (!"ok".equals(status))  {
												EmmDialog.showBeyondUpdateCountDialog(m_activity);
												isDownload = false;
											}
										}
										if (isDownload) {
											// Resumes with the stored offset and size when
											// isContinue found a matching partial file, else
											// starts from byte 0.
											netAsyncTask = new UpdateWidgetAsyncTask(forceUpdate, needConfirm, object, emmStatus.strategyId);
											if (updateInfo.isContinue) {
												netAsyncTask.execute(emmStatus.newAppUrl, 
														updateInfo.downloaded, 
														updateInfo.totalSize);
											} else {
												netAsyncTask.execute(emmStatus.newAppUrl);
											}
										} else {
											endWaitingForUpdate(object);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							};
							asyncTask.execute();
							
						}
					});
				}
			} else if (needConfirm){
				// Needs confirmation: the user starts the download from DownloadDialog.
				if (m_activity instanceof Activity) {
					Activity uiThread = (Activity) m_activity;
					Runnable showDialog = new Runnable() {
						@Override
						public void run() {
							downloadDialog = new DownloadDialog(m_activity, emmStatus, object, mCurWData);
							downloadDialog.updateUI(DownloadDialog.updateWidget_type_init, emmStatus.updateHints);
							downloadDialog.setPositiveListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (netAsyncTask != null) {//cancel a running download
										netAsyncTask.cancel(true);
										netAsyncTask = null;
									}
									// Reread at click time, since a cancelled earlier download may
									// have stored new progress.
									isContinue(emmStatus.newAppUrl, updateInfo);
									AsyncTask<Void, Object, Object> asyncTask = new AsyncTask<Void, Object, Object>() {

										@Override
										protected Object doInBackground(Void... params) {
											return EMMHttpClient.updateStrategyReportBeforeDownLoad(m_activity, mCurWData, emmStatus.strategyId);
										}

										@Override
										protected void onPostExecute(Object params) {
											String result = (String)params;
											boolean isDownload = true;
											try {
												if (!TextUtils.isEmpty(result)) {
													JSONObject object = new JSONObject(result);
													String status = object.optString("status");
													if (!"ok".equals(status))  {
														EmmDialog.showBeyondUpdateCountDialog(m_activity);
														isDownload = false;
													}
												}
												if (isDownload) {
													netAsyncTask = new UpdateWidgetAsyncTask(forceUpdate, needConfirm, object, emmStatus.strategyId);
													// Resumes only when the dialog is past its initial
													// and failed states and a matching partial download
													// exists; otherwise starts over.
													if (downloadDialog.updateType != DownloadDialog.updateWidget_type_init
														&& downloadDialog.updateType != DownloadDialog.updateWidget_type_download_failed
														&& updateInfo.isContinue) {
														netAsyncTask.execute(emmStatus.newAppUrl, 
																updateInfo.downloaded, 
																updateInfo.totalSize);
													} else {
														netAsyncTask.execute(emmStatus.newAppUrl);
													}
													downloadDialog.updateUI(DownloadDialog.updateWidget_type_download, null);
												} else {
													endWaitingForUpdate(object);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									};
									asyncTask.execute();
								}
							});
							downloadDialog.setNegativeListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancel kills the process for a forced update, else releases
									// the waiting thread.
									downloadDialog.dismiss();
									if ("true".equals(emmStatus.forceUpdate)) {
							    		android.os.Process.killProcess(android.os.Process.myPid());
							    	}
									if (object != null) {
										synchronized(object) {   
											object.notify();
										}
									}
								}
							});
							downloadDialog.setCancelledListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancelling the task stores its progress so a later start can
									// resume.
									netAsyncTask.cancel(true);
									downloadDialog.dismiss();
								}
							});
							// Shows the continue state when a partial download of this URL exists.
							if (updateInfo.isContinue) {
								downloadDialog.updateUI(DownloadDialog.updateWidget_type_download_continue, null);
							} else {
								downloadDialog.updateUI(DownloadDialog.updateWidget_type_init, emmStatus.updateHints);
							}
						}
					};
					uiThread.runOnUiThread(showDialog);
				}
			}
		}
	}

	/** Lets this thread go on past its wait for the update, even when it has not reached it yet. */
	private void endWaitingForUpdate(Object object) {
		// The flag is cleared under the same monitor run checks before waiting, so a release that
		// arrives first makes run skip the wait.
		synchronized (object) {
			isWaitingForUpdate = false;
			object.notify();
		}
	}

	private void eraseCurAppData() {
		// Three roots are handed to FileUtils.deleteFile, each with its lib and widget subpaths:
		// the app's data directory, the parent of its external files directory and the widget
		// path.
		String boxPath = m_activity.getFilesDir().getParent();
		String sdBoxPath = m_activity.getExternalFilesDir(null).getParent();
		String widgetonePath = mCurWData.m_widgetPath;
		Log.i("EMMAnalyticsThread", "eraseData path: "+ boxPath);
		File sandboxFile = new File(boxPath);
		FileUtils.deleteFile(sandboxFile, boxPath, boxPath+"/lib", boxPath+"/widget");
		Log.i("EMMAnalyticsThread", "eraseData path: "+ sdBoxPath);
		File sdBoxFile = new File(sdBoxPath);
		FileUtils.deleteFile(sdBoxFile, sdBoxPath, sdBoxPath+"/lib", sdBoxPath+"/widget");
		Log.i("EMMAnalyticsThread", "eraseData path: "+ widgetonePath);
		File widgetoneFile = new File(widgetonePath);
		FileUtils.deleteFile(widgetoneFile, widgetonePath, widgetonePath+"/lib", widgetonePath+"/widget");
	}
	
	/**
	 * Resume state for one package URL; downloaded and totalSize are byte counts.
	 */
	class UpdateInfo {
		public UpdateInfo() {
		}
		public String url;
		public boolean isContinue = false;
		public int downloaded = 0;
		public int totalSize = 0;
	}
	/**checks whether a previous partial download of this url can be resumed **/
	private UpdateInfo isContinue(String inUrl, UpdateInfo updateInfo) {
		// A null argument gets a fresh instance; the result is the same object the caller passed.
		if (updateInfo == null) {
			updateInfo = new UpdateInfo();
		}
		SharedPreferences sp_updateData = m_activity.getSharedPreferences("updateInfo", Context.MODE_PRIVATE);
		String url = sp_updateData.getString("url", "");
		updateInfo.url = inUrl;
		// Resume needs the same URL, an existing file and both counts nonzero: stored 4000 of
		// 10000 gives isContinue with those values, while 0 of 10000 starts over.
		if (url.equals(inUrl)) {
			File file = new File(sp_updateData.getString("filePath", ""));
			if (file.exists()) {
				int totalSize = sp_updateData.getInt("totalSize", 0);
				int downloaded = sp_updateData.getInt("downloaded", 0);
				if (totalSize == 0 || downloaded == 0) {
					updateInfo.isContinue =  false;
				} else {
					updateInfo.isContinue =  true;
					updateInfo.downloaded = downloaded;
					updateInfo.totalSize = totalSize;
				}
			} else {
				updateInfo.isContinue =  false;
			}
		} else {
			updateInfo.isContinue =  false;
		}
		return updateInfo;
	}

	/**
	 * Stores the URL, both counts and the local file path, which isContinue reads the next time.
	 */
	private void updateInfo(String url, int totalSize, int downloaded) {
		LogUtils.o("saveUpdateInfo: " + url + " totalSize: " + totalSize + " downloaded: " + downloaded);
		SharedPreferences sp_updateData = m_activity.getSharedPreferences("updateInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp_updateData.edit();
		editor.putString("url", url);
		editor.putInt("totalSize", totalSize);
		editor.putInt("downloaded", downloaded);
		editor.putString("filePath", getExternalCacheDir(url));
		editor.commit();
	}
	/** sdcard path of the downloaded package, creating the download directory if needed **/
	private String getExternalCacheDir(String url) {
		// Creates widgetone/down under the SD card root when missing.
		String externalPath = BUtility.getSdCardRootPath() + "widgetone/down/";
		File externalFile = new File(externalPath);
		if(!externalFile.exists()){
			externalFile.mkdirs();
		}
		// The file name is the part after the last slash: a URL ending in "/v2/patch.zip" gives
		// widgetone/down/patch.zip.
		externalPath = externalPath + url.substring(url.lastIndexOf("/")+1);
		return externalPath;
	}
	
	
	/***
	 * stores the current time as the last report time
	 * */
	private void setReportTime() {
		// Stored as the text of SystemTime.getNowTime, which the daily strategy parses back with
		// new Date(String).
		AppCanSPreferences.putString(m_activity, "app","reportTime",SystemTime.getNowTime());
	}
	
	/***
	 * reads the last report time
	 * */
	private String getReportTime() {
		// Returns null until a daily report first succeeds, which makes the daily strategy send at
		// once.
		return AppCanSPreferences.getString(m_activity, "app", "reportTime", null);
	}
	
	/***
	 * appends data to the pending report data
	 * @param data
	 */
	private void saveReportData(String data) {
		// Empty or null data is skipped; otherwise it is joined onto the stored text with no
		// separator.
		if (!TextUtils.isEmpty(data)) {
			String oldData = AppCanSPreferences.getString(m_activity, "app", "reportData", "");
			AppCanSPreferences.putString(m_activity, "app", "reportData", oldData+data);
			LogUtils.logDebug(DEBUG, "oldData + data == "+ oldData + data);
		}
	}
	
	/***
	 * keeps the sent data as pending unless the server reported success
	 * @param data the data that was sent
	 * @param res the server response
	 * @return the status of the response, or null
	 * */
	private String saveReportData(String data, String res) {
		// Keeps data when the reply is empty, not JSON, has no "status" or has any status other
		// than "success"; returns that status, or null.
		String status = null;
		if (res != null && res.length() > 0) {
			JSONObject resJsonObject;
			try {
				resJsonObject = new JSONObject(res);
				status = resJsonObject.getString("status");
				if (!"success".equals(status)) {
					saveReportData(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				saveReportData(data);
			}
		} else {
			saveReportData(data);
		}
		return status;
	}
	
	/***
	 * reads the pending report data and clears it
	 * */
	private String getReportData() {
		// The store is cleared as soon as it is read, so callers must append the data back when
		// sending fails.
		String data = AppCanSPreferences.getString(m_activity, "app", "reportData", "");
		//reading complete, deletion of data
		AppCanSPreferences.putString(m_activity, "app", "reportData", "");
		return data;
	}

	/**
	 * Downloads a patch package to the SD card with HTTP range resume, reports progress to
	 * downloadDialog, then releases the waiting thread and sends CALLBACK_UPDATE_WIDGET.
	 */
	class UpdateWidgetAsyncTask extends AsyncTask<Object, Integer, Object> {
		private static final int NETWORK_ERROR = 1;
		private static final int UNKNOWN_ERROR = -1;
		private static final int SUCCESS = 0;
		/**
		 * Offset and total in bytes; stored by updateInfo when the task is cancelled or finishes.
		 */
		int mTotalSize = 0;
		int mDownloaded = 0;
		String url = null;
		boolean forceUpdate = true;
		boolean needConfirm = true;
		/**
		 * Monitor that run waits on; notified on success, or through endWaitingForUpdate on
		 * failure without a dialog.
		 */
		Object object;
		String strategyId;
		
		public UpdateWidgetAsyncTask(boolean forceUpdate, boolean needConfirm, Object object, String strategyId) {
			this.object = object;
			this.forceUpdate = forceUpdate;
			this.needConfirm = needConfirm;
			this.strategyId = strategyId;
		}

		@Override
		protected void onPreExecute() {
		}

		/**params: url, optionally followed by the downloaded bytes and the total size to resume**/
		@Override
		protected Object doInBackground(Object... params) {
			// Returns UNKNOWN_ERROR for exceptions, NETWORK_ERROR for other HTTP codes, and
			// SUCCESS only when the stream ends without cancellation.
			int resCode = UNKNOWN_ERROR;
			InputStream is = null;
			RandomAccessFile raf = null;
			url = (String) params[0];
			// Three params mean url, downloaded bytes and total size; with one param the download
			// starts at 0.
			if (params.length == 3) {
				mDownloaded = (Integer) params[1];
				mTotalSize = (Integer) params[2];
			}
			try {
				HttpGet httpGet = new HttpGet(url);
				LogUtils.log("updatePatch url: " + url + " mDownloaded: " + mDownloaded + " mTotalSize:" + mTotalSize);
				HttpClient httpClient;
				if (url!=null && url.startsWith("http://")) {
					httpClient = new DefaultHttpClient();
				} else {
					httpClient = AnalyticsHttpClient.getAnalyticsHttpClientEx(m_activity);
				}
				httpClient.getParams().setParameter("http.connection.timeout", 5000);
				// Asks for the bytes from the saved offset on; an offset of 0 requests the whole
				// file.
				httpGet.setHeader("RANGE", "bytes=" + mDownloaded + "-");
				HttpResponse httpResponse = httpClient.execute(httpGet);
				int responseCode = httpResponse.getStatusLine().getStatusCode();
				LogUtils.log("updatePatch responseCode: " + responseCode);
				// Both 200 and 206 are accepted; any other code is treated as a network error.
				if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
					Header contentRange = httpResponse.getFirstHeader("Content-Range");
					if (contentRange != null) {
					    LogUtils.o(contentRange.getName() + " = " + contentRange.getValue());
					} else {
					    // With no Content-Range the body is the whole file, so writing starts
					    // again at byte 0.
					    mDownloaded = 0;
					    LogUtils.o("Server doesn't support Resuming Broken Transfer!");
					}
					
					String tempPath = getExternalCacheDir(url);
					raf = new RandomAccessFile(tempPath, "rw");
					
					long length = 0;
					long totalsize = httpResponse.getEntity().getContentLength();
					if (totalsize > 0) {
						length = totalsize;
					}
					// Total is the remaining length plus the offset: 6000 remaining after 4000
					// gives 10000; an unknown length of -1 gives the offset minus one.
					mTotalSize = (int)totalsize + mDownloaded;
					if (needConfirm) {
						downloadDialog.setMax(mTotalSize);//set the total size
					}
					LogUtils.log("updatePatch mTotalSize: " + mTotalSize);
					is = httpResponse.getEntity().getContent();
					byte[] buffer;
					long downloaded = mDownloaded;
					buffer = new byte[4096];
					// Writing starts at the offset, so resumed bytes follow the part already on
					// disk.
					raf.seek(downloaded);
					while (!this.isCancelled()) {
						int actulSize = is.read(buffer);
						if  (actulSize == -1 || isCancelled()) {
						    break;
						}
						
						raf.write(buffer, 0, actulSize);
						//progress is only tracked when the content length is known
						if (length > 0) {
							downloaded += actulSize;
							mDownloaded = (int)downloaded;
							onProgressUpdate(mDownloaded);
						}
					}
					LogUtils.log("updatePatch downloaded: " + downloaded);
					// A cancelled download stores its progress here so isContinue can resume it
					// later.
					if (!isCancelled()) {
						resCode = SUCCESS;
					} else {
					    updateInfo(url, mTotalSize, mDownloaded);
					}
				} else {
					resCode = NETWORK_ERROR;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.oe("updatePatchPkg", e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return resCode;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress goes only to the confirm dialog; the silent path has no dialog to update.
			if (needConfirm) {
				downloadDialog.setProgress(values[0]);
			}
		}

		@Override
		protected void onCancelled(Object result) {
			// AsyncTask calls this instead of onPostExecute after a cancel; it only logs.
			if (result != null && isCancelled()) {
				LogUtils.o("on user cancelled download patch");
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is always an Integer code; progress is stored first, whatever the
			// outcome.
			if (result != null) {
				updateInfo(url, mTotalSize, mDownloaded);
				if (isCancelled()) {
					LogUtils.o("user cancelled download patch");
				} else {
					try {
						Integer res = (Integer) result;
						// On success the completion is reported to the server before the dialog
						// closes, the waiting thread is notified and the callback is sent.
						if (res == SUCCESS) {
							AsyncTask<Void, Void, Void> asyncTask =  new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									EMMHttpClient.updateStrategyReportDownLoadCompleted(m_activity, mCurWData, strategyId);
									return null;
								}
								@Override
								protected void onPostExecute(Void params) {
									if (needConfirm) {
										downloadDialog.dismiss();
									}
									if (object != null) {
										synchronized(object) {   
											object.notify();
										}
									}
									LogUtils.o("download patch completed");
									String updateResultString = "";
									try {
										// Callback body: status "ok", empty msg and the two update
										// flags as booleans.
										updateResultString = new JSONStringer().object()
												.key("status").value("ok")
												.key("msg").value("")
												.key("forceUpdate").value(forceUpdate)
												.key("needConfirm").value(needConfirm)
												.endObject().toString();
									} catch (JSONException e) {
										e.printStackTrace();
									} 
									analyticsAgent.getEUExEMMInstance().cbHandler.send2Callback(updateResultString, EMMConsts.CALLBACK_UPDATE_WIDGET);
								}
							};
							asyncTask.execute();
						} else {
							// With a dialog the failed state is shown so the user can retry;
							// without one the waiting thread is released.
							if (needConfirm) {
								downloadDialog.updateUI(DownloadDialog.updateWidget_type_download_failed, null);
							} else if (object != null) {
								endWaitingForUpdate(object);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.oe("UpdateWidgetAsyncTask", e);
					}
				}
			}
		}
		
	}
	
}
