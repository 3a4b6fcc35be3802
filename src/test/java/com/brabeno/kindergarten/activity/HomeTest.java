/*
 * Checks MainActivity's tab switching and the home tab under Robolectric: the school header, the
 * member label, the footer menu, the banner, the shortcut buttons, the student binding dialog and
 * the menu row actions. Each test signs an account in before building the activity, so that
 * session decides what loads, then waits for the footer menu to reach the row count expected for
 * that school. Drop-down pickers shown in dialogs are driven by polling the newest dialog until
 * its list holds the expected first row. Backend handlers swapped with b.on make later requests
 * throw or return an unreadable answer to check the error toasts.
 */
package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.dao.MessageDao;
import com.brabeno.kindergarten.entity.MessageNotice;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.SlideShowView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Issue 4, jobs 1-5: the main screen's tabs and the home tab (header, menu, banner, shortcuts, binding, menu rows). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Backend fixture for the current test; accounts and the request log are read from it.
	 */
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
	}

	private static MainActivity main() {
		// Built fresh each time, so it reads whichever account is signed in at that moment.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ListAdapter menu(MainActivity main, int rows) {
		ListView list = (ListView) main.findViewById(R.id.list_footer_menu);
		// Waits for the adapter to exist and hold exactly rows entries; the count differs by
		// school.
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list.getAdapter();
	}

	private static View row(MainActivity main, ListAdapter menu, int i) {
		return menu.getView(i, null, (ListView) main.findViewById(R.id.list_footer_menu));
	}

	private static String opened(MainActivity main, int id) {
		TestSupport.click(main.findViewById(id));
		// Consumes the started intent and throws if the click started nothing.
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	/** The shown drop-down list (class, student or child picker) whose first row reads firstRow. */
	private static ListView dropDown(String firstRow) {
		// Polls until the newest dialog shows a listview whose first row's item_name matches, so
		// the right picker has been filled with results.
		TestSupport.waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			ListView l = d == null ? null : (ListView) d.findViewById(R.id.listview);
			return d.isShowing() && l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0
					&& firstRow.equals(text(l.getAdapter().getView(0, null, l), R.id.item_name));
		});
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
	}

	private static void pick(ListView list, int i) {
		// Picker rows take taps on their item_name view.
		TestSupport.click(list.getAdapter().getView(i, null, list).findViewById(R.id.item_name));
	}

	@Test
	public void tabsSwitchKeepingEachPage() {
		TestSupport.signIn("13800000001");
		MainActivity main = main();
		Fragment home = main.getSupportFragmentManager().findFragmentByTag("page0");
		View homeView = home.getView();
		assertTrue(home.isVisible());
		// Visiting every other tab creates each of their fragments.
		for (int tab : new int[] { R.id.tab_feed, R.id.tab_pictures, R.id.tab_me }) {
			TestSupport.click(main.findViewById(tab));
		}
		Fragment me = main.getSupportFragmentManager().findFragmentByTag("page3");
		assertTrue(me.isVisible());
		assertTrue(home.isHidden());
		TestSupport.click(main.findViewById(R.id.tab_home));
		// Home comes back as the same fragment with the same view, and the other pages stay added
		// while hidden.
		assertSame(home, main.getSupportFragmentManager().findFragmentByTag("page0"));
		assertSame(homeView, home.getView());
		assertTrue(home.isVisible());
		assertTrue(me.isHidden() && me.isAdded());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("page1").isAdded());

		// The main_exit broadcast finishes the activity.
		main.sendBroadcast(new Intent("main_exit"));
		TestSupport.waitUntil(main::isFinishing);
	}

	@Test
	public void homeShowsTheSchoolMenuAndBanner() {
		TestSupport.signIn("13800000001");
		MainActivity main = main();
		assertEquals("阳光幼儿园", text(main.getWindow().getDecorView(), R.id.tv_kindergarten));
		// The first account is a member of its school.
		assertEquals("会员", text(main.getWindow().getDecorView(), R.id.tv_vip));
		// This school has eight menu rows switched on.
		ListAdapter menu = menu(main, 8);
		assertEquals("每周食谱", text(row(main, menu, 0), R.id.tv_name));
		assertEquals("课程安排", text(row(main, menu, 1), R.id.tv_name));
		assertEquals("作业情况", text(row(main, menu, 7), R.id.tv_name));

		// The banner is reached through SlideShowView's static instance.
		ViewPager pager = (ViewPager) SlideShowView.getSsv().findViewById(R.id.vp_banner);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("阳光幼儿园秋季招生开始啦", text(SlideShowView.getSsv(), R.id.tv_banner_intro));
		// Banner pages are created after layout, so the test waits for one before clicking it.
		TestSupport.waitUntil(() -> pager.getChildCount() > 0);
		TestSupport.click(pager.getChildAt(0));
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The click opens a WebViewActivity with the banner's link.
		assertEquals("http://img.kindergarten.example/files/help.html", web.getStringExtra("url"));

		// a school where the account is not a member, with fewer menu rows switched on
		TestSupport.signIn("13800000004");
		MainActivity other = main();
		assertEquals("星星幼儿园", text(other.getWindow().getDecorView(), R.id.tv_kindergarten));
		assertEquals("游客", text(other.getWindow().getDecorView(), R.id.tv_vip));
		ListAdapter otherMenu = menu(other, 4);
		assertEquals("兴趣班介绍", text(row(other, otherMenu, 1), R.id.tv_name));

		// a menu badge pushed while the menu has not come
		b.on("mainList", r -> {
			throw new IllegalStateException("no network");
		});
		MainActivity noMenu = main();
		TestSupport.waitUntil(() -> "服务器连接失败".equals(TestSupport.toast()));
		// A badge broadcast arriving before any menu must leave the list without an adapter.
		noMenu.sendBroadcast(new Intent("refresh_main_menu").putExtra("flag", "show_kind_red"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((ListView) noMenu.findViewById(R.id.list_footer_menu)).getAdapter());
	}

	@Test
	public void shortcutsOpenTheirScreensOrLogin() {
		UserInfo u = TestSupport.signIn("13800000001");
		// Three unread messages show on the red spot.
		u.setRedCount(3);
		MainActivity main = main();
		View redSpot = main.findViewById(R.id.red_spot);
		assertEquals("3", ((TextView) redSpot).getText().toString());
		// Opening messages hides the spot and resets the stored count to 0.
		assertEquals(MessageActivity.class.getName(), opened(main, R.id.img_btn_message));
		assertEquals(View.GONE, redSpot.getVisibility());
		assertEquals(0, u.getRedCount());
		assertEquals(MySchoolActivity.class.getName(), opened(main, R.id.tv_kindergarten));
		assertEquals(MySchoolActivity.class.getName(), opened(main, R.id.img_btn_add_school));
		assertEquals(VideoAreaActivity.class.getName(), opened(main, R.id.imgbtn_f1));
		assertEquals(InterflowActivity.class.getName(), opened(main, R.id.imgbtn_f2));
		assertEquals(OnlineNextTwo.class.getName(), opened(main, R.id.imgbtn_f3));

		// With an empty token the account counts as signed out, so each shortcut opens
		// LoginActivity instead.
		u.setToken("");
		MainActivity guest = main();
		for (int id : new int[] { R.id.img_btn_message, R.id.tv_kindergarten, R.id.img_btn_add_school, R.id.imgbtn_f1, R.id.imgbtn_f2, R.id.imgbtn_f3 }) {
			assertEquals(LoginActivity.class.getName(), opened(guest, id));
		}
	}

	@Test
	public void bindAStudent() {
		UserInfo u = TestSupport.signIn("13800000004");
		MainActivity main = main();
		// Waiting for the menu makes sure the home screen has loaded before the bind button is
		// used.
		menu(main, 4);
		TestSupport.click(main.findViewById(R.id.imgbtn_f4));
		Dialog bind = ShadowDialog.getLatestDialog();
		// An empty form is refused with a toast.
		TestSupport.click(bind.findViewById(R.id.tv_ok));
		assertEquals("请选择学号/学生真实姓名", TestSupport.toast());

		EditText name = (EditText) bind.findViewById(R.id.edit_name);
		// Typing one character searches students; suggestions show the class in parentheses.
		TestSupport.type(name, "小");
		ListView students = dropDown("小华  (大一班)");
		// Before a suggestion is picked, OK asks for the class.
		TestSupport.click(bind.findViewById(R.id.tv_ok));
		assertEquals("请选择班级", TestSupport.toast());
		// Picking the suggestion fills the name and the class label.
		pick(students, 0);
		assertEquals("小华", name.getText().toString());
		assertEquals("大一班", text(bind.getWindow().getDecorView(), R.id.tv_class_name));

		// Opens the class drop-down and picks its first class.
		TestSupport.click(bind.findViewById(R.id.rlyt_1));
		pick(dropDown("大一班"), 0);
		TestSupport.click(bind.findViewById(R.id.tv_ok));
		// Binding succeeds and closes the dialog.
		TestSupport.waitUntil(() -> "绑定成功".equals(TestSupport.toast()));
		assertFalse(bind.isShowing());
		// The header still reads guest and the school state stays empty after binding.
		assertEquals("游客", text(main.getWindow().getDecorView(), R.id.tv_vip));
		assertEquals("", u.getCurrentSchoolState());
		// The account's identity becomes 1 and its student ids hold 4.
		assertEquals(1, b.find("accounts", "phone", "13800000004").get("identity").getAsInt());
		assertEquals("[\"4\"]", b.find("accounts", "phone", "13800000004").get("student_ids").toString());
		// picking the student filled in the name without searching again
		assertEquals(1, b.logLines.stream().filter(l -> l.startsWith("POST get_student")).count());
	}

	@Test
	public void menuRowsOpenTheirScreens() {
		TestSupport.signIn("13800000001");
		// A stored notice of two unread recipe items for this phone and school makes row 0 show 2
		// once the menu loads.
		MessageNotice n = new MessageNotice();
		n.setPhone("13800000001");
		n.setSchool_id("1");
		n.setSchool_name("阳光幼儿园");
		n.setKind("recipe");
		n.setCount(2);
		new MessageDao(org.robolectric.RuntimeEnvironment.getApplication()).insert(n);
		MainActivity main = main();
		ListAdapter menu = menu(main, 8);
		View recipe = row(main, menu, 0);
		assertEquals("2", text(recipe, R.id.red_spot));
		// Opening the recipe row starts WeeklyDietActivity and clears that row's badge.
		TestSupport.click(recipe.findViewById(R.id.rlyt_item));
		assertEquals(WeeklyDietActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, row(main, menu, 0).findViewById(R.id.red_spot).getVisibility());

		// The schedule row first asks for a student in a dialog.
		TestSupport.click(row(main, menu, 1).findViewById(R.id.rlyt_item));
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rlyt_1) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog picker = ShadowDialog.getLatestDialog();
		// Confirming without a student is refused.
		TestSupport.click(picker.findViewById(R.id.tv_ok));
		assertEquals("请选择学生", TestSupport.toast());
		TestSupport.click(picker.findViewById(R.id.rlyt_1));
		// Picks the first student from the drop-down, which fills the name.
		pick(dropDown("小明"), 0);
		assertEquals("小明", text(picker.getWindow().getDecorView(), R.id.tv_name));
		TestSupport.click(picker.findViewById(R.id.tv_ok));
		// Confirming passes school, class and student ids, all 1 for this student.
		Intent schedule = shadowOf(main).getNextStartedActivity();
		assertEquals(ScheduleArrangeActivity.class.getName(), schedule.getComponent().getClassName());
		assertEquals("1", schedule.getStringExtra("school_id"));
		assertEquals("1", schedule.getStringExtra("class_id"));
		assertEquals("1", schedule.getStringExtra("student_id"));

		// an answer the app cannot read is told as a failure
		b.on("schedule", r -> Backend.ok("", Backend.obj("id", "1")));
		TestSupport.click(row(main, menu, 1).findViewById(R.id.rlyt_item));
		TestSupport.waitUntil(() -> "服务器连接失败".equals(TestSupport.toast()));
	}
}
