package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Opens https connections, with or without a client certificate.
 */
public class Http {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	public static HttpsURLConnection getHttpsURLConnection(URL url) throws IOException {
		// The cast throws ClassCastException for a url that is not https.
		return (HttpsURLConnection) url.openConnection();
	}

	/**
	 * The connection presents the PKCS12 client certificate at path, opened with password. A
	 * path starting with "file:///android_asset/" names a file in the app's assets.
	 */
	public static HttpsURLConnection getHttpsURLConnectionWithCert(URL url, String password,
			String path, Context context) throws IOException, GeneralSecurityException {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The key is opened with the store's password; a null password throws a
		// NullPointerException here.
		kmf.init(getKeyStore(password, path, context), password.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the platform defaults, so the server is
		// checked as usual.
		sslContext.init(kmf.getKeyManagers(), null, null);
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		return connection;
	}

	/**
	 * Loads the PKCS12 client certificate at path, a file or "file:///android_asset/...".
	 */
	public static KeyStore getKeyStore(String password, String path, Context context)
			throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in;
		if (path.startsWith(ASSET_PREFIX)) {
			in = context.getAssets().open(path.substring(ASSET_PREFIX.length()));
		} else {
			in = new FileInputStream(path);
		}
		try {
			// A null password loads the store without one.
			keyStore.load(in, password == null ? null : password.toCharArray());
		} finally {
			// Closed even when load fails, e.g. on a wrong password.
			in.close();
		}
		return keyStore;
	}
}
