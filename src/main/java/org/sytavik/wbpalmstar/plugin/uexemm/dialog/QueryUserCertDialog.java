package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Asks the user for the check code of the certificate to download; the button hands the code to
 * the listener, which decides what to do and when to dismiss.
 */
public class QueryUserCertDialog extends Dialog {

	private EditText mCheckCodeEdit;
	private OnDialogButtonClickListener mListener;

	public interface OnDialogButtonClickListener {
		void onDialogButtonClick(View v, String checkCode);
	}

	public QueryUserCertDialog(Context context, int styleId) {
		super(context, styleId);
		setContentView(EUExUtil.getResLayoutID("plugin_emm_query_user_cert_layout"));
		// Layout and views are looked up by name at run time, so renaming a resource breaks this
		// without a compile error.
		mCheckCodeEdit = (EditText) findViewById(EUExUtil.getResIdID("plugin_uexemm_query_user_cert_edit"));
		Button queryBtn = (Button) findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn"));
		queryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a listener the button does nothing and the dialog stays open.
				if (mListener != null) {
					// The code is passed as typed: untrimmed and possibly empty.
					mListener.onDialogButtonClick(v, mCheckCodeEdit.getText().toString());
				}
			}
		});
	}

	public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
		mListener = listener;
	}
}
