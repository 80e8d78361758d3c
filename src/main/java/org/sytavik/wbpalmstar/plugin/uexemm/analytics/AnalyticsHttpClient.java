package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * Apache HttpClient access for the analytics reports and downloads. The certificate settings are
 * EMMHttpClient's and apply to every later https client; close() shuts down every client still
 * open.
 */
@SuppressWarnings("deprecation")
public class AnalyticsHttpClient {
	private static final String TAG = "AnalyticsHttpClient";

	/**
	 * Every client from getAnalyticsHttpClientEx until sendPostData finishes with it or close()
	 * runs; guarded by locking the list itself.
	 */
	private static final List<HttpClient> httpClients = new ArrayList<HttpClient>();

	/**
	 * Sets the PKCS12 client certificate used for https: its password and its path, a file path
	 * or "file:///android_asset/...". EMMHttpClient keeps it, and its EMM requests use it as well.
	 */
	public static void setCertificate(boolean isCertificate, String cPassWord, String cPath, Context ctx) {
		EMMHttpClient.setCertificate(isCertificate, cPassWord, cPath, ctx);
	}

	/**
	 * Posts the data (UTF-8) to the url and returns the server's answer text, null on failure.
	 */
	public static String sendPostData(String data, String url, Context ctx) {
		String res = null;
		HttpClient httpClient = getAnalyticsHttpClientEx(ctx);
		try {
			HttpPost httpPost = new HttpPost(url);
			// Sent as raw UTF-8 bytes, not as a form; null data throws inside the try and gives
			// null.
			ByteArrayEntity entity = new ByteArrayEntity(data.getBytes("UTF-8"));
			entity.setContentType("application/octet-stream");
			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost);
			int code = response.getStatusLine().getStatusCode();
			LogUtils.i(TAG, "sendPostData responseCode: " + code + " url: " + url);
			HttpEntity resEntity = response.getEntity();
			// Any status other than 200, or no body, gives null, the same as a failure.
			if (code == HttpStatus.SC_OK && resEntity != null) {
				res = InputStreamUtils.InputStreamTOString(resEntity.getContent());
			}
		} catch (Exception e) {
			LogUtils.oe("sendPostData", e);
		} finally {
			// Runs on success and failure alike, so each post's client leaves the list and is shut
			// down.
			synchronized (httpClients) {
				httpClients.remove(httpClient);
			}
			httpClient.getConnectionManager().shutdown();
		}
		return res;
	}

	/**
	 * A new client for http and https; https uses the client certificate set by setCertificate,
	 * when there is one. The client is kept until close().
	 */
	public static HttpClient getAnalyticsHttpClientEx(Context ctx) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, AnalyticsConstants.TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, AnalyticsConstants.TIME_OUT);
		String path = EMMHttpClient.getCertificatePath();
		// Without a certificate, or when loading it fails, https keeps the default scheme and
		// sends no client certificate; the failure is only logged.
		if (EMMHttpClient.mIsCertificate && path != null) {
			try {
				String password = EMMHttpClient.getCertificatePassWord();
				SSLSocketFactory socketFactory = new SSLSocketFactory(Http.getKeyStore(password, path, ctx), password);
				// Only port 443 uses the certificate factory.
				httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, socketFactory));
			} catch (Exception e) {
				LogUtils.oe("getAnalyticsHttpClientEx certificate", e);
			}
		}
		synchronized (httpClients) {
			httpClients.add(httpClient);
		}
		return httpClient;
	}

	/**
	 * Shuts down every client still open and forgets them.
	 */
	public static void close() {
		synchronized (httpClients) {
			// Also shuts down clients that a running sendPostData is still using.
			for (HttpClient httpClient : httpClients) {
				httpClient.getConnectionManager().shutdown();
			}
			httpClients.clear();
		}
	}
}
