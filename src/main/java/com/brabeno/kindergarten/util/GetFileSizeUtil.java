/*
 * Sums the byte size of a file, or of everything under a folder recursively, and formats it with
 * 1024-based units.
 */
package com.brabeno.kindergarten.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件或文件夹大小
 */
public class GetFileSizeUtil {

	public static String getAutoFileOrFilesSize(String path) {
		return formatSize(getSize(new File(path)));
	}

	private static long getSize(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles gives null for a missing path or an unreadable folder, which then counts as 0.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}

	private static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		if (size == 0) {
			return "0B";
		} else if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			// 1536 bytes gives 1536/1024 = 1.5, formatted with two decimals as 1.50KB.
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1073741824) {
			return df.format(size / 1048576.0) + "MB";
		}
		return df.format(size / 1073741824.0) + "GB";
	}
}
