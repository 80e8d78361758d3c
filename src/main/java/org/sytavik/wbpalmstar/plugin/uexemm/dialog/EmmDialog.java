/*
 * Shows a one-button notice that the update count has been exceeded. It posts the dialog to the
 * Activity's UI thread, so callers on any thread can use it, and the button only dismisses the
 * notice.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

public class EmmDialog {

	public EmmDialog() {
	}

	public static void showBeyondUpdateCountDialog(final Context context) {
		// Any Context that is not an Activity is ignored and nothing is shown.
		if (context instanceof Activity) {
			Activity uiThread = (Activity) context;
			Runnable showDialog = new Runnable() {

				@Override
				public void run() {
					String ok = EUExUtil
							.getString("plugin_uexemm_confirm");
					String msg = EUExUtil
							.getString("plugin_uexemm_beyond_update_count");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage(msg)
							.setTitle(
									EUExUtil.getString("plugin_uexemm_prompt_title"))
							.setCancelable(false)
							.setPositiveButton(ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).show();
				}
			};
			uiThread.runOnUiThread(showDialog);
		}
	}

}
