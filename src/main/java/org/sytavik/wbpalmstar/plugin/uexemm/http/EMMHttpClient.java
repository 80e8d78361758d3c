/*
 * Sends the plugin's HTTP and HTTPS requests through HttpURLConnection and hands back the status
 * code and body text, or saves a GET body to a file. Every request opens its connection through
 * getHttpURLConnection, which picks a plain, certificate-backed or CA-certificate HTTPS connection
 * from the URL scheme and the static certificate state. Each request then gets the common app
 * headers and the WebView cookie for its URL before the body is written and the response read. The
 * certificate state is static and shared by every call, so setCertificate or setAppCanCertificate
 * must run before any request that needs it. The strategy report methods build a URL from a
 * resource host and post the app id through the form-encoded path.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.HttpRequrstResult;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Every member is static, so all callers share one set of certificate settings and one client
 * list.
 */
public class EMMHttpClient implements EMMConsts {

    private static final boolean DEBUG = true;

    /**
     * close() shuts down and empties this list.
     */
    private static List<HttpClient> httpClients = new ArrayList<HttpClient>();
    /**
     * Certificate for HTTPS requests made with isCaAuth set; while it is null such requests get no
     * connection and return an empty result.
     */
    private static AppCanCertInfo mCertInfo = null;
    private static String TAG = "EMMHttpClient";

    /**
     * Adds the headers every request carries: Accept for any type, two verify codes from
     * EMMUtils.getAppVerifyCode and the app id.
     */
    private static void addHttpURLConnectionHeader(
            HttpURLConnection httpConnection, WWidgetData wData) {
        httpConnection.addRequestProperty("Accept", "*/*");
        // Each header reads the clock on its own, so the two codes can be built from different
        // milliseconds.
        httpConnection.setRequestProperty("varifyApp", EMMUtils.getAppVerifyCode(wData, System.currentTimeMillis() + ""));
        httpConnection.setRequestProperty("appverify", EMMUtils.getAppVerifyCode(wData, System.currentTimeMillis() + ""));
        // wData must be non-null; callers run this outside their try block, so an exception here
        // reaches their caller.
        httpConnection.setRequestProperty("x-mas-app-id", wData.m_appId);
    }

    /**
     * Posts the pairs form-encoded in UTF-8; isCaAuth chooses the CA certificate for https URLs.
     */
    public static HttpRequrstResult sendPostDataByNameValuePair(String url,
                                                                List<NameValuePair> nameValuePairs, Context mCtx, WWidgetData wData,
                                                                boolean isCaAuth) {

        return sendHttpRequest(nameValuePairs, url, mCtx, wData, isCaAuth,
                "application/x-www-form-urlencoded", "POST");
    }

    /**
     * Posts the string as an octet-stream body and never uses the CA certificate.
     */
    public static HttpRequrstResult sendPostData(String data, String url, Context mCtx, WWidgetData wData) {
        return sendHttpRequest(data, url, mCtx, wData, false,
                "application/octet-stream", "POST");
    }

    /**
     * The empty data means no body is written, and the null content type means no Content-Type
     * header is set.
     */
    public static HttpRequrstResult getGetData(String url, Context mCtx, WWidgetData wData) {
        return sendHttpRequest("", url, mCtx, wData, false,
                null, "GET");
    }

