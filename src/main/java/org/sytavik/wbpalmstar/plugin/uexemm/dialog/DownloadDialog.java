/*
 * Shows a horizontal progress dialog for an app update. For "upgrade" packages, it downloads the
 * package on a worker thread to external storage and then offers to open it with an ACTION_VIEW
 * intent. The worker reports only through mProgressHandler using integer codes: 0 to 100 are
 * progress, 100 schedules completion, and -1 to -4 mean finish, toast, stop and failure prompt. As
 * a result, all dialog work runs on the handler's looper rather than on the worker. updateUI
 * drives the surrounding prompts (ask, retry, continue, restart notice), and reShow resets state
 * through init and calls show, which starts a fresh download. When the user declines, the shared
 * mObject is notified so a thread waiting on it can go on.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * 升级窗口对话框
 * 
 */
public class DownloadDialog extends ProgressDialog {
    
    private static final String TAG = "EMMDownloadDialog";
    
    /**
     * Only the initial upgrade prompt built by updateUI is kept here, so the next updateUI call
     * can dismiss it before building another; the retry and continue prompts are not stored.
     */
    private AlertDialog alert;
    /**
     * True when emmStatus.forceUpdate equals "true" in any letter case; in the shown code it only
     * swaps the negative button label to the exit text.
     */
    private boolean forceUpdate;
    private String url;
    private Context mContext;
    /**
     * Monitor shared with the caller; each "later" or negative button calls notify on it inside
     * synchronized, as Object.notify requires holding that lock, and skips it when null.
     */
    private Object mObject;
    /**
     * Response body stream. stopDownload closes it from the handler's thread, which makes a read
     * blocked on the worker thread fail and end in downLoadError.
     */
    public InputStream mInStream;
    /**
     * Bytes written in the current attempt; init and a finished saveToFile set it back to 0.
     */
    private int downLoaderSise;
    /**
     * Expected size in bytes. saveToFile reads Content-Length only while this is 0 or less, and
     * init does not reset it, so a retry keeps the first value found.
     */
    public long contentLength;
    /**
     * File the body is written to; downloadDone hands its path to the viewer intent.
     */
    public File mTmpFile;
    /**
     * Taken from the URL's extension in init, otherwise from the response Content-Type; it picks
     * the temp file's extension and the intent's type.
     */
    public String mimetype;
    /**
     * Client of the running download; stopDownload shuts down its connection manager and clears
     * it.
     */
    private HttpClient mHttpClient;
    /**
     * Set when the user cancels an upgrade download, so the read failure that cancel causes is not
     * reported a second time by downLoadError.
     */
    public boolean mFromStop;
    /**
     * Stays -1 until updateUI is first called, then holds the last type passed to it.
     */
    public int updateType;

    /**
     * 应用程序在需要更新的情况下，需要弹出相应的对话框
     * */
    public static final int updateWidget_type_init = 0;// 初始化状态
    /**
     * Together with updateWidget_type_init these are the cases of updateUI's switch; any other
     * value falls to its default and shows nothing.
     */
    public static final int updateWidget_type_download = 1;// 弹出下载窗口
    public static final int updateWidget_type_download_failed = 2;// 下载失败
    public static final int updateWidget_type_download_continue = 3;// 继续下载
    public static final int updateWidget_type_download_completed = 4;// 下载完毕

    // 升级包类型：网页更新，整包升级
    public static final String PKGTYPE_PATCH = "patch";
    /**
     * Only a pkgType equal to this, ignoring case, starts the download in show; with any other
     * type the cancel button leads to the continue prompt instead.
     */
    public static final String PKGTYPE_UPGRADE = "upgrade";
    
    //升级包更新完毕，是否关闭当前应用
    private static final boolean isForceCloseAfterPatchUpdate = false;

    /**
     * Set by the caller and read at click time; each may be null, in which case the buttons skip
     * it, and the negative ones fall back to notifying mObject.
     */
    private OnClickListener mPositiveListener;
    private OnClickListener mNegativeListener;
    private OnClickListener mCancelledListener;
    private EMMWidgetStatus emmStatus;
    private WWidgetData mWData;
    public String contentDisposition;
    public String userAgent;

