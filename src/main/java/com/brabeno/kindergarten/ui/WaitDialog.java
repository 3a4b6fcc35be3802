/*
 * A dialog using the loading layout, whose message can be replaced after construction through
 * tv_loading.
 */
package com.brabeno.kindergarten.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;

public class WaitDialog extends Dialog {

	public WaitDialog(Context context, int theme) {
		super(context, theme);
		// Content is set in the constructor so setWaitText can find tv_loading.
		setContentView(R.layout.dialog_loading);
	}

	/** 等待文字，null时显示默认文字 */
	public void setWaitText(String text) {
		((TextView) findViewById(R.id.tv_loading)).setText(text == null ? "加载中..." : text);
	}
}