    /**
     * Form or raw-pair variant; the result carries code -1 and empty text until the response code
     * is read, and the finally block stores whatever was reached even after an exception.
     */
    private static HttpRequrstResult sendHttpRequest(
            List<NameValuePair> nameValuePairs, String url, Context mCtx,
            WWidgetData wData, boolean isCaAuth, String contentType,
            String requestMethod) {
        LogUtils.logDebug(DEBUG, "sendHttpRequest url:" + url);
        HttpURLConnection httpConnection = getHttpURLConnection(mCtx, url, isCaAuth);
        HttpRequrstResult result = new HttpRequrstResult();
        if (httpConnection != null) {
            addHttpURLConnectionHeader(httpConnection, wData);
            // Cookies come from the WebView CookieManager shared with setCookie, so a session set
            // by a page is sent here too.
            String cookie = getCookie(url);
            if (!TextUtils.isEmpty(cookie))
                httpConnection.setRequestProperty("Cookie", cookie);
            if (!TextUtils.isEmpty(contentType))
                httpConnection.setRequestProperty("Content-Type", contentType);
            LogUtils.logDebug(DEBUG, "httpRequest header:" + httpConnection.getRequestProperties().toString());
            String responesRes = "";
            int responesCode = -1;
            try {
                httpConnection.setRequestMethod(requestMethod);
                // UrlEncodedFormEntity encodes the pairs as name=value joined by '&', with a space
                // sent as '+', e.g. appId "a b" becomes "appId=a+b"; the entity stream is copied
                // in 8192-byte chunks.
                if ("application/x-www-form-urlencoded".equals(contentType)) {
                    HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs,
                            "UTF-8");
                    InputStream in = entity.getContent();
                    byte[] buffer = new byte[8192];
                    // setDoOutput must come before getOutputStream, which HttpURLConnection
                    // otherwise rejects with a ProtocolException.
                    httpConnection.setDoOutput(true);
                    OutputStream os = httpConnection.getOutputStream();
                    while (true) {
                        int len = in.read(buffer);
                        if (len < 0) {
                            break;
                        }
                        os.write(buffer, 0, len);
                        os.flush();
                    }
                } else {
                    // For any other content type the pairs are flattened by EMMDataParser and
                    // written in the platform default charset; an empty string sends no body.
                    String data = EMMDataParser.NameValuePairList2Sting(nameValuePairs);
                    if (!TextUtils.isEmpty(data)) {
                        byte[] buffer = data.getBytes();
                        httpConnection.setDoOutput(true);
                        OutputStream os = httpConnection.getOutputStream();
                        os.write(buffer, 0, buffer.length);
                        os.flush();
                    }
                }
                // This sends the request and blocks, bounded by the 40-second timeouts set when
                // the connection was opened.
                responesCode = httpConnection.getResponseCode();
                LogUtils.log("responesCode = " + responesCode + " url:" + url);
                // HttpURLConnection.getInputStream throws for status 400 and above, so an error
                // status such as 404 returns its code with empty text.
                responesRes = InputStreamUtils
                        .InputStreamTOString(httpConnection.getInputStream());

                LogUtils.logDebug(DEBUG, "res:" + responesRes + " url:" + url);
            } catch (Exception e) {
                LogUtils.log("sendHttpRequest Exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                result.setResult(responesRes);
                result.setStatusCode(responesCode);
                try {
                    httpConnection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } else {
            LogUtils.logError("sendHttpRequest get HttpRequrstResult error!");
        }
        return result;
    }

    /**
     * Raw-string variant with the same flow; a null or empty string writes no body, which is how
     * GET requests are sent.
     */
    private static HttpRequrstResult sendHttpRequest(String data, String url,
                                                     Context mCtx, WWidgetData wData, boolean isCaAuth,
                                                     String contentType, String requestMethod) {
        LogUtils.logDebug(DEBUG, "sendHttpRequest url:" + url);
        HttpURLConnection httpConnection = getHttpURLConnection(mCtx, url, isCaAuth);
        HttpRequrstResult result = new HttpRequrstResult();
        if (httpConnection != null) {
            addHttpURLConnectionHeader(httpConnection, wData);
            String cookie = getCookie(url);
            if (!TextUtils.isEmpty(cookie))
                httpConnection.setRequestProperty("Cookie", cookie);
            if (!TextUtils.isEmpty(contentType))
                httpConnection.setRequestProperty("Content-Type", contentType);
            LogUtils.logDebug(DEBUG, "httpRequest header:" + httpConnection.getRequestProperties().toString());
            LogUtils.logDebug(DEBUG, "httpRequest data:" + data);
            String responesRes = "";
            int responesCode = -1;
            try {
                httpConnection.setRequestMethod(requestMethod);
                if (!TextUtils.isEmpty(data)) {
                    byte[] buffer = data.getBytes();
                    httpConnection.setDoOutput(true);
                    OutputStream os = httpConnection.getOutputStream();
                    os.write(buffer, 0, buffer.length);
                    os.flush();
                }
                responesCode = httpConnection.getResponseCode();
                LogUtils.log("responesCode = " + responesCode + " url:" + url);
                responesRes = InputStreamUtils.InputStreamTOString(httpConnection.getInputStream());
                LogUtils.logDebug(DEBUG, "res:" + responesRes + " url:" + url);
            } catch (Exception e) {
                LogUtils.log("sendHttpRequest Exception:" + e.getMessage());
                e.printStackTrace();
            } finally {
                result.setResult(responesRes);
                result.setStatusCode(responesCode);
                try {
                    httpConnection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } else {
            LogUtils.logError("sendHttpRequest get HttpRequrstResult error!");
        }
        return result;
    }

    /**
     * Downloads the GET body into file and returns true only for status 200 with at least one byte
     * received.
     */
    public static boolean getGetFileData(String url, Context mCtx, WWidgetData wData, File file) {

        LogUtils.logDebug(DEBUG, "getGetFileData url:" + url);
        boolean isSuccess = false;
        OutputStream os = null;
        InputStream in = null;
        // false means no CA certificate; the connection follows the same scheme and certificate
        // rules as the other requests.
        HttpURLConnection httpConnection = getHttpURLConnection(mCtx, url, false);
        if (httpConnection == null) {
            LogUtils.logError("getGetFileData get HttpURLConnection error!");
            return false;
        }
        addHttpURLConnectionHeader(httpConnection, wData);
        String cookie = getCookie(url);
        if (!TextUtils.isEmpty(cookie))
            httpConnection.setRequestProperty("Cookie", cookie);
        LogUtils.logDebug(DEBUG, "getGetFileData header\uff1a" + httpConnection.getRequestProperties().toString());
        try {
            httpConnection.setRequestMethod("GET");
            int responesCode = httpConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responesCode) {
                in = httpConnection.getInputStream();
                // The file is created or truncated only after a 200, so any other status leaves an
                // existing file as it was.
                os = new FileOutputStream(file);
                long fileSize = 0;
                byte[] buffer = new byte[4096];
                while (true) {
                    int len = in.read(buffer, 0, buffer.length);
                    if (len == -1) {
                        os.flush();
                        break;
                    } else {
                        fileSize += len;
                        os.write(buffer, 0, len);
                    }
                }
                // A 200 with an empty body returns false although the file now exists and is
                // empty; an exception partway leaves the bytes written so far.
                isSuccess = fileSize > 0;
            } else {
                LogUtils.logError("getGetFileData error code = " + responesCode);
            }
            LogUtils.log("responesCode = " + responesCode);

        } catch (Exception e) {
            LogUtils.log("sendPostJsonData Exception\uff1a" + e.getMessage());
            e.printStackTrace();
        } finally {
            // The connection is disconnected first, then each stream is closed in its own try, so
            // one failed close does not skip the other.
            try {
                httpConnection.disconnect();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Stores a cookie for the URL in the WebView cookie store that later requests read; a null
     * cookie is ignored.
     */
    public static final void setCookie(String _url, String _cookie) {
        if (_cookie != null) {
            CookieManager.getInstance().setCookie(_url, _cookie);
            // CookieSyncManager.getInstance throws IllegalStateException unless
            // CookieSyncManager.createInstance has been called.
            CookieSyncManager.getInstance().sync();
        }
    }

    private static final String getCookie(String _url) {
        // Returns null when no cookie matches; callers test with TextUtils.isEmpty before setting
        // the header.
        return CookieManager.getInstance().getCookie(_url);
    }

    /**
     * Public and directly writable; when true, https requests without isCaAuth use the password
     * and path below.
     */
    public static boolean mIsCertificate = false;
    private static String mPassWord = null;
    private static String mPath = null;

    /**
     * The values apply to every later request; ctx is not stored.
     */
    public static void setCertificate(boolean isCertificate, String cPassWord, String cPath, Context ctx) {
        mIsCertificate = isCertificate;
        mPassWord = cPassWord;
        mPath = cPath;
    }

    /** The password of the client certificate given to setCertificate. */
    public static String getCertificatePassWord() {
        return mPassWord;
    }

    /** The path of the client certificate given to setCertificate. */
    public static String getCertificatePath() {
        return mPath;
    }

    /**
     * Passing null clears the certificate, after which requests with isCaAuth set get no
     * connection.
     */
    public static void setAppCanCertificate(AppCanCertInfo certInfo) {
        mCertInfo = certInfo;
    }

    /**
     * Shuts down each client's connection manager, then empties the list; HttpURLConnection
     * requests are not affected.
     */
    public static void close() {
        for (HttpClient httpClient : httpClients) {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        httpClients.clear();
    }

    /**
     * Opens a plain connection for http URLs; for https uses the configured
     * certificate, or the CA certificate when isCaAuth is set.
     * Returns null on failure.
     */
    private static HttpURLConnection getHttpURLConnection(Context mCtx, String urlStr, boolean isCaAuth) {
        HttpURLConnection httpConnection = null;
        try {
            if (!TextUtils.isEmpty(urlStr)) {
                URL url = new URL(urlStr);

                if (urlStr.startsWith("http://")) {
                    httpConnection = (HttpURLConnection) url.openConnection();
                } else {
                    if (!isCaAuth) {
                        if (mIsCertificate) {
                            httpConnection = Http.getHttpsURLConnectionWithCert(url, mPassWord, mPath, mCtx);
                        } else {
                            httpConnection = Http.getHttpsURLConnection(url);
                        }
                    } else {
                        if (mCertInfo != null) {
                            httpConnection = Http.getHttpsURLConnectionWithCert(url, mCertInfo.getCertPwd(),
                                    mCertInfo.getCertPath(), mCtx);
                        } else {
                            LogUtils.e(TAG, LogUtils.getLineInfo() + "mCertInfo is null");
                        }
                    }
                }
            } else {
                LogUtils.logError("getHttpConnection url is null!");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (httpConnection != null) {
            // Both timeouts are 40000 ms, so a request can wait up to 40 seconds to connect and up
            // to 40 seconds on each read.
            httpConnection.setReadTimeout(40000);
            httpConnection.setConnectTimeout(40000);
        }

        return httpConnection;
    }

    /**
     * Reports that the strategy's download is starting and returns the server's answer text.
     */
    public static String updateStrategyReportBeforeDownLoad(Context context,
                                                            WWidgetData mWData, String strategyId) {
        return updateStrategyReport(context, mWData, strategyId, "/updateStrategy/{strategyId}");
    }

    /**
     * Posts the appId to the report host plus path, whose {strategyId} is replaced by strategyId,
     * and returns the answer text.
     */
    private static String updateStrategyReport(Context context,
                                               WWidgetData mWData, String strategyId, String path) {
        String result = "";
        // An empty or null strategyId sends nothing and returns "".
        if (!TextUtils.isEmpty(strategyId)) {
            // With host H and strategyId "7", the path "/updateStrategy/{strategyId}" gives the
            // URL H/updateStrategy/7.
            String url = (ResoureFinder.getInstance().getString(context,
                    "widget_startup_report_host") + path)
                    .replace("{strategyId}", strategyId);
            LogUtils.logDebug(DEBUG, "updateStrategyReport url:" + url);
            List<NameValuePair> nameValuePairsReport = new ArrayList<NameValuePair>();
            nameValuePairsReport.add(new BasicNameValuePair("appId",
                    mWData.m_appId));
            // This blocks on the network, so it must not run on the main thread, where Android
            // throws NetworkOnMainThreadException.
            result = EMMHttpClient.sendPostDataByNameValuePair(url,
                    nameValuePairsReport, context, mWData, false).getResult();
        }

        // mWData must be non-null even when no request is sent, because its m_appId is read here.
        LogUtils.logDebug(DEBUG, "updateStrategyReport appId:"
                + mWData.m_appId + " strategyId:" + strategyId + " result:"
                + result);
        return result;
    }

    /**
     * Same as the pre-download report, but posts to the updateStrategyCompleted path once the
     * download has finished.
     */
    public static String updateStrategyReportDownLoadCompleted(
            Context context, WWidgetData mWData, String strategyId) {
        return updateStrategyReport(context, mWData, strategyId, "/updateStrategyCompleted/{strategyId}");
    }
}
