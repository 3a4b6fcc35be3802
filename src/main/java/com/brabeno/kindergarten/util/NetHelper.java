/*
 * Reports whether the active network is a connected Wi-Fi link; with no active network the result
 * is false.
 */
package com.brabeno.kindergarten.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetHelper {

	/** 当前是否连着Wi-Fi **/
	public static boolean isWiFiConnectOk(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the active network is checked, so Wi-Fi that is up but not the default network
		// counts as false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
