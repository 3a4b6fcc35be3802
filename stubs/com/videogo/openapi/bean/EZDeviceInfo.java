// Stand-in for the Ezviz camera SDK (com.videogo): a device (camera or recorder) as the cloud describes it.
package com.videogo.openapi.bean;

import java.util.List;

public class EZDeviceInfo {
	private final List<EZCameraInfo> cameraInfoList;

	public EZDeviceInfo(List<EZCameraInfo> cameraInfoList) {
		this.cameraInfoList = cameraInfoList;
	}

	public List<EZCameraInfo> getCameraInfoList() {
		return cameraInfoList;
	}

	// A fixed camera: no pan/tilt head and no optical zoom, so the screen zooms digitally.
	public boolean isSupportPTZ() {
		return false;
	}

	public boolean isSupportZoom() {
		return false;
	}
}
