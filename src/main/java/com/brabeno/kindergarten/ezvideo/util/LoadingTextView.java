package com.brabeno.kindergarten.ezvideo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The loading percent shown over the play view. */
public class LoadingTextView extends TextView {

	public LoadingTextView(Context context) {
		super(context);
	}

	public LoadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
