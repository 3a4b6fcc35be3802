/*
 * Builds a loading dialog in the MyDialog style that Back can cancel; it is returned unshown.
 */
package com.brabeno.kindergarten.util;

import android.app.Dialog;
import android.content.Context;

import com.brabeno.kindergarten.activity.R;

public class OutView {

	/** 加载中对话框，由调用者show/dismiss */
	public static Dialog loading(Context context) {
		Dialog dialog = new Dialog(context, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_loading);
		dialog.setCancelable(true);
		return dialog;
	}
}
