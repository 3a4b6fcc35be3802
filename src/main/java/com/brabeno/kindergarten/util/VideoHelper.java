/*
 * Lists MP4 videos from the device media store whose paths match one of two folder patterns. The
 * query asks only for the file path column, sorted by title. It keeps a row when its path contains
 * .mp4 together with either /kankan/ or, ignoring case, dcim/camera/vid. The caller receives an
 * empty list when nothing matches.
 */
package com.brabeno.kindergarten.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.brabeno.kindergarten.entity.SDVideoInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频助手
 * 
 */
public class VideoHelper {
	
	public static final String TAG = "VideoHelper";

	/**
	 * 查询SD卡上所有的视频
	 * @param context 上下文
	 * @return 返回一个视频对象的集合，没有就是一个空集合
	 */
	public static List<SDVideoInfo> queryAllVideo(Context context){
		List<SDVideoInfo> list = new ArrayList<SDVideoInfo>();
		ContentResolver contentResolver = context.getContentResolver();
		String[] colums = { MediaStore.Video.Media.DATA };

		Cursor cursor = contentResolver
				.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, colums, null, null,
						MediaStore.Video.Media.TITLE);
		cursor.moveToFirst();
		// The loop is driven by the row count, not by moveToNext's result. An empty cursor runs
		// zero times and returns an empty list.
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			String file = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.DATA));
			Log.w(TAG, "----------------------file is: " + file);
			// && binds tighter than ||, so the test is (mp4 and kankan) or (mp4 and camera vid).
			// For example, /sdcard/DCIM/Camera/VID_1.mp4 matches but /sdcard/Movies/a.mp4 does
			// not.
			if(file.contains(".mp4") && file.contains("/kankan/")
					|| file.contains(".mp4") && file.toLowerCase().contains("dcim/camera/vid".toLowerCase())){
				SDVideoInfo videoinfo = new SDVideoInfo();
				videoinfo.setFilePath(file);
				list.add(videoinfo);			
			}
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
}
