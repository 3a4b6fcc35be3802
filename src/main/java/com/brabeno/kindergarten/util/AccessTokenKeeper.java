/*
 * Stores a Weibo OAuth token's uid, access token, refresh token and expiry in a private
 * preferences file, and rebuilds a token from the same four keys. Writer and reader must use
 * identical key names.
 */
package com.brabeno.kindergarten.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存新浪微博的授权信息
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "weibo_token";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// A null context or token writes nothing.
		if (context == null || token == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so a read made right after sees these values.
		pref.edit().putString("uid", token.getUid()).putString("access_token", token.getToken())
				.putString("refresh_token", token.getRefreshToken())
				.putLong("expires_time", token.getExpiresTime()).commit();
	}

	/** 读取授权信息，没有时返回一个无效的token **/
	public static Oauth2AccessToken readAccessToken(Context context) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Absent keys fall back to empty strings, and the expiry falls back to 0.
		token.setUid(pref.getString("uid", ""));
		token.setToken(pref.getString("access_token", ""));
		token.setRefreshToken(pref.getString("refresh_token", ""));
		token.setExpiresTime(pref.getLong("expires_time", 0));
		return token;
	}
}
