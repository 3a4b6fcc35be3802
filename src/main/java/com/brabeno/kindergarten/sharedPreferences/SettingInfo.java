/*
 * Keeps two string settings, network status and message status, in a private SharedPreferences
 * file reached through a lazily created singleton. Each setter commits synchronously, and each
 * getter returns an empty string when its key was never written.
 */
package com.brabeno.kindergarten.sharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingInfo {
	public static String DATAFILENAME = "SettingInfo";
	private Context mContext;
	private static SettingInfo mSettingInfo;
	public static SharedPreferences mSpf;

	private SettingInfo(Context context) {
		this.mContext = context;
		mSpf = context.getSharedPreferences(DATAFILENAME, context.MODE_PRIVATE);
	}

	/**
	 * The first call, made while no instance exists, opens the file with its context; later
	 * contexts are ignored.
	 */
	public static SettingInfo getDefaultInstant(Context context) {
		if (null == mSettingInfo) {
			mSettingInfo = new SettingInfo(context);
		}
		return mSettingInfo;
	}

	public void setNetworkStatus(String network) {
		mSpf.edit().putString("network_status", network).commit();
	}

	public String getNetworkStatus() {
		return mSpf.getString("network_status", "");
	}

	public void setMessageStatus(String message) {
		mSpf.edit().putString("message_status", message).commit();
	}

	public String getMessageStatus() {
		return mSpf.getString("message_status", "");
	}
}
