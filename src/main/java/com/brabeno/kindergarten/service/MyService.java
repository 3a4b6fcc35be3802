/*
 * Started service that counts down from 60 on the main thread, broadcasting the remaining seconds
 * once per second. It then sends a final off broadcast and stops itself.
 */
package com.brabeno.kindergarten.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 验证码倒计时：每秒发送 tick_time（flag=on，time=剩余秒数），结束时发送 flag=off 并停止
 */
public class MyService extends Service {
	private static final int COUNT = 60;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int time;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent("tick_time");
			if (time > 0) {
				intent.putExtra("flag", "on");
				intent.putExtra("time", String.valueOf(time));
				sendBroadcast(intent);
				time--;
				// Reposts itself, so broadcasts carry 60 down to 1, and the tick after them sends
				// off.
				handler.postDelayed(this, 1000);
			} else {
				intent.putExtra("flag", "off");
				sendBroadcast(intent);
				stopSelf();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start cancels any running countdown and restarts from 60, so two countdowns never
		// run at once.
		handler.removeCallbacks(tick);
		time = COUNT;
		handler.post(tick);
		// The service is not restarted after its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removes pending ticks so no broadcast follows destruction.
		handler.removeCallbacks(tick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
