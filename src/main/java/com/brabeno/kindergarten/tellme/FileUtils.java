/*
 * Writes JPEG copies of bitmaps into a formats folder on external storage, and clears that
 * folder's files.
 */
package com.brabeno.kindergarten.tellme;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 发帖图片的压缩副本
 */
public class FileUtils {

	/**
	 * Computed once, when the class loads.
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";

	/** 保存为SDPATH/name.JPEG **/
	public static void saveBitmap(Bitmap bm, String name) throws IOException {
		File dir = new File(SDPATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Overwrites any existing file of the same name, writing at quality 90.
		FileOutputStream out = new FileOutputStream(new File(SDPATH, name + ".JPEG"));
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.flush();
		out.close();
		Log.e("FileUtils", "saveBitmap:" + SDPATH + name + ".JPEG");
	}

	/** 删除SDPATH下的文件 **/
	public static void deleteDir() {
		File dir = new File(SDPATH);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only plain files are removed; subfolders and the folder itself stay.
			if (file.isFile()) {
				file.delete();
			}
		}
	}
}
