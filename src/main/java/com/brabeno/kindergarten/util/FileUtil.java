/*
 * Builds file paths under fixed folders on external storage, creating the folders first, and
 * copies one file to another path.
 */
package com.brabeno.kindergarten.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 相册文件(sd卡kankan目录)
 */
public class FileUtil {

	/** kankan/相册名/文件名，相册目录不存在时创建 **/
	public String createKanKanFile(String folderName, String fileName) {
		// mkdirs also creates every missing parent, so a folderName with slashes yields nested
		// folders.
		File dir = new File(Environment.getExternalStorageDirectory() + "/kankan/" + folderName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Only the path is returned; the file itself is not created here.
		return dir.getPath() + "/" + fileName;
	}

	/** 视频封面：KANKAN_TEMP/文件名 **/
	public String createKanKanFileTEMP(String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/KANKAN_TEMP");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getPath() + "/" + fileName;
	}

	public boolean copyFile(String srcPath, String destPath) {
		// A null or missing source returns false without touching the destination.
		if (srcPath == null || !new File(srcPath).exists()) {
			return false;
		}
		try {
			InputStream in = new FileInputStream(srcPath);
			OutputStream out = new FileOutputStream(destPath);
			// Copies in 8 KB chunks, creating or overwriting the destination; any I/O error is
			// logged and returned as false.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			Log.e("FileUtil", "copyFile:" + e);
			return false;
		}
	}
}
