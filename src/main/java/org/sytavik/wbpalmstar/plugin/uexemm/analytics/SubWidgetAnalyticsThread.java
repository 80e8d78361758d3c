/*
 * Runs one sub-widget's startup check and analytics reporting on a background thread. run first
 * posts a startup report to the server and, from the parsed reply, may show blocking exit dialogs,
 * pass update info to an app-store plugin by broadcast, save per-app settings to
 * SharedPreferences, erase the app's files, and choose a report strategy held in m_strategy. The
 * loop then repeats that strategy's case, sending or storing collected data through
 * AnalyticsUtility and AnalyticsHttpClient and pausing with wait(INTERVAL_TIME), until isRun or
 * isRunning turns false. showDialog blocks the worker by polling isWait, which dialog buttons on
 * the UI thread clear, while a broadcast ack or stopSelf clears isRunning. The context must be an
 * Activity, because run casts it.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class SubWidgetAnalyticsThread extends Thread {
	public static final String TAG = "SubWidgetAnalyticsThread";
	private static final boolean DEBUG = true;
	/**
	 * Pause length in milliseconds, shared by every instance. Each pass waits once after the
	 * switch, and several cases wait again inside, so with 5000 a pass takes roughly 5 to 10 s
	 * plus the work.
	 */
	public static int INTERVAL_TIME = 5000;
	/**
	 * Cleared by handler message 4 and set by message 0; initProgressDialog shows the dialog only
	 * while both this and dialogShow are true.
	 */
	public static boolean dialogStatus = true;
	public static boolean dialogShow = false;

	/**
	 * Number of network errors showDialog absorbs silently before it shows a dialog.
	 */
	private static final int MaxRetryTimes = 3;
	/**
	 * The loop ends at its check after the trailing wait once this is false. It is cleared by a
	 * failed startup check, a refused force-connected check, or the exit button, and set again by
	 * the retry paths.
	 */
	private boolean isRun = true;
	private volatile boolean isWait = false;// 轮寻wait
	private int curRetryTimes = 0;// 当前重试次数

	/**
	 * Cleared only by stopSelf; unlike isRun, nothing in this class sets it back to true.
	 */
	private boolean isRunning = true;

	private WWidgetData mCurWData; // 待统计的widget实体

	// Dialog types
	private final static int TYPE_FORBIDDEN = 0; // 显示验证不通过禁止访问对话框
	private final static int TYPE_NETWORK_ERROR = 1; // 显示网络异常对话框
	private final static int TYPE_NETWORKDATA_ERROR = 2; // 网络下载数据有误 显示网络异常对话框

	/**
	 * Selects the loop's switch case. It starts as REPORT_STRATEGY_NEW and is changed by the
	 * startup reply, by showDialog and by the retry button.
	 */
	private int m_strategy; // 统计上报策略

	/**
	 * Makes the START strategy send stored data on its first pass only; it is never reset, so
	 * later START passes just store.
	 */
	private boolean strategyStartReport = false;

	/**
	 * Must be an Activity: run casts it, and showDialog and showMAMFail only show dialogs when it
	 * is one.
	 */
	public Context ctx = null;

	/**
	 * Both URLs are built once at the start of run; a fresh token is appended for each request.
	 */
	private String url_start = null;
	private String url_report = null;
	/**
	 * Built on first use in initProgressDialog and reused afterwards.
	 */
	private Dialog progressDialog;

	/**
	 * Private, so instances come only from the two-argument constructor, which also registers the
	 * ack receiver.
	 */
	private SubWidgetAnalyticsThread() {
	}

	/**
	 * Runs on the main looper so dialog work happens on the UI thread. Message 0 re-enables and
	 * shows the progress dialog, message 4 disables and dismisses it, and the other listed codes
	 * only log.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialogStatus = true;
				isRun = true;
				initProgressDialog();
				LogUtils.i("EMM", "case0");
				break;
			case 1:
				LogUtils.i("EMM", "case1");
				break;
			case 2:
				LogUtils.i("EMM", "case2");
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
			}
		};
	};

	/**
	 * Listens for the update-ack broadcast; it is nulled after unregistering so that the receiver
	 * and stopSelf never unregister it twice.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Registers the ack receiver at once, so it listens from construction and not only from the
	 * start of run.
	 */
	public SubWidgetAnalyticsThread(final WWidgetData data, Context context) {
		super("AppCan-SubWidgetAnalyticsThread");
		mCurWData = data;
		ctx = context;
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// 监听更新确认结果：收到doUpdateWithConfirm事件后结束流程
				if (intent != null) {
					String appId = intent.getStringExtra("appId");
					String type = intent.getStringExtra("type");
					LogUtils.i(TAG, "SubWidgetAnalyticsThread OnReceive: "
							+ appId + " " + type);
					// Only an ack for this widget's appId can stop the thread; a
					// doUpdateWithConfirm ack calls stopSelf, which lets the loop end at its next
					// check.
					if (intent != null && data.m_appId.equals(appId)) {
						if ("updateCancelled".equals(type)) {
						}
						if ("doUpdateWithConfirm".equals(type)) {
							SubWidgetAnalyticsThread.this.stopSelf();
						}
					}
					// 收到相应消息后要注销Receiver，避免其他事件监听
					if (mReceiver != null) {
						// This runs for any non-null intent on this action, so an ack for another
						// appId also ends listening without stopping the thread.
						ctx.unregisterReceiver(mReceiver);
						mReceiver = null;
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * Marks the loop to stop without interrupting it, so the current pass and its waits finish
	 * before the loop checks isRunning.
	 */
	public void stopSelf() {
		if (mReceiver != null) {
			ctx.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		isRunning = false;
	}

	@Override
	public void run() {

		// Background priority keeps the network and disk work from competing with the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// IPLocation is called on the UI thread, so it runs apart from the report loop and
				// before or during the startup check.
				IPLocation.getIPLocation(ctx, mCurWData.m_appId);
			}
		});
		curRetryTimes = 0;
		url_start = new StringBuilder(String.valueOf(
				ResoureFinder.getInstance().getString(ctx,
						"widget_startup_report_host"))).append(
				"/widgetStartup/postData/").toString();
		url_report = new StringBuilder(String.valueOf(ResoureFinder.getInstance().getString(
				ctx, "widget_startup_report_host"))).append("/anEvent/byFile/")
				.toString();
		// Every run begins with the startup check; the reply then decides which strategy the later
		// passes use.
		m_strategy = AnalyticsConstants.REPORT_STRATEGY_NEW;
		// Leaves only through the isRun or isRunning check at the bottom, or through the return
		// for a forced update.
		while (true) {
			switch (m_strategy) {
			case AnalyticsConstants.REPORT_STRATEGY_DEFAULT: // 仅保存统计数据到本地
				AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId,
						AnalyticsUtility.collectReportData(mCurWData));
				break;
			case AnalyticsConstants.REPORT_STRATEGY_NEW: // 启动验证
				// With forced connection and no network there is no request: the failure dialog is
				// posted without blocking, and clearing isRun ends the loop after the trailing
				// wait.
				if (AnalyticsAgent.isForceConnected && !NetworkUtils.isNetworkAvailable(ctx)) {
					showMAMFail(ctx);
					isRun = false;
				} else {
					// Set before the request, so a refused or unreadable answer leaves the thread in
					// save-only mode; a network error's retry sets -1 again in showDialog. Only a
					// good response with widgetAnalytics on replaces it with the server's
					// reportMethod.
					m_strategy = AnalyticsConstants.REPORT_STRATEGY_DEFAULT;
					// 先上报启动信息并校验权限
					try {
						String url = new StringBuilder(url_start)
								.append(EMMTokenUtils.getWidgetSoftToken(ctx,
										mCurWData.m_appkey)).toString();
						String reportDataStr = AnalyticsAgent.getStartAuthorizeMsgEx(
								ctx, mCurWData);
						String result = EMMHttpClient.sendPostData(
								reportDataStr, url, ctx, mCurWData).getResult();
						// An empty reply is handled like a network error in the else branch below.
						if (!TextUtils.isEmpty(result)) {
							// 提前保存result以供子应用使用
							AnalyticsUtility.saveWidgetReportResult(ctx,
									mCurWData, result);
							EMMWidgetStatus emmStatus = EMMDataParser
									.parseStartReportJsonResult(result);
							if (emmStatus != null) {
								// Stores the parsed status together with the request body and URL
								// that produced it.
								AnalyticsUtility.saveWidgetStatus(ctx,
										emmStatus, reportDataStr, url,
										mCurWData);
								// An error status refuses access. A real info text gives the
								// forbidden dialog only when forced connection is on, and
								// otherwise only logs; an empty or "error" info gives the
								// exit_message_appid dialog whatever the connection mode.
								if ("error".equalsIgnoreCase(emmStatus.status)) {
									if (!TextUtils.isEmpty(emmStatus.info)
											&& !emmStatus.info
													.equalsIgnoreCase("error")) {
										if (AnalyticsAgent.isForceConnected) {
											
											showDialog(ctx,EUExUtil.getString("plugin_uexemm_mamforbidden_msg"),mCurWData,TYPE_FORBIDDEN);
										}else{
											// The refusal is only logged here; isRun stays true
											// and m_strategy stays on the save-only case, so the
											// loop keeps storing data locally.
											Log.w("EMM SubWidgetReport",
													"Verify Cancelled ===Error Network");
										}
									} else {
										showDialog(
												ctx,
												ResoureFinder
														.getInstance()
														.getString(
																ctx,
																"exit_message_appid"),
												mCurWData,TYPE_FORBIDDEN);
									}
									// This break leaves the switch and skips the wait after the
									// try, so only the shared wait at the bottom follows.
									break;
								} else {
									// When the app-store plugin exists it receives the whole reply
									// by a broadcast limited to this package; its ack reaches the
									// receiver registered in the constructor.
									if (EMMUtils.isAppStorePluginExist()) {
										Intent intent = new Intent(
												"org.sytavik.emm.widgetupdate.event.action");
										intent.putExtra("updateInfo", result);
										intent.putExtra("updateAppId",
												mCurWData.m_appId);
										intent.putExtra("isCheckAppStatus",
												AnalyticsAgent.widgetStatus);
										intent.setPackage(ctx.getPackageName());
										ctx.sendBroadcast(intent);
										LogUtils.logDebug(true,"emm startUp result:"+result);
										// A forced update needs a new app URL with needConfirm and
										// forceUpdate both exactly "true". The thread then returns
										// with no more reporting, and the ack receiver stays
										// registered.
										if (!TextUtils
												.isEmpty(emmStatus.newAppUrl)
												&& "true"
														.equals(emmStatus.needConfirm)
												&& "true"
														.equals(emmStatus.forceUpdate)) {
											// 强制更新，停止上传
											LogUtils.i(TAG,
													"force updating sub widget, analytics thread stop!");
											return;
										}
									} else {
										// Without the plugin, a close status (matched ignoring
										// case) shows a blocking dialog, using the server's
										// closeHints unless it is empty or "error". Code after the
										// dialog still runs in this pass.
										if (AnalyticsAgent.widgetStatus) {
											if (AnalyticsConstants.APP_STATUS_CLOSE
													.equalsIgnoreCase(emmStatus.widgetStatus)) {
												if (!TextUtils
														.isEmpty(emmStatus.closeHints)
														&& !emmStatus.closeHints
																.equalsIgnoreCase("error")) {
													showDialog(
															ctx,
															emmStatus.closeHints,
															mCurWData,
															TYPE_FORBIDDEN);
												} else {
													showDialog(
															ctx,
															EUExUtil.getString("plugin_uexemm_sub_app_suspend_service"),
															mCurWData,
															TYPE_FORBIDDEN);
												}
											}
										}
									}

									// 先保存appparam
									SharedPreferences sp = ctx
											.getSharedPreferences("saveData"
													+ mCurWData.m_appId,
													Context.MODE_PRIVATE);
									// When widget parameters are off, an empty string is saved,
									// which overwrites any earlier appParam.
									if (!AnalyticsAgent.widgetParam) {
										emmStatus.appParam = "";
									}
									sp.edit()
											.putString("appParam",
													emmStatus.appParam).commit();
									// The plugin and window lists are written only when non-empty,
									// so an empty reply leaves an earlier saved list in place.
									if (!TextUtils
											.isEmpty(emmStatus.widgetPlugins)) {
										SharedPreferences.Editor editor = sp.edit();
										editor.putString("disablePlugins",
												emmStatus.widgetPlugins);
										editor.commit();
									}
									if (!TextUtils
											.isEmpty(emmStatus.widgetWnds)) {
										SharedPreferences.Editor editor = sp.edit();
										editor.putString("disableWindows",
												emmStatus.widgetWnds);
										editor.commit();
									}

									if (AnalyticsAgent.widgetAnalytics) {// 统计打开
										// Integer.valueOf throws NumberFormatException on a null
										// or non-numeric reportMethod. The catch below then treats
										// it as a network error, which retries the startup
										// check.
										m_strategy = Integer
												.valueOf(emmStatus.reportMethod);
										isRun = true;
									} else {
										// With analytics off the loop ends after this pass, and
										// m_strategy stays on save-only.
										isRun = false;
									}
									// Erasing happens only when eraseData is exactly "true".
									if ("true".equals(emmStatus.eraseData)) {
										eraseCurAppData();
									}
								}
							} else {
								// The reply could not be parsed, so the loop ends after the shared
								// wait; with forced connection the data-error dialog gets no
								// silent retries and has no retry button.
								isRun = false;
								if (AnalyticsAgent.isForceConnected) {
									showDialog(
											ctx,
											EUExUtil.getString("plugin_uexemm_network_error"),
											mCurWData, TYPE_NETWORKDATA_ERROR);
								} else {
									LogUtils.o("Verify Cancelled ===Error Network DataFormat");
								}
								break;
							}
						} else {
							if (AnalyticsAgent.isForceConnected) {
								showDialog(
										ctx,
										EUExUtil.getString("plugin_uexemm_mamfail_msg"),
										mCurWData, TYPE_NETWORK_ERROR);
							} else {
								Log.w("EMM SubWidgetReport",
										"Verify Cancelled : Error Network");
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						LogUtils.log("EMM SubWidgetReport " + ex.getMessage());
						// Any exception in the check, including a bad reportMethod, goes the same
						// way as an empty reply: silent retries first, then the network-error
						// dialog.
						if (AnalyticsAgent.isForceConnected) {
							showDialog(ctx,
									EUExUtil.getString("plugin_uexemm_mamfail_msg"),
									mCurWData, TYPE_NETWORK_ERROR);
						} else {
							Log.w("EMM SubWidgetReport",
									"Verify Cancelled : Error Network");
						}
					}
					// Without a notify or an interrupt this wait is a plain timed pause.
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case AnalyticsConstants.REPORT_STRATEGY_START:
				if (!strategyStartReport) {
					if (DEBUG) {
						Log.i("subWidgetReportThread", "REPORT_STRATEGY_START");
					}
					// The first START pass sends only data already stored, not freshly collected
					// data.
					String reportData = AnalyticsUtility.getReportData(ctx,
							mCurWData.m_appId);
					if (TextUtils.isEmpty(reportData)) {
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						String res = AnalyticsHttpClient.sendPostData(
								reportData,
								new StringBuilder(url_report).append(
										EMMTokenUtils.getWidgetSoftToken(ctx,
												mCurWData.m_appkey)).toString(),
								ctx);
						// The sent data and the server reply are passed to the four-argument
						// saveReportData together.
						AnalyticsUtility.saveReportData(ctx,
								mCurWData.m_appId, reportData, res);
					}
					strategyStartReport = true;
				} else {
					// Later START passes collect and store with a null reply, so in this mode the
					// thread sends nothing more.
					AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId,
							AnalyticsUtility.collectReportData(mCurWData), null);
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
				if (DEBUG) {
					LogUtils.i("subWidgetReportThread",
							"REPORT_STRATEGY_REALTIME");
				}
				String collect = AnalyticsUtility.collectReportData(mCurWData);
				String db_data = AnalyticsUtility.getReportData(ctx,
						mCurWData.m_appId);
				// String concatenation turns a null part into "null", so uploadString is never
				// null; it is empty only when both parts are empty, for example "" + "" gives ""
				// and the upload is skipped.
				String uploadString = collect + db_data;
				if (uploadString != null && uploadString.length() != 0) {
					String res = AnalyticsHttpClient.sendPostData(uploadString,
							new StringBuilder(url_report).append(
									EMMTokenUtils.getWidgetSoftToken(ctx,
											mCurWData.m_appkey)).toString(),
							ctx);
					AnalyticsUtility.saveReportData(ctx,
							mCurWData.m_appId, uploadString, res);
					if (DEBUG) {
						LogUtils.d("debug",
								"REPORT_STRATEGY_REALTIME res == " + res);
					}
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				try {
					synchronized (this) {
						wait(INTERVAL_TIME);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case AnalyticsConstants.REPORT_STRATEGY_DAILY:
				if (DEBUG) {
					Log.i("subWidgetReportThread", "REPORT_STRATEGY_DAILY");
				}
				// A null time means no daily report has yet been recorded as successful.
				String time = AnalyticsUtility.getReportTime(ctx, mCurWData.m_appId);
				String res = null;
				collect = AnalyticsUtility.collectReportData(mCurWData);
				db_data = AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
				uploadString = collect + db_data;
				if (uploadString != null && uploadString.length() != 0) {
					if (time == null) {
						res = AnalyticsHttpClient.sendPostData(uploadString,
								new StringBuilder(url_report).append(
										EMMTokenUtils.getWidgetSoftToken(ctx,
												mCurWData.m_appkey)).toString(),
								ctx);
						String dbStatue = AnalyticsUtility.saveReportData(ctx,
								mCurWData.m_appId, uploadString, res);
						// The report time moves only when saving returns "success"; otherwise it
						// stays as it was, and a null time makes the next pass try again.
						if ("success".equals(dbStatue)) {
							AnalyticsUtility.setReportTime(ctx,
									mCurWData.m_appId);
						}
						// This break skips the wait inside the case, so only the shared wait
						// follows.
						break;
					} else {
						String newTime = SystemTime.getNowTime();
						// Both the stored time and the current time must be strings that
						// Date(String) can parse.
						Date oldDate = new Date(time);
						long dayTime = 1000 * 60 * 60 * 24;
						long oldMillis = oldDate.getTime();
						Date newDate = new Date(newTime);
						long newMillis = newDate.getTime();
						// Uploads only when more than 24 h (86,400,000 ms) have passed since the
						// last successful daily report. Otherwise the data taken for it is kept
						// locally for a later report.
						if ((newMillis - oldMillis) > dayTime) {
							res = AnalyticsHttpClient.sendPostData(
									uploadString,
									new StringBuilder(url_report).append(
											EMMTokenUtils.getWidgetSoftToken(
													ctx, mCurWData.m_appkey))
											.toString(), ctx);
							String dbStatue = AnalyticsUtility.saveReportData(ctx,
									mCurWData.m_appId, uploadString, res);
							if ("success".equals(dbStatue)) {
								AnalyticsUtility.setReportTime(ctx,
										mCurWData.m_appId);
							}
						} else {
							// The three-argument saveReportData keeps the data locally with no
							// reply, for a later daily send.
							AnalyticsUtility.saveReportData(ctx,
									mCurWData.m_appId, uploadString);
						}
					}
					if (DEBUG) {
						LogUtils.d("debug",
								"REPORT_STRATEGY_DAILY res == " + res);
					}
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				try {
					synchronized (this) {
						wait(INTERVAL_TIME);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case AnalyticsConstants.REPORT_STRATEGY_WIFI:
				if (DEBUG) {
					Log.i("subWidgetReportThread", "REPORT_STRATEGY_WIFI");
				}
				// Data is sent only when the network name is exactly "WIFI".
				if ("WIFI".equals(EMMUtils.getNetName(ctx))) {
					collect = AnalyticsUtility.collectReportData(mCurWData);
					db_data = AnalyticsUtility.getReportData(ctx,
							mCurWData.m_appId);
					uploadString = collect + db_data;
					if (TextUtils.isEmpty(uploadString)) {
						try {
							synchronized (this) {
								wait(INTERVAL_TIME);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						res = AnalyticsHttpClient.sendPostData(uploadString,
								new StringBuilder(url_report).append(
										EMMTokenUtils.getWidgetSoftToken(ctx,
												mCurWData.m_appkey)).toString(),
								ctx);
						AnalyticsUtility.saveReportData(ctx,
								mCurWData.m_appId, uploadString, res);
						if (DEBUG) {
							LogUtils.d("debug",
									"REPORT_STRATEGY_WIFI res == " + res);
						}
					}
					// After a send this break skips any inner wait, so only the shared wait
					// follows.
					break;
				} else {
					// Off Wi-Fi, freshly collected data is stored with a null reply until a Wi-Fi
					// pass sends it with the stored data.
					AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId,
							AnalyticsUtility.collectReportData(mCurWData), null);
					try {
						synchronized (this) {
							wait(INTERVAL_TIME);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			// An unknown strategy value sends and stores nothing; the loop keeps waiting while
			// isRun stays true.
			default:
				try {
					synchronized (this) {
						wait(INTERVAL_TIME);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// This pause runs after every case that reaches the end of the switch, including those
			// that broke out early.
			try {
				synchronized (this) {
					wait(INTERVAL_TIME);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Checked only here, so a stop request or a cleared isRun takes effect after the
			// current pass and its waits.
			if (isRun == false || !isRunning) {
				break;
			}
		}
	}
	

	/**
	 * Builds the shield-layer dialog on its first call and shows it when dialogShow and
	 * dialogStatus are both true. It touches views, so it must run on the UI thread, which the
	 * handler's message 0 gives it.
	 */
	public void initProgressDialog() {
		LogUtils.i(TAG, "initProgressDialog");
		if (dialogShow && dialogStatus) {
			String showText = EUExUtil.getString("plugin_emm_progressbar_hint");
			if (progressDialog == null) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
				View view = inflater.inflate(
						EUExUtil.getResLayoutID("plugin_emm_shieldlayer_layout"), null);
				TextView text = (TextView) view
						.findViewById(EUExUtil.getResIdID("mam_progress_dialog_text"));
				// The hint text is set only when the dialog is built; later calls reuse the same
				// view.
				text.setText(showText);
				System.out.println("initProgressDialog===============");
				progressDialog = new MyDialog(ctx);
				progressDialog.setContentView(view);
				Window window = progressDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				// An alpha of 0.8 makes the whole dialog window slightly see-through.
				lp.alpha = 0.8f;
				window.setAttributes(lp);
				progressDialog.setCancelable(true);
			}
			progressDialog.show();
		} else {
			LogUtils.i(TAG, "closeProgressDialog");
		}
	}

	/**
	 * Dismisses the progress dialog and, for an Activity context, posts a non-cancelable
	 * network-error alert. It does not block the worker, so the caller decides what the loop does
	 * next.
	 */
	public void showMAMFail(final Context context) {
		// Message 4 also clears dialogStatus, so initProgressDialog shows nothing until a message
		// 0 sets it again.
		handler.sendEmptyMessage(4);
		if (context instanceof Activity) {
			Activity uiThread = (Activity) context;
			Runnable showDialog = new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage(
							EUExUtil.getString("plugin_uexemm_network_error_msg"))
							.setTitle(
									EUExUtil.getString("plugin_uexemm_network_error_title"))
							.setCancelable(false)
							.setPositiveButton(
									EUExUtil.getString("plugin_uexemm_exit_sub_app"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Exit passes the error title and appId to
											// finishWidget.
											AnalyticsAgent.getInstance()
													.finishWidget(
															EUExUtil.getString("plugin_uexemm_network_error_title"),
															mCurWData.m_appId);
										}
									})
							.setNegativeButton(
									EUExUtil.getString("plugin_uexemm_continue"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Continue only closes the dialogs; the worker does
											// not wait for this choice.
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

	/**
	 * Decides between a silent retry and a blocking dialog. For a dialog it posts the alert on the
	 * UI thread and holds the worker until a button clears isWait. With a context that is not an
	 * Activity nothing is shown and the call returns at once.
	 */
	private void showDialog(final Context context, final String text,
			final WWidgetData data, int type) {

		LogUtils.i("EMM", "retry times == " + curRetryTimes);
		// The first MaxRetryTimes (3) network errors are silent. Each one counts up, keeps isRun
		// true and sets m_strategy back to -1, so the next pass retries the startup check. The
		// fourth error shows the dialog.
		if (type == TYPE_NETWORK_ERROR && curRetryTimes < MaxRetryTimes) {
			curRetryTimes++;
			isRun = true;
			m_strategy = AnalyticsConstants.REPORT_STRATEGY_NEW;
		} else {
			// Set before the dialog is posted, so the polling loop below cannot see false before a
			// button has been pressed.
			isWait = true;
			if (context instanceof Activity) {
				Activity uiThread = (Activity) context;
				Runnable showDialog = new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						// The alert cannot be cancelled, so only its buttons release the worker;
						// the forbidden and data-error dialogs offer only exit.
						builder.setTitle(
								EUExUtil.getString("plugin_uexemm_prompt_title"))
								.setMessage(text).setCancelable(false)
								.setPositiveButton(
										EUExUtil.getString("plugin_uexemm_exit_sub_app"),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Exit clears isRun, so the loop ends at its check
												// unless code later in the same pass sets it again.
												dialog.dismiss();
												AnalyticsAgent.getInstance()
														.finishWidget(text,
																data.m_appId);
												isWait = false;
												isRun = false;
											}
										});
						if (type == TYPE_NETWORK_ERROR) {
							builder.setNegativeButton(
									EUExUtil.getString("plugin_uexemm_retry"),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Retry runs the startup check again and resets
											// the counter, so three more silent failures are
											// allowed before the dialog appears again.
											isWait = false;
											isRun = true;
											m_strategy = AnalyticsConstants.REPORT_STRATEGY_NEW;
											curRetryTimes = 0;
											dialog.dismiss();
										}
									});
						}
						builder.show();
					}
				};
				uiThread.runOnUiThread(showDialog);
				// The worker sleeps in 1 s steps until the UI thread clears the volatile isWait.
				while (isWait) {
					try {
						Thread.sleep(1000);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Passes the app's folder under the SD card root (widgetone/apps/ followed by the appId), with
	 * its lib and widget paths, to FileUtils.deleteFile.
	 */
	private void eraseCurAppData() {
		String widgetonePath = BUtility.getSdCardRootPath() + "widgetone/apps/"
				+ mCurWData.m_appId;
		Log.i(TAG, "eraseData path: " + widgetonePath);
		File widgetoneFile = new File(widgetonePath);
		FileUtils.deleteFile(widgetoneFile, widgetonePath, widgetonePath
				+ "/lib", widgetonePath + "/widget");
	}
}
