/*
 * Robolectric tests of MainActivity's Me tab and the screens it leads to, against the test
 * backend. meTab builds a fresh MainActivity, switches to the tab and returns the page3 fragment's
 * view. opens taps a view on that tab and returns the class of the activity started from main, so
 * it must follow meTab. Separate tests cover the personal data screen, sending homework and seeing
 * it as a parent, the three web page screens, and the about screen.
 */
package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.entity.HomeworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Backend;

/** Issue 9: the Me tab and the six screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
	}

	/**
	 * Set by meTab and read by opens, so after signing in again meTab builds a new activity for
	 * the new account.
	 */
	private MainActivity main;

	/** The Me tab's view, as MainActivity shows it after a tap on its tab. */
	private View meTab() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.click(main.findViewById(R.id.tab_me));
		return main.getSupportFragmentManager().findFragmentByTag("page3").getView();
	}

	private Class<?> opens(View me, int id) {
		TestSupport.click(me.findViewById(id));
		// Taking the intent removes it, so each call sees only the screen its own tap started.
		return classOf(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * A class name that cannot be loaded fails the test with an AssertionError.
	 */
	private static Class<?> classOf(Intent i) {
		try {
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void meTabShowsTheAccountAndOpensItsScreens() {
		TestSupport.signIn("13800000001");
		View me = meTab();
		assertEquals("小明妈妈", ((TextView) me.findViewById(R.id.tv_name)).getText().toString());
		ImageView head = (ImageView) me.findViewById(R.id.img_head);
		// The head picture loads asynchronously. A bitmap 64 pixels wide shows it came from the
		// backend.
		TestSupport.waitUntil(() -> {
			Drawable d = head.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
		});
		// The send homework row is hidden for this account and visible for the account signed in
		// below.
		assertEquals(View.GONE, me.findViewById(R.id.rlyt_send_homework).getVisibility());
		assertEquals(PersonalDataActivity.class, opens(me, R.id.img_head));
		assertEquals(SettingActivity.class, opens(me, R.id.img_setting));
		assertEquals(MyQuestionsActivity.class, opens(me, R.id.linear_my_question));
		assertEquals(MyPhotoAlbumActivity.class, opens(me, R.id.linear_my_photo));
		assertEquals(LookMallActivity.class, opens(me, R.id.relative_footer1));
		assertEquals(WeatherForecastActivity.class, opens(me, R.id.relative_footer2));
		assertEquals(AboutActivity.class, opens(me, R.id.relative_footer4));
		assertEquals(HelpActivity.class, opens(me, R.id.relative_footer5));

		// relative_footer3 asks for confirmation first. Confirming starts ACTION_CALL with the
		// consult number.
		TestSupport.click(me.findViewById(R.id.relative_footer3));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否拨打01088886666进行咨询", ((TextView) ask.findViewById(R.id.tv_message)).getText().toString());
		TestSupport.click(ask.findViewById(R.id.tv_confirm));
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01088886666", call.getDataString());

		// The tips text must carry exactly two links, the privacy policy first and then the
		// service agreement.
		Spanned tips = (Spanned) ((TextView) me.findViewById(R.id.tv_tips)).getText();
		URLSpan[] links = tips.getSpans(0, tips.length(), URLSpan.class);
		assertEquals(2, links.length);
		assertEquals("隐私政策", tips.subSequence(tips.getSpanStart(links[0]), tips.getSpanEnd(links[0])).toString());
		assertEquals("服务协议", tips.subSequence(tips.getSpanStart(links[1]), tips.getSpanEnd(links[1])).toString());

		TestSupport.signIn("13800000002");
		View teacher = meTab();
		assertEquals(View.VISIBLE, teacher.findViewById(R.id.rlyt_send_homework).getVisibility());
		assertEquals(SendHomeWorkActivity.class, opens(teacher, R.id.rlyt_send_homework));
	}

	@Test
	public void personalDataShowsTheAccount() {
		TestSupport.signIn("13800000001");
		PersonalDataActivity a = Robolectric.buildActivity(PersonalDataActivity.class).setup().get();
		assertEquals("个人资料", text(a, R.id.tv_base_title));
		assertEquals("小明妈妈", text(a, R.id.tv_nickname));
		assertEquals("13800000001", text(a, R.id.tv_phone));
		assertEquals("阳光幼儿园", text(a, R.id.tv_school));
		ImageView head = (ImageView) a.findViewById(R.id.img_head);
		TestSupport.waitUntil(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 64);
	}

	@Test
	public void sentHomeworkIsListedForTheClassParents() {
		TestSupport.signIn("13800000002");
		SendHomeWorkActivity send = Robolectric.buildActivity(SendHomeWorkActivity.class).setup().get();
		View submit = send.findViewById(R.id.btn_submit);
		// The name is checked before the content, each with its own toast. A successful send
		// finishes the screen.
		TestSupport.click(submit);
		assertEquals("请输入作业名称", TestSupport.toast());
		TestSupport.type((EditText) send.findViewById(R.id.et_name), "认识颜色");
		TestSupport.click(submit);
		assertEquals("请输入作业内容", TestSupport.toast());
		TestSupport.type((EditText) send.findViewById(R.id.et_content), "找出家里五样红色的东西");
		TestSupport.click(submit);
		TestSupport.waitUntil(send::isFinishing);

		TestSupport.signIn("13800000001");
		// Signed in as the parent, the results screen gets only school and student ids. The newest
		// homework must be the first adapter item.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultsQueryActivity.class);
		i.putExtra("school_id", "1");
		i.putExtra("student_id", "1");
		ResultsQueryActivity query = Robolectric.buildActivity(ResultsQueryActivity.class, i).setup().get();
		ListView list = findList((ViewGroup) query.getWindow().getDecorView());
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("认识颜色", ((HomeworkInfo) list.getAdapter().getItem(0)).getName());
	}

	/**
	 * Depth-first search returning the first ListView, or null when there is none.
	 */
	private static ListView findList(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof ListView) {
				return (ListView) v;
			}
			if (v instanceof ViewGroup && findList((ViewGroup) v) != null) {
				return findList((ViewGroup) v);
			}
		}
		return null;
	}

	@Test
	public void mallWeatherAndHelpLoadTheirPages() throws Exception {
		TestSupport.signIn("13800000001");
		// Each row holds a screen class, its title, and the name of the page it loads under
		// /files/.
		Object[][] screens = { { LookMallActivity.class, "商城", "mall" }, { WeatherForecastActivity.class, "天气预报", "weather" },
				{ HelpActivity.class, "帮助", "help" } };
		for (Object[] s : screens) {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup().get();
			assertEquals(s[1], text(a, R.id.tv_base_title));
			String url = shadowOf((WebView) a.findViewById(R.id.webView_info)).getLastLoadedUrl();
			assertEquals("http://www.kindergarten-site.example/files/" + s[2] + ".html", url);
			// The loaded URL is also fetched over HTTP, and the page's title tag must match the
			// screen title.
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>" + s[1] + "</title>"));
			}
		}
	}

	@Test
	public void aboutShowsNameAndVersion() {
		// Needs no signed-in account; only the title, app name and version text are checked.
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("关于我们", text(a, R.id.tv_base_title));
		assertEquals("幼儿园", text(a, R.id.tv_app_name));
		assertEquals("版本号：1.0", text(a, R.id.tv_version));
	}
}
