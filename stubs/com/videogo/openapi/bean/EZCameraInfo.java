// Stand-in for the Ezviz camera SDK (com.videogo): one camera (channel) of a device as the cloud lists it.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants.EZVideoLevel;

public class EZCameraInfo {
	private final String deviceSerial;
	private final int cameraNo;
	private int videoLevel;
	private int isShared;

	public EZCameraInfo(String deviceSerial, int cameraNo, int videoLevel) {
		this.deviceSerial = deviceSerial;
		this.cameraNo = cameraNo;
		this.videoLevel = videoLevel;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public int getCameraNo() {
		return cameraNo;
	}

	public EZVideoLevel getVideoLevel() {
		for (EZVideoLevel l : EZVideoLevel.values()) {
			if (l.getVideoLevel() == videoLevel) {
				return l;
			}
		}
		return EZVideoLevel.VIDEO_LEVEL_FLUNET;
	}

	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}

	public void setIsShared(int isShared) {
		this.isShared = isShared;
	}
}
