// Stand-in for the Ezviz camera SDK (com.videogo): what the SDK keeps about this phone (screen, file folder).
package com.videogo.util;

import android.os.Environment;

public class LocalInfo {
	private static final LocalInfo instance = new LocalInfo();
	private int screenWidth, screenHeight, navigationBarHeight;

	public static LocalInfo getInstance() {
		return instance;
	}

	public void setScreenWidthHeight(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	public void setNavigationBarHeight(int height) {
		navigationBarHeight = height;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getNavigationBarHeight() {
		return navigationBarHeight;
	}

	public String getFilePath() {
		return Environment.getExternalStorageDirectory() + "/EZOpenSDK";
	}
}
