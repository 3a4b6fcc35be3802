/*
 * Shared static state for the picture selection: paths, their decoded bitmaps, the count decoded
 * so far and draft text, plus a decoder that shrinks large images.
 */
package com.brabeno.kindergarten.tellme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 发帖时选中的图片
 */
public class Bimp {
	/** 已解码的图片数 **/
	public static int max = 0;
	/** 解码后的图片，与drr一一对应 **/
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	/** 选中图片的路径，最多9张 **/
	public static List<String> drr = new ArrayList<String>();
	/**
	 * Unsent question text, kept across screens.
	 */
	public static String info = "";

	/** 按不超过1000像素的边长解码图片 **/
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int i = 0;
		// Finds the smallest power-of-two shift that brings both sides to 1000 or less; 3000x2000
		// needs i=2 and decodes at 750x500.
		while ((options.outWidth >> i) > 1000 || (options.outHeight >> i) > 1000) {
			i++;
		}
		options.inSampleSize = (int) Math.pow(2.0D, i);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A null decode, such as for a missing file, becomes an IOException so callers can drop
		// the path.
		if (bitmap == null) {
			throw new IOException("decode failed: " + path);
		}
		return bitmap;
	}
}
