// Stand-in for the Ezviz camera SDK (com.videogo): the cloud and the devices on it, living with the app
// (initLib starts it afresh). Every serial is an online recorder with CHANNELS cameras; a camera streams
// at the level last set for it.
package com.videogo.openapi;

import android.app.Application;
import android.text.TextUtils;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EZOpenSDK {
	static final int CHANNELS = 4;
	private static EZOpenSDK instance;
	private static boolean showLog, p2p;
	private Application application;
	private String appKey, accessToken;
	private final Map<String, Integer> levels = new HashMap<String, Integer>();

	public static void showSDKLog(boolean on) {
		showLog = on;
	}

	public static void enableP2P(boolean on) {
		p2p = on;
	}

	public static synchronized boolean initLib(Application application, String appKey) {
		instance = new EZOpenSDK();
		instance.application = application;
		instance.appKey = appKey;
		return true;
	}

	public static synchronized EZOpenSDK getInstance() {
		if (instance == null) {
			instance = new EZOpenSDK();
		}
		return instance;
	}

	public static String getVersion() {
		return "stand-in 1.0";
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public synchronized EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
		List<EZCameraInfo> cameras = new ArrayList<EZCameraInfo>();
		for (int no = 1; no <= CHANNELS; no++) {
			cameras.add(new EZCameraInfo(deviceSerial, no, levelOf(deviceSerial, no)));
		}
		return new EZDeviceInfo(cameras);
	}

	public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
		return new EZPlayer(this, deviceSerial, cameraNo);
	}

	public synchronized boolean setVideoLevel(String deviceSerial, int cameraNo, int videoLevel) throws BaseException {
		levelOf(deviceSerial, cameraNo);
		levels.put(deviceSerial + "#" + cameraNo, videoLevel);
		return true;
	}

	// A new camera streams at the balanced level.
	synchronized int levelOf(String deviceSerial, int cameraNo) throws BaseException {
		if (TextUtils.isEmpty(deviceSerial)) {
			throw new BaseException("device not exist", 120002);
		}
		if (cameraNo < 1 || cameraNo > CHANNELS) {
			throw new BaseException("camera not exist", 120001);
		}
		Integer level = levels.get(deviceSerial + "#" + cameraNo);
		return level == null ? EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED.getVideoLevel() : level;
	}
}
