// Stand-in for the Ezviz camera SDK (com.videogo): the external storage checks before recording.
package com.videogo.util;

import android.os.Environment;

public class SDCardUtil {
	public static boolean isSDCardUseable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getSDCardRemainSize() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}
}
