/*
 * Exercises the order list screen against the fake backend: paging by ten with pull gestures, a
 * load made with a blanked token, refresh, a reload by broadcast, tapping orders to resume
 * payment, and swipe-to-delete. enrol and video seed orders straight into the backend's "orders"
 * list before open builds the screen. Gestures are raw MotionEvents dispatched to the pull
 * wrapper, followed by idling the main looper so posted callbacks run. open sets the screen,
 * wrapper, list and adapter fields that every helper reads, so it must come before any gesture or
 * rows call.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.adapter.MyOrderAdapter;
import com.brabeno.kindergarten.refresh.PullToRefreshSwipeMenuListView;
import com.brabeno.kindergarten.ui.SwipeListView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Backend;

/** Issue 8, job 4: my orders, paged, refreshed, resumed for payment and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {
	private static final String PHONE = "13800000001";
	private Backend b;
	private MyOderActivity screen;
	private PullToRefreshSwipeMenuListView pull;
	private SwipeListView list;
	private MyOrderAdapter adapter;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
		TestSupport.signIn(PHONE);
	}

	/**
	 * The order belongs to the signed-in phone. pay_id is "P" plus the id, so the test can match
	 * intent extras; id "4" gives "P4".
	 */
	private void enrol(String id, boolean paid) {
		b.list("orders").add(Backend.obj("id", id, "pay_id", "P" + id, "kind", "enrol", "phone", PHONE, "school_id", "1",
				"class_id", "1", "student_name", "小明" + id, "price", "3000.00", "paid", paid, "create_time", "1700000000"));
	}

	/**
	 * unit_price 100 and price 130 differ on purpose, so the assertions can tell which field each
	 * started screen received.
	 */
	private void video(String id, String kind) {
		b.list("orders").add(Backend.obj("id", id, "pay_id", "P" + id, "kind", kind, "phone", PHONE, "school_id", "1",
				"school_name", "阳光幼儿园", "price", "130", "unit_price", "100", "open", "1", "is_open", "1",
				"start_time", "1700000000", "end_time", "1702592000", "create_time", "1700000000", "paid", false));
	}

	/** Opens the screen (nothing in the app opens it: by intent, no extras) and waits for count rows. */
	private void open(int count) {
		screen = Robolectric.buildActivity(MyOderActivity.class).setup().get();
		ViewGroup llyt = (ViewGroup) screen.findViewById(R.id.llyt);
		// Takes the pull list as the last child of llyt; a view added after it in the layout would
		// break this cast.
		pull = (PullToRefreshSwipeMenuListView) llyt.getChildAt(llyt.getChildCount() - 1);
		list = pull.getRefreshableView();
		adapter = (MyOrderAdapter) list.getAdapter();
		rows(count);
	}

	private void rows(int count) {
		// Waits for the exact count, then idles 100 ms of main-looper time so layout settles
		// before gestures measure rows.
		TestSupport.waitUntil(() -> adapter.getCount() == count);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void touch(View v, int action, float x, float y) {
		// downTime 0 and eventTime now, with no modifier keys.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void drag(float x1, float y1, float x2, float y2) {
		touch(pull, MotionEvent.ACTION_DOWN, x1, y1);
		// A first move one tenth of the way: for pullUp, y goes from 300 to 300 + (20 - 300) / 10
		// = 272, before the full jump to the end.
		touch(pull, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) / 10, y1 + (y2 - y1) / 10);
		touch(pull, MotionEvent.ACTION_MOVE, x2, y2);
		touch(pull, MotionEvent.ACTION_UP, x2, y2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls to the last row and pulls up for more. */
	private void pullUp() {
		// Puts the list at its last row, where an upward drag counts as pulling up for more.
		list.setSelection(adapter.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		drag(100, 300, 100, 20);
	}

	/** Scrolls to the first row and pulls down to refresh. */
	private void pullDown() {
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		drag(100, 20, 100, 300);
	}

	private String firstId() {
		return adapter.list.get(0).get("id");
	}

	@Test
	public void ordersPagedRefreshedAndReloadedFromTheFirst() {
		// Twelve orders with only id 12 paid. The first page shows ten of them, newest id first.
		for (int i = 1; i <= 12; i++) {
			enrol("" + i, i == 12);
		}
		open(10);
		assertEquals("12", firstId());
		assertEquals("已支付", ((TextView) adapter.getView(0, null, list).findViewById(R.id.tv_state)).getText().toString());
		assertEquals("未支付", ((TextView) adapter.getView(1, null, list).findViewById(R.id.tv_state)).getText().toString());
		JsonObject me = b.find("accounts", "phone", PHONE);
		String token = me.get("token").getAsString();
		// Blanks the account's token so the next load-more request carries a token the backend no
		// longer holds.
		me.addProperty("token", "");
		pullUp();
		// Exactly two order requests, plus the wrapper's child 2 collapsed to height 0, show that
		// the failed load-more ended without a retry.
		TestSupport.waitUntil(() -> b.logLines.stream().filter(l -> l.startsWith("POST order ")).count() == 2
				&& pull.getChildAt(2).getLayoutParams().height == 0);
		// With the token back, the same second page loads: 10 + 2 = 12 rows.
		me.addProperty("token", token);
		pullUp();
		rows(12);
		// Pulling down reloads from the first page, so the count drops back to 10.
		pullDown();
		rows(10);
		pullUp();
		rows(12);

		// This broadcast must reset the list to its first page, with the newest order on top
		// again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("close_weixin_dialog"));
		rows(10);
		assertEquals("12", firstId());
	}

	@Test
	public void tapUnpaidOrderResumesItsPayment() {
		enrol("1", true);
		video("2", "camera");
		video("3", "video");
		enrol("4", false);
		open(4);
		// getNextStartedActivity consumes each intent, so reading it right after each click keeps
		// the four results apart.
		Intent[] opened = new Intent[4];
		for (int i = 0; i < 4; i++) {
			list.performItemClick(adapter.getView(i, null, list), i, i);
			opened[i] = shadowOf(screen).getNextStartedActivity();
		}
		// Rows run newest first. Row 0 is the unpaid enrolment 4, row 1 is video 3, row 2 is
		// camera 2, and row 3 is the paid enrolment 1.
		assertEquals(OnlineNextFour.class.getName(), opened[0].getComponent().getClassName());
		assertEquals("小明4", opened[0].getStringExtra("student_name"));
		assertEquals("P4", opened[0].getStringExtra("pay_id"));
		assertEquals("3000.00", opened[0].getStringExtra("total"));

		// A "video" order carries unit_price as price and its own price as open_price.
		assertEquals(VideoCaptureActivity.class.getName(), opened[1].getComponent().getClassName());
		assertEquals("P3", opened[1].getStringExtra("pay_id"));
		assertEquals("阳光幼儿园", opened[1].getStringExtra("school_name"));
		assertEquals("100", opened[1].getStringExtra("price"));
		assertEquals("130", opened[1].getStringExtra("open_price"));
		assertEquals("1700000000", opened[1].getStringExtra("start_time"));
		assertEquals("1702592000", opened[1].getStringExtra("end_time"));
		assertEquals("1", opened[1].getStringExtra("is_open"));

		assertEquals(OpenCameraActivity.class.getName(), opened[2].getComponent().getClassName());
		assertEquals("P2", opened[2].getStringExtra("pay_id"));
		assertEquals("130", opened[2].getStringExtra("price"));

		// Tapping the paid enrolment starts nothing.
		assertNull(opened[3]);
	}

	@Test
	public void swipeToDeleteUntilTheLastOrder() {
		enrol("1", false);
		enrol("2", false);
		open(2);
		// Each pass deletes the current top row: first with two orders left, then with one.
		for (int left = 2; left > 0; left--) {
			View row = list.getChildAt(0);
			// y is the middle of the first row in the wrapper's coordinates: list top, plus row
			// top, plus half the row height.
			float y = list.getTop() + row.getTop() + row.getHeight() / 2f;
			drag(300, y, 100, y);
			// The leftward drag from x 300 to 100 must scroll the row by exactly the right-hand
			// view's width, showing the whole delete button.
			assertEquals(list.getRightViewWidth(), row.getScrollX());
			TestSupport.click(row.findViewById(R.id.item_right));
			Dialog tip = ShadowDialog.getLatestDialog();
			assertEquals("是否删除", ((TextView) tip.findViewById(R.id.tv_title)).getText().toString());
			TestSupport.click(tip.findViewById(R.id.tv_confirm));
			rows(left - 1);
			assertEquals("删除成功", TestSupport.toast());
			// The backend's list shrinks too, so the deletion reached the server and was not only
			// local.
			assertEquals(left - 1, b.list("orders").size());
		}
		// After the last order goes, the empty placeholder shows.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rlyt_no_list).getVisibility());
	}
}
