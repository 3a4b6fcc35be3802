/*
 * Checks the work the app does at start and on pushes, using the Application object Robolectric
 * created. The start test runs onCreate again with push turned on, expects a registration id, and
 * checks that the crash handler the app installs passes crashes on to the handler that was there
 * before. The push test delivers UMessage payloads through the app's PushAgent and reads badges on
 * the home screen, then clicks pushes and checks which screen starts. The last test sends the
 * WeChat refresh broadcast and expects the app id to be registered.
 */
package com.brabeno.kindergarten.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.activity.LoginActivity;
import com.brabeno.kindergarten.activity.MainActivity;
import com.brabeno.kindergarten.activity.MessageActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.WebViewActivity;
import com.brabeno.kindergarten.sharedPreferences.SettingInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Issue 3, jobs 1, 9 and 10: app start, pushes, the WeChat register receiver. */
@RunWith(RobolectricTestRunner.class)
public class AppPushTest {
	/**
	 * The Application Robolectric built; the cast fails unless the manifest names MyApplication.
	 */
	private MyApplication app;

	@Before
	public void setUp() throws Exception {
		// Starts a fresh backend; its return value is not needed because the tests only reach it
		// through the app.
		TestSupport.backend();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Only custom is set; it holds the JSON text the app reads from a push.
	 */
	private static UMessage push(String custom) {
		UMessage m = new UMessage();
		m.custom = custom;
		return m;
	}

	/** The home menu row named name, as the screen shows it. */
	private static View menuRow(MainActivity main, String name) {
		// Scans the direct children of list_footer_menu by their tv_name text and answers null
		// when no row has that name, which lets waitUntil wait for the menu to load.
		ViewGroup list = (ViewGroup) main.findViewById(R.id.list_footer_menu);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void appStartRegistersPushWhenOn() {
		// Robolectric built the Application before the test, so the image loader must already be
		// set up.
		assertTrue(ImageLoader.getInstance().isInited());
		// Turns push on before onCreate runs again, so the start registers with the push service.
		SettingInfo.getDefaultInstant(app).setMessageStatus("1");
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] ended = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended[0] = e);
		app.onCreate();
		Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Keeps the handler the app installed and puts the earlier one back, so the test's catcher
		// is not left in place.
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertFalse(PushAgent.getInstance(app).getRegistrationId().isEmpty());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(login.findViewById(R.id.login).isShown());
		// a crash still reaches the platform's handler, which ends the app
		RuntimeException crash = new RuntimeException("crash");
		// A crash handed to the app's handler must come out, the same object, in the handler that
		// was default before onCreate.
		appHandler.uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, ended[0]);
	}

	@Test
	public void pushesRaiseBadgesAndOpenScreens() {
		UserInfo user = TestSupport.signIn("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu rows come from the backend, so the row is null until they load.
		TestSupport.waitUntil(() -> menuRow(main, "每周食谱") != null);
		PushAgent agent = app.getPushAgent();

		assertTrue(agent.deliver(push("{\"type\":\"1\",\"title\":\"通知\"}")));
		// Runs the main-thread work the push posted before the count and badge are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, user.getRedCount());
		TextView red = (TextView) main.findViewById(R.id.red_spot);
		assertEquals(View.VISIBLE, red.getVisibility());
		assertEquals("1", red.getText().toString());

		// A push with kind and school fields, not a type; delivered twice it must show 2 on the
		// recipe row and leave the course row without a badge.
		String kindPush = "{\"kind\":\"recipe\",\"school_id\":\"1\",\"school_name\":\"阳光幼儿园\"}";
		agent.deliver(push(kindPush));
		agent.deliver(push(kindPush));
		TestSupport.waitUntil(() -> "2".equals(((TextView) menuRow(main, "每周食谱").findViewById(R.id.red_spot)).getText().toString()));
		assertEquals(View.VISIBLE, menuRow(main, "每周食谱").findViewById(R.id.red_spot).getVisibility());
		assertEquals(View.GONE, menuRow(main, "课程安排").findViewById(R.id.red_spot).getVisibility());

		agent.click(push("{\"type\":\"1\"}"));
		assertEquals(MessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		agent.click(push("{\"type\":\"2\",\"url\":\"http://www.kindergarten-site.example/notice.html\"}"));
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.kindergarten-site.example/notice.html", web.getStringExtra("url"));
		assertEquals("通告", web.getStringExtra("title"));
		agent.click(push(kindPush));
		// A click on a kind push must start no screen at all.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void weChatRefreshRegistersApp() throws Exception {
		Field id = WXAPIFactory.class.getDeclaredField("registeredAppId");
		id.setAccessible(true);
		// Clears the static id first, so only the broadcast can set the value checked below.
		id.set(null, null);
		app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.registeredAppId());
	}
}
