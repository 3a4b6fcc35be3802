/*
 * Downloads an APK on a background thread while a dialog shows percent progress, then hands the
 * file to the package installer. showDownloadDialog builds the dialog and starts the thread.
 * download streams into a file named after the URL's last path segment and posts every UI change
 * to the main thread through mHandler. The cancel button sets a volatile flag that the copy loop
 * checks between reads.
 */
package com.brabeno.kindergarten.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本 apk 并交给安装程序
 */
public class UpdateManager {
	private Context mContext;
	private String apkUrl;
	private File apkFile;
	private ProgressBar mProgress;
	private Dialog downloadDialog;
	/**
	 * volatile so a value set on the main thread is seen by the download thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Bound to the main looper, so posts from the worker run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context, String apkUrl) {
		this.mContext = context;
		this.apkUrl = apkUrl;
	}

	public void showDownloadDialog() {
		mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在下载新版本");
		builder.setView(mProgress);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelled = true;
			}
		});
		downloadDialog = builder.create();
		// Touches outside the dialog are ignored; cancelled is set only by the cancel button.
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		// App-specific external folder, falling back to internal storage when external storage is
		// unavailable.
		File dir = mContext.getExternalFilesDir(null);
		if (dir == null) {
			dir = mContext.getFilesDir();
		}
		apkFile = new File(dir, Uri.parse(apkUrl).getLastPathSegment());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			// getContentLength is -1 when the server sends no length; progress then stays at 0.
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(apkFile);
			byte[] buf = new byte[8192];
			int count = 0, n;
			// The flag is checked before each read, so a cancel stops after the current chunk; a
			// read of 0 or -1 also ends the loop.
			while (!cancelled && (n = is.read(buf)) > 0) {
				fos.write(buf, 0, n);
				count += n;
				// 100L keeps the product in long: 30,000,000 of 60,000,000 bytes times 100 exceeds
				// int range, while long arithmetic gives 50.
				final int progress = length > 0 ? (int) (count * 100L / length) : 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgress.setProgress(progress);
					}
				});
			}
			fos.close();
			is.close();
			conn.disconnect();
			// A cancelled download skips installation, and the partial file stays on disk.
			if (!cancelled) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						downloadDialog.dismiss();
						installApk();
					}
				});
			}
		} catch (Exception e) {
			// Any failure, such as a bad URL or no network, dismisses the dialog and shows a toast
			// on the main thread.
			Log.e("UpdateManager", "download failed: " + e);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadDialog.dismiss();
					Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK allows starting from a non-activity context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
