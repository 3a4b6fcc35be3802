/*
 * Formats server timestamps given in whole seconds as date strings in the Chinese locale, and
 * formats durations as minutes:seconds.
 */
package com.brabeno.kindergarten.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化：服务器时间为秒
 */
public class DateUtil {

	/** 当前时间（秒） */
	public static long getCurrentTime() {
		return System.currentTimeMillis() / 1000;
	}

	private static String format(String pattern, long seconds) {
		// Seconds times 1000 gives the Date in milliseconds; the device's default time zone
		// applies.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000));
	}

	private static long seconds(String time) {
		try {
			return Long.parseLong(time);
		} catch (Exception e) {
			// Any unparsable input, null included, becomes 0, the epoch.
			return 0;
		}
	}

	public static String longToStringNoTime(String time) {
		return format("yyyy-MM-dd", seconds(time));
	}

	public static String longToStringNoTime_(String time) {
		return format("yyyy年MM月dd日", seconds(time));
	}

	public static String longToStringNoSec(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	/** 秒数计时 → 分:秒 */
	public static String longToStringNoYear(long seconds) {
		// Minutes are not capped at 59: 3725 seconds gives 62:05.
		return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** 毫秒时长 → 分:秒 */
	public static String longToStringNoYear_(long millis) {
		return longToStringNoYear(millis / 1000);
	}
}
