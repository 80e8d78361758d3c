package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without a title bar, used for the shield layer.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context);
		// Must come before any content is set, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
