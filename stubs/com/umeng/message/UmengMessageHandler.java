// Stand-in for UMeng push's message handler: by default a notification push is shown as a plain notification.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Shows each notification push as a plain notification, numbering ids from 1.
 */
public class UmengMessageHandler {

	private static final String CHANNEL = "push";
	private static int nextId = 1;

	public void dealWithNotificationMessage(Context context, UMessage msg) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
			return;
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, "push", NotificationManager.IMPORTANCE_DEFAULT));
		Notification n = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(msg.title)
				.setContentText(msg.text)
				.setAutoCancel(true)
				.build();
		nm.notify(nextId++, n);
	}

	public void dealWithCustomMessage(Context context, UMessage msg) {
	}
}
