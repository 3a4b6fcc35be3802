/*
 * Caches the camera and device records for one camera id so that player code can query capability,
 * video level, talk and pan, tilt and zoom support. setCameraId fills both fields by running the
 * lookups on a worker thread while the caller blocks. The getters read those fields directly, so
 * they depend on an earlier setCameraId having stored them.
 */
package com.brabeno.kindergarten.ezvideo.util;

import android.os.Handler;

import com.videogo.camera.CameraInfoEx;
import com.videogo.camera.CameraManager;
import com.videogo.cameramgt.CameraMgtCtrl;
import com.videogo.device.DeviceInfoEx;
import com.videogo.device.DeviceManager;
import com.videogo.exception.BaseException;
import com.videogo.exception.InnerException;
import com.videogo.util.LogUtil;

class StubPlayer {
	private static final String TAG = "StubPlayer";

	private DeviceInfoEx mDeviceInfoEx = null;
	private CameraInfoEx mCameraInfoEx = null;

	public void switchOperateTask(final Handler handler, final int what, final int oper) {
		
	}

	/**
	 * Loads camera and device info on a worker thread and blocks until it has finished. Returns
	 * whether both were loaded.
	 */
	public boolean setCameraId(final String cameId) {
		// The lock guards done and loaded, and the one-element arrays let the anonymous Runnable
		// write results that the waiting thread reads.
		final Object lock = new Object();
		final boolean[] done = {false};
		final boolean[] loaded = {false};
		Runnable task = new Runnable() {
			@Override
			public void run() {
				CameraInfoEx cameraInfo = CameraManager.getInstance().getAddedCameraById(cameId);
				if (null == cameraInfo) {
					try {
						// On a cache miss, the camera details are fetched and the cache is checked
						// again; if it still misses, the next check releases the caller with
						// false.
						CameraMgtCtrl.getCameraDetail(cameId);
						cameraInfo = CameraManager.getInstance().getAddedCameraById(cameId);
					} catch (BaseException e) {
						e.printStackTrace();
						LogUtil.infoLog(TAG, "startRealPlayTask:  Thread exist!");
						// Completion is signalled even on failure so the waiting caller is
						// released; camera and device info keep their previous values and false
						// is returned.
						synchronized (lock) {
							done[0] = true;
							lock.notifyAll();
						}
						return;
					}
				}
				if (null == cameraInfo) {
					synchronized (lock) {
						done[0] = true;
						lock.notifyAll();
					}
					return;
				}
				// Camera info is stored before the device lookup, so it stays set even when false
				// is returned because no device was found.
				setCameraInfo(cameraInfo);
				DeviceInfoEx deviceInfo = null;
				// If this lookup throws, null is stored as the device info and false is returned.
				try {
					deviceInfo = DeviceManager.getInstance().getDeviceInfoExById(cameraInfo.getDeviceID());
				} catch (InnerException e) {
					e.printStackTrace();
				}
				setDeviceInfo(deviceInfo);
				synchronized (lock) {
					loaded[0] = deviceInfo != null;
					done[0] = true;
					lock.notifyAll();
				}
			}
		
		};
		new Thread(task).start();
		synchronized (lock) {
			try {
				// The loop re-checks done after every wakeup, so a spurious return from wait
				// cannot end the wait before the worker signals.
				while (!done[0]) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return loaded[0];
		}
	}

	public void setCameraInfo(CameraInfoEx cameraInfo) {
		mCameraInfoEx = cameraInfo;
	}
	
	public CameraInfoEx getCameraInfo() {
		return mCameraInfoEx;
	}

	public void setDeviceInfo(DeviceInfoEx deviceInfo) {
		mDeviceInfoEx = deviceInfo;
	}

	public String getCapability() {
		// Throws NullPointerException if no camera info is stored, such as before setCameraId or
		// when its lookup failed.
		return mCameraInfoEx.getCapability();
	}

	public int getSupportTalk() {
		// Device info can be null even after camera info was stored, because a failed device
		// lookup stores null.
		return mDeviceInfoEx.getSupportTalk();
	}

	public int getSupportPtzLeftRight() {
		return mDeviceInfoEx.getSupportPtzLeftRight();
	}

	public int getVideoLevel() {
		return mCameraInfoEx.getVideoLevel();
	}

	public int getSupportSsl() {
		return 0;
	}

	public int getSupportPtzTopBottom() {
		return mDeviceInfoEx.getSupportPtzTopBottom();
	}

	public int getSoundLocalizationStatus() {
		return 0;
	}

	public void setSoundLocalizationStatus(int status) {
	}

	public int getSupportPtzZoom() {
		return mDeviceInfoEx.getSupportPtzZoom();
	}

	public int getPrivacyStatus() {
		return 0;
	}

	public void setPrivacyStatus(int status) {
		
	}

	public long getStreamFlow() {
		return 0;
	}

}
