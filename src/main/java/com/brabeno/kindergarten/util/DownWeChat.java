/*
 * Asks for confirmation and, on OK, starts a view intent for a fixed download page; Cancel just
 * closes the dialog.
 */
package com.brabeno.kindergarten.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 下载微信客户端：确认后打开微信下载页
 */
public class DownWeChat {
	private static final String URL = "http://weixin.qq.com/";
	private Context context;

	public DownWeChat(Context context) {
		this.context = context;
	}

	public void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("下载微信");
		builder.setMessage("将打开微信客户端下载页面");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No NEW_TASK flag is added and AlertDialog needs a window, so the context passed
				// in should be an Activity.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}
}
