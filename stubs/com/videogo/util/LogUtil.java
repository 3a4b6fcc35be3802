// Stand-in for the Ezviz camera SDK (com.videogo): its log helper.
package com.videogo.util;

import android.util.Log;

import com.videogo.constant.Config;

public class LogUtil {
	public static void debugLog(String tag, String msg) {
		if (Config.LOGGING) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
