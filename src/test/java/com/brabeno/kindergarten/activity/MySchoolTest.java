/*
 * Covers the school list reached from the kindergarten name on the home tab. Its rows show each
 * school on the account, with a check mark on the current one; a broadcast reloads the list; and
 * tapping a row switches the current school both locally and on the backend. After the switch, the
 * home screen reloads its menu and feed. Schools are added by mutating the account's school_ids
 * array in the fake backend. The second test runs a malformed and then a failing "directSchool"
 * handler through pull gestures.
 */
package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import backend.Backend;

/** Issue 4, job 7: my schools, switching the current school, adding one. */
@RunWith(RobolectricTestRunner.class)
public class MySchoolTest {
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
	}

	/**
	 * Compares the drawable's source resource id, not its pixels, against R.drawable.img_checked
	 * or img_unchecked.
	 */
	private static int checkMark(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.img_check)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void switchTheCurrentSchool() {
		UserInfo u = TestSupport.signIn("13800000001");
		JsonArray schools = b.find("accounts", "phone", "13800000001").getAsJsonArray("school_ids");
		// Adds school "2" before the home screen starts, so the list shows two schools.
		schools.add("2");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		ListView menu = (ListView) main.findViewById(R.id.list_footer_menu);
		// Eight menu entries for the first school. After the switch the count becomes 4, so the
		// menu depends on the school.
		TestSupport.waitUntil(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 8);
		// The feed tab is opened once here. The last assertion expects its posts to be requested
		// again with school_id=2.
		TestSupport.click(main.findViewById(R.id.tab_feed));
		TestSupport.click(main.findViewById(R.id.tab_home));
		TestSupport.click(main.findViewById(R.id.tv_kindergarten));
		Intent open = shadowOf(main).getNextStartedActivity();
		// The home screen is paused and stopped while the school screen covers it, so it can be
		// restarted at the end.
		home.pause().stop();

		MySchoolActivity my = Robolectric.buildActivity(MySchoolActivity.class, open).setup().get();
		ListView list = ((PullToRefreshListView) ((android.view.ViewGroup) my.findViewById(R.id.ll_parent)).getChildAt(0)).getRefreshableView();
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		ListAdapter rows = list.getAdapter();
		View sun = rows.getView(0, null, list);
		View star = rows.getView(1, null, list);
		assertEquals("阳光幼儿园", text(sun, R.id.tv_name));
		assertEquals("会员", text(sun, R.id.tv_vip));
		assertEquals(R.drawable.img_checked, checkMark(sun));
		assertEquals("星星幼儿园", text(star, R.id.tv_name));
		assertEquals("游客", text(star, R.id.tv_vip));
		assertEquals(R.drawable.img_unchecked, checkMark(star));

		TestSupport.click(my.findViewById(R.id.iv_add));
		assertEquals(AddSchoolActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
		// The account gains school "3" on the backend, and the broadcast must make the list reload
		// to three rows.
		schools.add("3");
		my.sendBroadcast(new Intent("manager_school_action"));
		TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);

		// Taps the second row, which is not the current school. The screen must finish and store
		// the new id and name in UserInfo and on the backend account.
		TestSupport.click(list.getAdapter().getView(1, null, list).findViewById(R.id.relative_all));
		TestSupport.waitUntil(my::isFinishing);
		assertEquals("2", u.getCurrentSchoolId());
		assertEquals("星星幼儿园", u.getCurrentSchoolName());
		assertEquals("2", b.find("accounts", "phone", "13800000001").get("school_id").getAsString());

		// back on the home: the menu reloads for the new school, and the feed reloaded its posts
		home.restart().resume();
		TestSupport.waitUntil(() -> menu.getAdapter().getCount() == 4);
		assertEquals("星星幼儿园", text(main.getWindow().getDecorView(), R.id.tv_kindergarten));
		assertEquals("游客", text(main.getWindow().getDecorView(), R.id.tv_vip));
		assertTrue(b.logLines.stream().anyMatch(l -> l.startsWith("POST schoolMien") && l.contains("school_id=2")));
	}

	@Test
	public void failedLoadsEndTheirRefreshAndSkipNoPage() {
		TestSupport.signIn("13800000001");
		MySchoolActivity my = Robolectric.buildActivity(MySchoolActivity.class).setup().get();
		PullToRefreshBase<ListView> pull = ListGestures.pullList(my.findViewById(R.id.ll_parent));
		// Waits for the first load to finish before changing the handler.
		TestSupport.waitUntil(() -> pull.getRefreshableView().getCount() == 1);
		// Status 1 with a string where a list is expected.
		b.on("directSchool", r -> Backend.obj("status", 1, "msg", "", "result", "oops"));
		ListGestures.pullDown(pull);
		// Two logged requests: the first load and this pull-down.
		TestSupport.waitUntil(() -> b.logLines.size() == 2);
		// The progress bar going away shows that the malformed reply still ended the refresh.
		TestSupport.waitUntil(() -> my.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		b.on("directSchool", r -> {
			throw new IllegalStateException("down");
		});
		// Both failing pull-ups must ask for start 10, so no page is skipped.
		assertEquals("10", ListGestures.pullUpStart(b, "directSchool", pull));
		assertEquals("10", ListGestures.pullUpStart(b, "directSchool", pull));
	}
}
