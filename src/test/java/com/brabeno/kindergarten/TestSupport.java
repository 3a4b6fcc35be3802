package com.brabeno.kindergarten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brabeno.kindergarten.sharedPreferences.SettingInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared set-up for the tests: the backend stand-in, a signed-in account, waiting for answers. */
public final class TestSupport {
	private static Backend backend;

	/** A fresh backend for this test, with the app's HTTP pointed at it, and the app's stores bound to this test. */
	public static Backend backend() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		if (backend != null) {
			// answers still on their way to an earlier test's screens arrive now, not during this test
			long end = System.currentTimeMillis() + 10000;
			while (requestsInFlight() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf((Application) c).clearNextStartedActivities();
			ShadowToast.reset();
			backend.stop();
		}
		backend = Backend.start();
		UserInfo.mSpf = c.getSharedPreferences(UserInfo.DATAFILENAME, Context.MODE_PRIVATE);
		SettingInfo.mSpf = c.getSharedPreferences(SettingInfo.DATAFILENAME, Context.MODE_PRIVATE);
		java.lang.reflect.Field app = com.brabeno.kindergarten.manager.MyApplication.class.getDeclaredField("mInstance");
		app.setAccessible(true);
		app.set(null, c);
		return backend;
	}

	private static boolean requestsInFlight() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("xutils-http") && t.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	/** Signs a seeded account in and stores it as LoginActivity does. */
	public static UserInfo signIn(String phone) {
		JsonObject r = backend.session(phone);
		UserInfo u = UserInfo.getDefaultInstant(RuntimeEnvironment.getApplication());
		u.setUserName(phone);
		u.setToken(r.get("token").getAsString());
		u.setNickName(r.get("username").getAsString());
		u.setHeadUrl(r.get("path").getAsString());
		u.setCurrentSchoolId(r.get("school_id").getAsString());
		u.setCurrentSchoolName(r.get("school_name").getAsString());
		u.setCurrentSchoolState(r.get("school_state").getAsString());
		u.setID(r.get("id").getAsString());
		u.setServicePhone(r.get("servicephone").getAsString());
		u.setIdentity_State(r.get("identity").getAsInt());
		return u;
	}

	/** Runs the main looper until cond holds (answers arrive from worker threads); fails after 10 s. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for a shown dialog holding the view id, and answers it. */
	public static Dialog dialogWith(int id) {
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(EditText e, String text) {
		e.setText(text);
	}

	public static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
