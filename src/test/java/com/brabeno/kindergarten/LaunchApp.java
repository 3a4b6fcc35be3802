/*
 * Renders app screens under Robolectric to PNG files and prints their visible texts. launch drives
 * the flow, show measures and draws one activity's window, and texts walks its view tree. The
 * login branch relies on TestSupport.waitUntil pumping the main looper, so that the reply handled
 * on a worker thread can start the next activity.
 */
package com.brabeno.kindergarten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.LoginActivity;
import com.brabeno.kindergarten.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would (MyApplication, then the launcher LoginActivity) against the backend
 * stand-in, writes a PNG of the screen to target/ and prints its texts. With -Dlogin=PHONE it also logs
 * that seeded account in (password 123456) and shows the next screen the same way.
 * Run: mvn test -Dtest=LaunchApp [-Dlogin=13800000001]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		TestSupport.backend();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		show(login, "login");
		String phone = System.getProperty("login", "");
		if (!phone.isEmpty()) {
			((EditText) login.findViewById(R.id.et_username)).setText(phone);
			((EditText) login.findViewById(R.id.et_pw)).setText("123456");
			login.findViewById(R.id.login).performClick();
			// Peeking leaves the queued Intent in place, so getNextStartedActivity on the next
			// line still gets it.
			TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
			Intent next = shadowOf(login).getNextStartedActivity();
			// Robolectric only records started activities, so the class named in the recorded
			// Intent is built here with that same Intent, which passes its extras on.
			Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// A condition that is always true returns after one idle of the main looper. Idling,
			// sleeping 1.5 s for worker-thread replies and idling again lets their callbacks fill
			// the screen before it is drawn.
			TestSupport.waitUntil(() -> true);
			Thread.sleep(1500);
			TestSupport.waitUntil(() -> true);
			show(home, "home");
		}
	}

	private static void show(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// Nothing lays the window out for a real display here, so the decor view is measured at
		// exactly 720 by 1280 and laid out at that size, matching the bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + a.getClass().getSimpleName() + " (" + file + ")");
		texts(root);
	}

	private static void texts(View v) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence hint = ((TextView) v).getHint();
			// Text is printed when it is non-empty; otherwise the hint is printed in brackets; an
			// empty view with no hint prints nothing.
			if (t.length() > 0) {
				System.out.println(t);
			} else if (hint != null) {
				System.out.println("[" + hint + "]");
			}
		}
		// Children are visited depth-first in child order, so the printed order follows the layout
		// tree.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
