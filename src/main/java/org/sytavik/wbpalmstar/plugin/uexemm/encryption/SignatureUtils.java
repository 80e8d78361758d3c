package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class SignatureUtils {
	/**
	 * The lower-case hex MD5 of the app's first signing certificate; null when the app has none
	 * or it cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static String getCurrentAppIdentifier(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature counts, even for an app signed with several.
			Signature[] signatures = info.signatures;
			if (signatures == null || signatures.length == 0) {
				return null;
			}
			// 32 hex characters, unchanged as long as the signing certificate is.
			return MD5Encryption.getMD5Code(signatures[0].toByteArray());
		} catch (Exception e) {
			LogUtils.oe("getCurrentAppIdentifier", e);
			return null;
		}
	}
}
