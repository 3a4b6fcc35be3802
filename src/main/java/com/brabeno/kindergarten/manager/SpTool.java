/*
 * Static wrapper over a private preferences file named sp_tool; init must run before obtainValue,
 * which returns the string stored under the enum constant's name, or null.
 */
package com.brabeno.kindergarten.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存SDK参数等键值
 */
public class SpTool {
	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences("sp_tool", Context.MODE_PRIVATE);
	}

	public static String obtainValue(ValueKeys key) {
		return sp.getString(key.name(), null);
	}
}
