/*
 * Exercises AddSchoolActivity in first-run mode (flag choose_school) and without a flag, picking
 * schools from the city list or a search. Each test gets a fresh Backend; some replace its
 * handlers with Backend.on to return malformed, failing or delayed replies. schoolInList and the
 * search result list read rows by building adapter views directly, and waitUntil polls until
 * replies handled on worker threads have reached the screen.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/** Issue 4, job 6: choosing a school by city list or by search, first run and from My schools. */
@RunWith(RobolectricTestRunner.class)
public class AddSchoolTest {
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
	}

	private static AddSchoolActivity open(String flag) {
		// Passing null stores the "flag" key with no value; the test using it expects the back
		// arrow shown and no MainActivity started.
		Intent i = new Intent().putExtra("flag", flag);
		return Robolectric.buildActivity(AddSchoolActivity.class, i).setup().get();
	}

	/** The school names shown in the right pane (areas of the chosen city). */
	private static TextView schoolInList(AddSchoolActivity a, String name) {
		// The right pane's list is looked up inside tv_details; the loop ends quietly while the
		// list or its adapter is null, so waitUntil can poll before the reply arrives.
		ListView right = (ListView) a.findViewById(R.id.tv_details).findViewById(R.id.left_list);
		for (int i = 0; right != null && right.getAdapter() != null && i < right.getAdapter().getCount(); i++) {
			// Each area row is built afresh with getView, and its llyt_add_school group holds one
			// child per school; the first TextView whose text equals name is returned, otherwise
			// null.
			ViewGroup area = (ViewGroup) right.getAdapter().getView(i, null, right).findViewById(R.id.llyt_add_school);
			for (int j = 0; j < area.getChildCount(); j++) {
				TextView tv = (TextView) area.getChildAt(j).findViewById(R.id.tv_name);
				if (name.equals(tv.getText().toString())) {
					return tv;
				}
			}
		}
		return null;
	}

	private static Intent started(AddSchoolActivity a) {
		TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** A quick swipe to the right across the screen. */
	private static void swipeRight(AddSchoolActivity a) {
		// All three events share the down time t; the finger moves 390 px to the right within 50
		// ms and lifts 10 ms later.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 400, 300, 0));
	}

	private static void noLoadingShown() {
		// Loading is over when none of the dialogs ever shown is still showing.
		TestSupport.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void firstRunChoosesFromTheCityList() {
		TestSupport.signIn("13800000003");
		AddSchoolActivity a = open("choose_school");
		assertEquals(View.GONE, a.findViewById(R.id.iv_back).getVisibility());
		swipeRight(a);
		// In first-run mode the swipe must not close the screen.
		assertFalse(a.isFinishing());
		TestSupport.waitUntil(() -> schoolInList(a, "阳光幼儿园") != null);
		TestSupport.click(schoolInList(a, "阳光幼儿园"));
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		UserInfo u = UserInfo.getDefaultInstant(a);
		// The chosen school's id "1" is expected both in the stored user and in the backend's
		// account.
		assertEquals("1", u.getCurrentSchoolId());
		assertEquals("阳光幼儿园", u.getCurrentSchoolName());
		assertEquals("1", b.find("accounts", "phone", "13800000003").get("school_id").getAsString());
	}

	@Test
	public void firstRunChoosesBySearch() {
		TestSupport.signIn("13800000003");
		AddSchoolActivity a = open("choose_school");
		// onKeyDown returning true means back was consumed: a toast is shown and the screen stays.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("请选择学校", TestSupport.toast());
		assertFalse(a.isFinishing());

		EditText search = (EditText) a.findViewById(R.id.et_search);
		TestSupport.type(search, "星星");
		// A search is sent when Enter is pressed in the search field.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		View results = a.findViewById(R.id.llyt_view);
		TestSupport.waitUntil(results::isShown);
		// The results container's first child is the pull-to-refresh list, whose inner ListView
		// holds the result rows.
		ListView list = ((PullToRefreshListView) ((ViewGroup) results).getChildAt(0)).getRefreshableView();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("星星幼儿园", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

		// Back while results are shown hides them instead of leaving; pressing Enter again shows
		// them.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(results.isShown());
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestSupport.waitUntil(results::isShown);
		TestSupport.click(list.getAdapter().getView(0, null, list).findViewById(R.id.relative_all));
		assertEquals(MainActivity.class.getName(), started(a).getComponent().getClassName());
		UserInfo u = UserInfo.getDefaultInstant(a);
		assertEquals("2", u.getCurrentSchoolId());
		assertEquals("星星幼儿园", u.getCurrentSchoolName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void addingFromMySchoolsKeepsTheCurrentSchool() {
		TestSupport.signIn("13800000001");
		AddSchoolActivity a = open(null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_back).getVisibility());
		ListView cities = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.fragment_city).getView().findViewById(R.id.left_list);
		// Waits for both cities, then clicks the second one (position 1) with no view and id 1.
		TestSupport.waitUntil(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 2);
		cities.performItemClick(null, 1, 1);
		TestSupport.waitUntil(() -> schoolInList(a, "彩虹幼儿园") != null);
		TestSupport.click(schoolInList(a, "彩虹幼儿园"));
		TestSupport.waitUntil(a::isFinishing);
		assertEquals("添加成功", TestSupport.toast());
		// From this entry no MainActivity is started, the current school stays "1" and the backend
		// appends "3" to the account's school_ids.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertEquals("1", UserInfo.getDefaultInstant(a).getCurrentSchoolId());
		assertEquals("[\"1\",\"3\"]", b.find("accounts", "phone", "13800000001").get("school_ids").toString());
	}

	@Test
	public void malformedRepliesCloseTheLoadingDialog() {
		TestSupport.signIn("13800000001");
		// The reply is held in a one-element array so the handler sees the change made below; the
		// first version lacks city_id, and the district reply for action 2 has only a name.
		String[] cities = { "[{\"name\":\"北京\"}]" };
		// Action "1" gets the city list, action "2" the district list, and any other action an
		// object with status 0 and nothing else.
		b.on("addSchool", r -> "1".equals(r.p("action")) ? Backend.ok("", JsonParser.parseString(cities[0]))
				: "2".equals(r.p("action")) ? Backend.ok("", JsonParser.parseString("[{\"name\":\"海淀区\"}]")) : Backend.obj("status", 0));
		open(null);
		// Even a reply missing fields must close the loading dialog.
		noLoadingShown();

		cities[0] = "[{\"city_id\":\"1\",\"name\":\"北京\"}]";
		AddSchoolActivity a = open(null);
		noLoadingShown();

		EditText search = (EditText) a.findViewById(R.id.et_search);
		TestSupport.type(search, "星星");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		View results = a.findViewById(R.id.llyt_view);
		TestSupport.waitUntil(results::isShown);
		ListView list = ((PullToRefreshListView) ((ViewGroup) results).getChildAt(0)).getRefreshableView();
		// Adding the found school sends an action the handler answers with the bare status-0
		// object; the dialog must close and the screen must stay open.
		TestSupport.click(list.getAdapter().getView(0, null, list).findViewById(R.id.relative_all));
		noLoadingShown();
		assertFalse(a.isFinishing());

		// The search now answers with an object as result instead of a list.
		b.on("searchSchool", r -> Backend.obj("status", 1, "msg", "", "result", Backend.obj("id", "2")));
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		noLoadingShown();
	}

	@Test
	public void aFailedPageOfSearchResultsIsAskedForAgain() {
		TestSupport.signIn("13800000001");
		// The flag lives in an array so the handler lambda sees later changes.
		boolean[] down = { false };
		b.on("searchSchool", r -> {
			if (down[0]) {
				throw new IllegalStateException("down");
			}
			JsonArray page = new JsonArray();
			// Pages of up to ten schools ending before index 12: start 0 gives ids 10 to 19, start
			// 10 gives ids 20 and 21.
			for (int i = r.i("start"); i < 12 && i < r.i("start") + 10; i++) {
				page.add(Backend.obj("id", "" + (10 + i), "name", "新苗幼儿园" + i));
			}
			return Backend.ok("", page);
		});
		AddSchoolActivity a = open(null);
		EditText search = (EditText) a.findViewById(R.id.et_search);
		TestSupport.type(search, "新苗");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		PullToRefreshListView pull = (PullToRefreshListView) ((ViewGroup) a.findViewById(R.id.llyt_view)).getChildAt(0);
		TestSupport.waitUntil(() -> pull.getRefreshableView().getAdapter().getCount() == 10);

		// The first pull-up fails with a toast; the second must ask for the same page again, so
		// the count reaches 12.
		down[0] = true;
		ListGestures.pullUp(pull);
		TestSupport.waitUntil(() -> "服务器连接失败".equals(TestSupport.toast()));
		down[0] = false;
		ListGestures.pullUp(pull);
		TestSupport.waitUntil(() -> pull.getRefreshableView().getAdapter().getCount() == 12);
	}

	@Test
	public void leavingWhileARequestIsPending() {
		TestSupport.signIn("13800000001");
		ActivityController<AddSchoolActivity> c = Robolectric.buildActivity(AddSchoolActivity.class, new Intent()).setup();
		AddSchoolActivity a = c.get();
		TestSupport.waitUntil(() -> schoolInList(a, "星星幼儿园") != null);
		CountDownLatch added = new CountDownLatch(1);
		// The handler blocks up to 5 s on the latch, so its reply arrives only after the screen is
		// destroyed.
		b.on("addSchool", r -> {
			added.await(5, TimeUnit.SECONDS);
			return Backend.ok("添加成功", null);
		});
		TestSupport.click(schoolInList(a, "星星幼儿园"));
		// The screen is torn down while the add request is pending; releasing the latch must still
		// end with the success toast.
		c.pause().stop().destroy();
		added.countDown();
		TestSupport.waitUntil(() -> "添加成功".equals(TestSupport.toast()));

		CountDownLatch listed = new CountDownLatch(1);
		b.on("addSchool", r -> {
			listed.await(5, TimeUnit.SECONDS);
			return Backend.ok("", JsonParser.parseString("[{\"city_id\":\"1\",\"name\":\"北京\"}]"));
		});
		ActivityController<AddSchoolActivity> c2 = Robolectric.buildActivity(AddSchoolActivity.class, new Intent()).setup();
		// The city list view is taken before the second screen is destroyed; the delayed reply
		// must still set its adapter.
		ListView cities = (ListView) c2.get().getSupportFragmentManager().findFragmentById(R.id.fragment_city).getView().findViewById(R.id.left_list);
		c2.pause().stop().destroy();
		listed.countDown();
		TestSupport.waitUntil(() -> cities.getAdapter() != null);
	}
}
