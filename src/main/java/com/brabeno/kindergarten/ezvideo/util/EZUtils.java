/*
 * Static helpers around the video SDK's device and camera beans and captured frames. They look up
 * a camera by its number, build timestamped capture paths and matching thumbnail paths, and write
 * a bitmap plus a quarter-size copy as JPEG files. A path from generateCaptureFilePath can be
 * passed to generateThumbnailFilePath, and then both paths go to saveCapturePictrue.
 */
package com.brabeno.kindergarten.ezvideo.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.videogo.exception.InnerException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EZUtils {

	public static EZCameraInfo getCameraInfoFromDevice(EZDeviceInfo deviceInfo, int cameraNo) {
		if (deviceInfo == null || deviceInfo.getCameraInfoList() == null) {
			return null;
		}
		// Returns the first camera whose number matches, or null when none match or the list is
		// absent.
		for (EZCameraInfo cameraInfo : deviceInfo.getCameraInfoList()) {
			if (cameraInfo.getCameraNo() == cameraNo) {
				return cameraInfo;
			}
		}
		return null;
	}

	/** baseDir/CaptureCache/serial/cameraId_yyyyMMddHHmmssSSS, without extension */
	public static String generateCaptureFilePath(String baseDir, String cameraId, String deviceSerial) {
		if (TextUtils.isEmpty(baseDir)) {
			return null;
		}
		// A millisecond-resolution timestamp keeps two captures taken in the same second apart;
		// the formatter uses the default locale.
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		return baseDir + "/CaptureCache/" + deviceSerial + "/" + cameraId + "_" + time;
	}

	public static String generateThumbnailFilePath(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		File file = new File(path);
		// Places the file in a thumbnails folder beside itself, so /a/b/x becomes
		// /a/b/thumbnails/x.
		return file.getParent() + "/thumbnails/" + file.getName();
	}

	public static void saveCapturePictrue(String picPath, String thumbnailPath, Bitmap bitmap) throws InnerException {
		if (!TextUtils.isEmpty(picPath)) {
			save(picPath, bitmap);
		}
		if (!TextUtils.isEmpty(thumbnailPath)) {
			// Each side is cut to a quarter and clamped to at least 1 pixel, so 640x480 gives
			// 160x120 and a 3-pixel-wide bitmap still gives width 1.
			Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 4),
					Math.max(1, bitmap.getHeight() / 4), true);
			save(thumbnailPath, thumbnail);
			// Only the scaled copy is recycled; the caller's bitmap stays usable.
			thumbnail.recycle();
		}
	}

	private static void save(String path, Bitmap bitmap) throws InnerException {
		File file = new File(path);
		// Creates missing folders, such as CaptureCache/serial or thumbnails, before the stream
		// opens.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			// A failure to open the file is reported as the SDK's InnerException with code 0.
			throw new InnerException("save picture failed: " + path, 0);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
