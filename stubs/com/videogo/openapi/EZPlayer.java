// Stand-in for the Ezviz camera SDK (com.videogo): the live player of one camera. It connects and
// reports to the screen's Handler as the SDK does (125, 126, 127, then 102 playing, 103 with the error
// code in arg1 when the camera is not there); captures are frames of the camera's picture at its
// level's size; a local recording writes a frame every 200 ms to the file until it is stopped.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.exception.BaseException;
import com.videogo.widget.CustomRect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EZPlayer {
	private final EZOpenSDK sdk;
	private final String deviceSerial;
	private final int cameraNo;
	private Handler handler;
	private SurfaceHolder holder;
	private int session;
	private boolean playing, sound, talk;
	private CustomRect region;
	private Thread recorder;
	private volatile boolean recording;

	EZPlayer(EZOpenSDK sdk, String deviceSerial, int cameraNo) {
		this.sdk = sdk;
		this.deviceSerial = deviceSerial;
		this.cameraNo = cameraNo;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Only stored: nothing is drawn on it, while the SDK renders the live video onto this surface.
	 */
	public void setSurfaceHold(SurfaceHolder holder) {
		this.holder = holder;
	}

	public synchronized boolean startRealPlay() {
		final int mySession = ++session;
		final Handler h = handler;
		new Thread() {
			@Override
			public void run() {
				for (int what : new int[] { 125, 126, 127, 102 }) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					int error = 0;
					synchronized (EZPlayer.this) {
						if (mySession != session) {
							return;
						}
						if (what == 102) {
							try {
								sdk.levelOf(deviceSerial, cameraNo);
								playing = true;
							} catch (BaseException e) {
								error = e.getErrorCode();
							}
						}
					}
					if (h == null) {
						return;
					}
					if (error != 0) {
						h.obtainMessage(103, error, 0).sendToTarget();
						return;
					}
					h.sendEmptyMessage(what);
				}
			}
		}.start();
		return true;
	}

	public boolean stopRealPlay() {
		synchronized (this) {
			session++;
			playing = false;
		}
		stopLocalRecord();
		return true;
	}

	/**
	 * Only a flag: no sound plays, unlike the SDK.
	 */
	public boolean openSound() {
		sound = true;
		return true;
	}

	public boolean closeSound() {
		sound = false;
		return true;
	}

	/**
	 * Only a flag: no two-way audio starts.
	 */
	public boolean startVoiceTalk() {
		talk = true;
		return true;
	}

	public boolean stopVoiceTalk() {
		talk = false;
		return true;
	}

	public void setDisplayRegion(boolean enable, CustomRect original, CustomRect current) throws BaseException {
		region = enable ? current : null;
	}

	/**
	 * A solid-colour frame sized by the level, not a picture from the stream as in the SDK.
	 */
	public Bitmap capturePicture() {
		int level;
		synchronized (this) {
			if (!playing) {
				return null;
			}
			try {
				level = sdk.levelOf(deviceSerial, cameraNo);
			} catch (BaseException e) {
				return null;
			}
		}
		int width = 320 << level;
		Bitmap frame = Bitmap.createBitmap(width, width * 9 / 16, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.HSVToColor(new float[] { (deviceSerial.hashCode() + cameraNo * 90) & 0xff, 0.5f, 0.8f }));
		return frame;
	}

	/**
	 * Writes back-to-back JPEG frames, not a video file as the SDK records.
	 */
	public synchronized boolean startLocalRecordWithFile(final String path) {
		if (!playing || recorder != null) {
			return false;
		}
		final OutputStream out;
		try {
			out = new FileOutputStream(path);
		} catch (IOException e) {
			return false;
		}
		recording = true;
		recorder = new Thread() {
			@Override
			public void run() {
				try {
					do {
						Bitmap frame = capturePicture();
						if (frame != null) {
							frame.compress(Bitmap.CompressFormat.JPEG, 60, out);
							frame.recycle();
						}
						Thread.sleep(200);
					} while (recording);
				} catch (InterruptedException e) {
				} finally {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		};
		recorder.start();
		if (handler != null) {
			handler.obtainMessage(107, path).sendToTarget();
		}
		return true;
	}

	public boolean stopLocalRecord() {
		Thread t;
		synchronized (this) {
			t = recorder;
			recorder = null;
			recording = false;
		}
		if (t == null) {
			return false;
		}
		try {
			t.join(2000);
		} catch (InterruptedException e) {
		}
		return true;
	}
}
