// Stand-in for UMeng's PushAgent: registers with a device token made on this machine, keeps the app's handlers,
// and lets a push arrive here through deliver (a notification push) and click (the user taps it).
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import java.util.UUID;

public class PushAgent {

	private static PushAgent instance;

	private final Context context;
	private final TagManager tagManager = new TagManager();
	private String registrationId = "";
	private boolean enabled = true;
	private UmengMessageHandler messageHandler = new UmengMessageHandler();
	private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

	private PushAgent(Context context) {
		this.context = context;
	}

	/** One agent a process (under Robolectric each test's application counts as a new process). */
	public static synchronized PushAgent getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app)
			instance = new PushAgent(app);
		return instance;
	}

	public void onAppStart() {
	}

	/** Makes the device token at the first call and keeps it; the callback answers on the main thread. */
	public void register(final IUmengRegisterCallback callback) {
		if (registrationId.isEmpty())
			registrationId = UUID.randomUUID().toString().replace("-", "");
		final String token = registrationId;
		new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(token));
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void enable(final IUmengCallback callback) {
		enabled = true;
		new Handler(Looper.getMainLooper()).post(callback::onSuccess);
	}

	public void disable(final IUmengCallback callback) {
		enabled = false;
		new Handler(Looper.getMainLooper()).post(callback::onSuccess);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		messageHandler = handler;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		clickHandler = handler;
	}

	public TagManager getTagManager() {
		return tagManager;
	}

	/** A notification push arrives: handed to the message handler when push is enabled. Returns whether it was. */
	public boolean deliver(UMessage msg) {
		if (!enabled)
			return false;
		messageHandler.dealWithNotificationMessage(context, msg);
		return true;
	}

	/** The user taps a push notification: handed to the click handler. */
	public void click(UMessage msg) {
		clickHandler.dealWithCustomAction(context, msg);
	}
}