    /**
     * Takes the URL, force flag and package type from emmStatus and configures the dialog through
     * init; nothing is downloaded until show is called.
     */
    public DownloadDialog(Context context, EMMWidgetStatus emmStatus,
            Object object, WWidgetData data) {
        super(context);
        this.emmStatus = emmStatus;
        this.mWData = data;
        forceUpdate = "true".equalsIgnoreCase(emmStatus.forceUpdate);
        mContext = context;
        mObject = object;
        updateType = -1;
        downLoaderSise = 0;
        url = emmStatus.newAppUrl;
        init(url);
    }

    /**
     * Resets the per-attempt state and rebuilds the dialog's title, range 0 to 100 and cancel
     * button, so the same instance can be shown again; reShow relies on this before each new
     * attempt.
     */
    private void init(String inUrl) {
        url = inUrl;
        String suffix = makeFileSuffix(url);
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        mimetype = mtm.getMimeTypeFromExtension(suffix);
        downLoaderSise = 0;
        mFromStop = false;
        setProgress(0);
        setIcon(EUExUtil.getResDrawableID("icon"));
        setCancelable(false);
        setTitle(EUExUtil.getString("plugin_uexemm_downloading_file"));
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        // The cancel button depends on the package type. For an upgrade it marks the stop, aborts
        // the transfer and offers retry or later. For any other type it calls the cancelled
        // listener and shows the continue-upgrade prompt.
        setButton(DialogInterface.BUTTON_NEUTRAL,
                EUExUtil.getString("plugin_uexemm_button_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        DownloadDialog.this.dismiss();
                        if (PKGTYPE_UPGRADE
                                .equalsIgnoreCase(emmStatus.pkgType)) {
                            // Must be set before stopDownload, so that the worker's resulting
                            // exception is absorbed by downLoadError instead of showing a second
                            // failure prompt.
                            mFromStop = true;
                            stopDownload();
                            showDialog(EUExUtil.getString("plugin_uexemm_download_fail"));
                        } else {
                            if (mCancelledListener != null) {
                                mCancelledListener.onClick(dialog, whichButton);
                            }
                            updateUI(DownloadDialog.updateWidget_type_download_continue,
                                    null);
                        }
                    }
                });
    }

    @Override
    public void show() {
        // Upgrade packages start downloading each time the dialog is shown, which is how reShow
        // retries.
        super.show();
        if (PKGTYPE_UPGRADE.equalsIgnoreCase(emmStatus.pkgType)) {
            downloadUpgradePkg();
        }
    }

    private void downloadUpgradePkg() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Without mounted external storage there is nowhere to write, so the worker
                    // toasts, closes the dialog and returns without the failure prompt.
                    String state = Environment.getExternalStorageState();
                    if (!state.equals(Environment.MEDIA_MOUNTED)) {
                        mProgressHandler.sendMessage(mProgressHandler
                                .obtainMessage(-2,
                                        EUExUtil.getString("plugin_uexemm_no_sd_card")));
                        mProgressHandler.sendEmptyMessage(-3);
                        return;
                    }

                    // Plain http URLs use a default client; every other URL, https included, goes
                    // through AnalyticsHttpClient.
                    if (url != null && url.startsWith("http://")) {
                        mHttpClient = new DefaultHttpClient();
                    } else {
                        mHttpClient = AnalyticsHttpClient
                                .getAnalyticsHttpClientEx(mContext);
                    }
                    HttpGet httpGet = new HttpGet(url);
                    httpGet.setHeader("Connection", "Keep-Alive");
                    httpGet.setHeader("Charset", "UTF-8");
                    httpGet.setHeader("User-Agent", FROYO_USERAGENT);
                    // Adds the cookie the WebView CookieManager holds for this URL, when it has
                    // one.
                    String cookie = getCookie(url);
                    if (cookie != null) {
                        httpGet.addHeader("Cookie", cookie);
                    }

                    LogUtils.i(TAG, "requestUrl: " + url);
                    HttpResponse httpResponse = mHttpClient.execute(httpGet);

                    // 获取相应码，根据相应码判断请求的响应状态
                    int responseCode = httpResponse.getStatusLine()
                            .getStatusCode();
                    LogUtils.i(TAG, "responseCode: " + responseCode);
                    // Only status 200 saves the body, and the completion report runs only if
                    // saveToFile returns without throwing. Any other status toasts, closes the
                    // dialog and offers retry through -4.
                    if (HttpStatus.SC_OK == responseCode) {
                        saveToFile(httpResponse);
                        EMMHttpClient.updateStrategyReportDownLoadCompleted(
                                mContext, mWData, emmStatus.strategyId);
                    } else {
                        mProgressHandler.sendMessage(mProgressHandler
                                .obtainMessage(-2,
                                        EUExUtil.getString("plugin_uexemm_connect_error")));
                        mProgressHandler.sendEmptyMessage(-3);
                        mProgressHandler.sendEmptyMessage(-4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure ends here, including a read broken by the user's cancel or a
                    // truncated body.
                    downLoadError();
                }
            }
        }.start();
    }

    /**
     * Code -3 always closes the dialog. When the user caused the failure by cancelling, the cancel
     * button has already shown the failure prompt, so the toast and -4 are skipped.
     */
    private void downLoadError() {
        mProgressHandler.sendEmptyMessage(-3);
        if (mFromStop) {
            return;
        }
        mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-2,
                EUExUtil.getString("plugin_uexemm_download_error")));
        mProgressHandler.sendEmptyMessage(-4);
    }

    private void saveToFile(HttpResponse httpResponse) throws Exception {
        LogUtils.i(TAG, "saveToFile");
        // Nothing is written when the entity has no stream, and then no completion code is posted
        // either.
        mInStream = httpResponse.getEntity().getContent();

        if (null != mInStream) {
            // Content-Length is read only when no positive length is known yet; a missing header
            // leaves it at 0 or below.
            if (contentLength <= 0) {
                Header lengthHeader = httpResponse.getFirstHeader(
                        HTTP.CONTENT_LEN);
                String cLength = lengthHeader != null ? lengthHeader.getValue() : null;
                if (cLength != null) {
                    contentLength = Long.parseLong(cLength);
                }
            }

            // When the URL gave no MIME type, the response's Content-Type is used; the temp file's
            // suffix is then the extension MimeTypeMap maps that type to.
            MimeTypeMap mtm = MimeTypeMap.getSingleton();
            // A URL path without an extension leaves the type to the server's answer.
            if (mimetype == null && httpResponse.getEntity().getContentType() != null) {
                mimetype = httpResponse.getEntity().getContentType().getValue();
            }
            String extension = mtm.getExtensionFromMimeType(mimetype);
            File tm = Environment.getExternalStorageDirectory();
            File target = new File(tm.getAbsoluteFile() + "/Download/");
            if (!target.exists()) {
                target.mkdirs();
            }
            // The file goes in the external storage root with a generated name; mTmpFile keeps it
            // for downloadDone.
            mTmpFile = File.createTempFile("/Download/", "." + extension, tm);
            OutputStream outStream = null;
            try {
                outStream = new FileOutputStream(mTmpFile);
                // Copies in 3 KB chunks and posts a percentage after each chunk.
                byte[] buffer = new byte[3 * 1024];
                int numread;
                int p;
                while (true) {
                    numread = mInStream.read(buffer);
                    if (numread == -1) {
                        // An end of stream before the expected size is treated as a truncated
                        // download and thrown to the worker's catch, which reports failure. With a
                        // length of 0 or below this check never trips.
                        if (downLoaderSise < contentLength) {
                            LogUtils.logError("downLoader apk error, numread == -1!");
                            throw new IOException("downLoader apk error, numread == -1!");
                        }
                        break;
                    }
                    outStream.write(buffer, 0, numread);
                    downLoaderSise = downLoaderSise + numread;
                    // Example: 1,536,000 of 3,072,000 bytes gives 0.5 × 100 = 50. The cast
                    // truncates, so 2,999,000 bytes gives 97, not 98. The handler starts
                    // completion on the message equal to 100.
                    p = (int) (((float) downLoaderSise / (float) contentLength) * 100);
                    mProgressHandler.sendEmptyMessage(p);
                }
            } finally {
                if (outStream != null) {
                    outStream.close();
                }
            }
   
            // With no known length the percentages above are not meaningful, so an explicit 100 is
            // posted to start completion.
            if (contentLength <= 0) {
                LogUtils.i(TAG, "download finish --- downLoaderSise: "
                        + downLoaderSise);
                mProgressHandler.sendEmptyMessage(100);
            }
            // Resets the count so a later attempt starts its percentages from zero.
            downLoaderSise = 0;
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructed the dialog. Every code, negative ones included, is first passed to setProgress.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadDialog.this.setProgress(msg.what);
            if (100 == msg.what) {
                // Holds full progress for one second, then -1 finishes through downloadDone.
                sendEmptyMessageDelayed(-1, 1000);
            } else if (-1 == msg.what) {
                downloadDone();
            } else if (-2 == msg.what) {
                Toast.makeText(getContext(), (String) msg.obj,
                        Toast.LENGTH_SHORT).show();
            } else if (-3 == msg.what) {
                stopDownload();
            } else if (-4 == msg.what) {
                showDialog(EUExUtil.getString("plugin_uexemm_download_fail"));
            }
        }
    };

    /**
     * Closes the dialog and releases the connection and stream. It can run more than once for one
     * failure (cancel, then -3 from the worker); the null checks and clearing make the later calls
     * do nothing.
     */
    private void stopDownload() {
        LogUtils.i(TAG, "stopDownload");
        this.dismiss();
        try {
            if (mHttpClient != null) {
                mHttpClient.getConnectionManager().shutdown();
                mHttpClient = null;
            }
            if (mInStream != null) {
                mInStream.close();
                mInStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when url is null; otherwise resets through init and shows the dialog, which
     * restarts an upgrade download.
     */
    private void reShow() {
        if (url != null) {
            init(url);
            show();
        }
    }

    /**
     * Failure prompt: "download again" retries through reShow, and "later" notifies mObject so the
     * waiting side can continue.
     */
    private void showDialog(String text) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(text)
                .setTitle(EUExUtil.getString("plugin_uexemm_prompt_title"))
                .setCancelable(false)
                .setPositiveButton(
                        EUExUtil.getString("plugin_uexemm_download_again"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                reShow();
                            }
                        })
                .setNegativeButton(
                        EUExUtil.getString("plugin_uexemm_upgrade_later"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (mObject != null) {
                                    synchronized (mObject) {
                                        mObject.notify();
                                    }
                                }
                            }
                        }).show();
    }

    /**
     * Shown before the installer intent is started. Its install button runs downloadDone again,
     * which opens the same file once more and shows this prompt again.
     */
    private void showDialogInstallAPK(String text) {
        LogUtils.i(TAG, "showDialogInstallAPK: " + text);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(text)
                .setTitle(EUExUtil.getString("plugin_uexemm_prompt_title"))
                .setCancelable(false)
                .setPositiveButton(
                        EUExUtil.getString("plugin_uexemm_install_upgrade"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                downloadDone();
                            }
                        })
                .setNegativeButton(
                        EUExUtil.getString("plugin_uexemm_upgrade_later"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (mObject != null) {
                                    synchronized (mObject) {
                                        mObject.notify();
                                    }
                                }
                            }
                        }).show();
    }

    /**
     * Reached through code -1 after full progress, or from the install button.
     */
    private void downloadDone() {
        LogUtils.i(TAG, "downloadDone");
        this.dismiss();
        // Only upgrade packages are opened; for other types the dialog just closes.
        if (PKGTYPE_UPGRADE.equalsIgnoreCase(emmStatus.pkgType)) {
            showDialogInstallAPK(EUExUtil.getString("plugin_uexemm_download_completed"));
            Intent i = new Intent(Intent.ACTION_VIEW);
            String filename = mTmpFile.getAbsolutePath();
            // An absolute path has no scheme, so the first branch applies and wraps it with
            // Uri.fromFile into a file URI.
            final Uri path = Uri.parse(filename);
            if (path.getScheme() == null) {
                i.setDataAndType(Uri.fromFile(new File(filename)), mimetype);
            } else {
                i.setDataAndType(path, mimetype);
            }
            // NEW_TASK is needed because the dialog's context may not be an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                this.getContext().startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                // No app able to open the file ends in a toast; the install prompt stays up.
                mProgressHandler
                        .sendMessage(mProgressHandler.obtainMessage(-2,
                                EUExUtil.getString("plugin_uexemm_not_found_app")));
            }
        }
    }

    /**
     * @return The extension of the URL path's last segment, after its last dot, or null
     */
    private String makeFileSuffix(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int index = name == null ? -1 : name.lastIndexOf(".");
        if (index < 0) {
            return null;
        }
        return name.substring(index + 1);
    }

    /**
     * 获取Cookie
     */
    private final String getCookie(String inUrl) {
        return CookieManager.getInstance().getCookie(inUrl);
    }

    /**
     * 更新窗口
     * 
     * @param inUpdateType
     *            更新类型
     * @param updateHints
     *            更新提示
     */
    public void updateUI(int inUpdateType, String updateHints) {
        // Stored first so updateType reflects the prompt being shown, even for types that show
        // nothing.
        this.updateType = inUpdateType;

        String negativeText = EUExUtil.getString("plugin_uexemm_button_cancel");
        // Under a forced update the negative button reads as exit rather than cancel; the
        // listeners it calls stay the same.
        if (forceUpdate) {
            negativeText = EUExUtil.getString("plugin_uexemm_dialog_button_exit");
        }
        // Closes a prior initial prompt so two are never stacked; the other prompts built here are
        // not tracked.
        if (alert != null) {
            alert.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        switch (this.updateType) {
        case DownloadDialog.updateWidget_type_init:
            // Initial prompt: the caller's hint text, or the default message when the hint is null
            // or empty.
            alert = builder.setMessage(
                    TextUtils.isEmpty(updateHints) ? EUExUtil.getString("plugin_uexemm_upgrade_msg")
                            : updateHints)
                    .setTitle(EUExUtil.getString("plugin_uexemm_upgrade_prompt"))
                    .setCancelable(false)
                    .setPositiveButton(
                            EUExUtil.getString("plugin_uexemm_app_upgrade"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    if (mPositiveListener != null) {
                                        mPositiveListener.onClick(dialog, id);
                                    }
                                }
                            })
                    .setNegativeButton(negativeText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    if (mNegativeListener != null) {
                                        mNegativeListener.onClick(dialog, id);
                                    } else if (mObject != null) {
                                        synchronized (mObject) {
                                            mObject.notify();
                                        }
                                    }
                                }
                            }).create();
            alert.show();
            break;
        case DownloadDialog.updateWidget_type_download:
            // 弹出下载更新对话框
            reShow();
            break;
        case DownloadDialog.updateWidget_type_download_failed:
            builder.setMessage(EUExUtil.getString("plugin_uexemm_problems_msg"))
                    .setTitle(EUExUtil.getString("plugin_uexemm_upgrade_fail"))
                    .setCancelable(false)
                    .setPositiveButton(EUExUtil.getString("plugin_uexemm_retry"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // Retry restarts the download only when a positive listener is
                                    // set; without one the button only closes the prompt.
                                    if (mPositiveListener != null) {
                                        mPositiveListener.onClick(dialog, id);
                                        reShow();
                                    }
                                }
                            })
                    .setNegativeButton(negativeText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    if (mNegativeListener != null) {
                                        mNegativeListener.onClick(dialog, id);
                                    } else if (mObject != null) {
                                        synchronized (mObject) {
                                            mObject.notify();
                                        }
                                    }
                                }
                            }).show();
            break;
        case DownloadDialog.updateWidget_type_download_continue:
            builder.setMessage(
                    EUExUtil.getString("plugin_uexemm_continue_upgrade_msg"))
                    .setTitle(
                            EUExUtil.getString("plugin_uexemm_continue_upgrade_prompt"))
                    .setCancelable(false)
                    .setPositiveButton(
                            EUExUtil.getString("plugin_uexemm_app_upgrade"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // As with retry, the download restarts only after a positive
                                    // listener has been called.
                                    if (mPositiveListener != null) {
                                        mPositiveListener.onClick(dialog, id);
                                        reShow();
                                    }
                                }
                            })
                    .setNegativeButton(negativeText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    if (mNegativeListener != null) {
                                        mNegativeListener.onClick(dialog, id);
                                    } else if (mObject != null) {
                                        synchronized (mObject) {
                                            mObject.notify();
                                        }
                                    }
                                }
                            }).show();
            break;
        case DownloadDialog.updateWidget_type_download_completed:
            // The completed type only shows the restart notice; it neither closes the app nor
            // touches the dialog.
            Toast.makeText(mContext,
                    EUExUtil.getString("plugin_uexemm_restart_prompt"), Toast.LENGTH_LONG)
                    .show();
            break;
        default:
            break;
        }
    }

    /**
     * Used by the positive buttons of the initial, retry and continue prompts.
     */
    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
    }

    /**
     * When set, it replaces the default mObject notify on every negative button in updateUI.
     */
    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        mNegativeListener = listener;
    }

    /**
     * Called only when cancel is pressed on a non-upgrade package, just before the continue
     * prompt.
     */
    public void setCancelledListener(DialogInterface.OnClickListener listener) {
        mCancelledListener = listener;
    }
    
    /**
     * Built once when the class loads, from the device's release and model, and sent as the
     * User-Agent of every download request.
     */
    public static final String FROYO_USERAGENT = "Mozilla/5.0 (Linux; U; Android "
            + Build.VERSION.RELEASE + "; en-us; " + Build.MODEL
            + " Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
}
