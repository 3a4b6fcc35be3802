/*
 * Holds a global flag and deletes a file or a whole folder tree, children first so each folder is
 * empty by the time it is deleted.
 */
package com.brabeno.kindergarten.util;

import java.io.File;

public class Tools {
	/** 切换学校后首页需要重新读取数据 */
	public static boolean is_read_data = false;

	public static void deleteFile(File file) {
		// A null or missing file is a no-op.
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteFile(f);
				}
			}
		}
		file.delete();
	}
}
