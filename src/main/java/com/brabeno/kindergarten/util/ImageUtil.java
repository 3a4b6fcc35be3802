/*
 * Bitmap helpers: take and crop a video's first frame, write a bitmap to a file and then report
 * the path through a Handler, and scale to a given width while keeping the aspect ratio.
 */
package com.brabeno.kindergarten.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * 图片工具
 */
public class ImageUtil {

	/** 取视频第一帧并缩放，取不到时返回null **/
	public static Bitmap createVideoThumbnail(String path, int width, int height) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Paths starting with http use the overload with a header map, which accepts network
			// URLs; other paths are read as local files.
			if (path.startsWith("http")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			bitmap = retriever.getFrameAtTime(0);
		} catch (Exception e) {
			Log.e("ImageUtil", "createVideoThumbnail:" + e);
		} finally {
			try {
				// release sits in finally so the retriever is freed even when setting the source
				// or grabbing the frame throws.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bitmap != null) {
			// extractThumbnail centre-crops to exactly width x height; OPTIONS_RECYCLE_INPUT
			// recycles the full frame, so only the returned bitmap may be used.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}

	/** 保存图片到dir+fileName，然后通知handler(what=0, obj=路径) **/
	public static void saveBitmap(Context context, String dir, String fileName, Bitmap bitmap, Handler handler) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// dir is concatenated directly and must end with a separator: "a/b/" plus "x.jpg" gives
		// "a/b/x.jpg".
		String path = dir + fileName;
		if (bitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(path);
				// A name ending in .png, in any case, saves as PNG; anything else saves as JPEG at
				// quality 90, a value PNG ignores.
				Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
						: Bitmap.CompressFormat.JPEG;
				bitmap.compress(format, 90, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				Log.e("ImageUtil", "saveBitmap:" + e);
			}
		}
		// The message is sent even when the bitmap was null or saving threw, so obj is the
		// intended path, not proof that the file exists.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = 0;
			msg.obj = path;
			handler.sendMessage(msg);
		}
	}

	/** 按宽度等比缩放 **/
	public static Bitmap scaleWidthImg(Bitmap src, int width) {
		// A 400x300 source at width 200 gets height 300*200/400 = 150; the max with 1 stops
		// extreme ratios from giving height 0.
		int height = src.getHeight() * width / src.getWidth();
		return Bitmap.createScaledBitmap(src, width, Math.max(height, 1), true);
	}
}
