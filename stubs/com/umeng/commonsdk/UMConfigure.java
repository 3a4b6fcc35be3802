// Stand-in for UMeng's common SDK configuration: keeps the app key it was given; nothing else to set up.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

	public static final int DEVICE_TYPE_PHONE = 1;

	private static String appKey;

	public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
		appKey = appkey;
	}

	public static String getAppKey() {
		return appKey;
	}
}
