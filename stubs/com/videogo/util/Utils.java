// Stand-in for the Ezviz camera SDK (com.videogo): its view and message helpers.
package com.videogo.util;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class Utils {
	// The largest size of the given height/width ratio that fits the screen; the default size when
	// the screen is not known yet.
	public static RelativeLayout.LayoutParams getPlayViewLp(double ratio, int orientation, int defWidth, int defHeight,
			int screenWidth, int screenHeight) {
		int width = screenWidth;
		int height = (int) (screenWidth * ratio);
		if (height > screenHeight) {
			height = screenHeight;
			width = (int) (screenHeight / ratio);
		}
		if (width <= 0 || height <= 0) {
			width = defWidth;
			height = defHeight;
		}
		return new RelativeLayout.LayoutParams(width, height);
	}

	public static String getErrorTip(Context context, int resId, int errorCode) {
		return context.getString(resId) + " (" + errorCode + ")";
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId, int errorCode) {
		Toast.makeText(context, getErrorTip(context, resId, errorCode), Toast.LENGTH_SHORT).show();
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
