/*
 * Drives the message list screen and the per-author message screen under Robolectric against the
 * fake backend from TestSupport. The first test signs in and waits for the three seeded messages.
 * It then taps the newest one and checks that the started intent carries the author id and
 * identity. Next it builds the detail screen from that same intent and follows its first row into
 * the web view. The second test opens both screens and runs failedLoads on each, swapping the
 * backend's "message" handler first for one that throws and then for one that returns an unusable
 * result.
 */
package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/** Issue 4, job 8: the school's messages, and one author's messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * A fresh fake backend for each test. failedLoads replaces its "message" handler, so every
	 * later request in the same test gets the override.
	 */
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
	}

	/**
	 * Expects the pull-to-refresh wrapper to be the first child of ll_parent. Blocks until the
	 * adapter reports exactly rows items, so callers read rows only after the asynchronous load
	 * has landed.
	 */
	private static ListView list(Activity a, int rows) {
		ListView list = ((PullToRefreshListView) ((ViewGroup) a.findViewById(R.id.ll_parent)).getChildAt(0)).getRefreshableView();
		TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	@Test
	public void messagesAndAnAuthorsMessages() {
		TestSupport.signIn("13800000001");
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView all = list(messages, 3);
		View newest = all.getAdapter().getView(0, null, all);
		assertEquals("秋游安排", text(newest, R.id.tv_title));
		assertEquals("王老师", text(newest, R.id.tv_name));
		assertEquals("国庆放假通知", text(all.getAdapter().getView(2, null, all), R.id.tv_title));
		assertEquals(View.GONE, messages.findViewById(R.id.rlyt_no_list).getVisibility());

		// getNextStartedActivity hands back the intent this row click started, so the checks below
		// see only this tap.
		TestSupport.click(newest);
		Intent open = shadowOf(messages).getNextStartedActivity();
		assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("author_id"));
		assertEquals("2", open.getStringExtra("identity"));

		// Building the detail screen from the captured intent gives it exactly the extras a real
		// tap would.
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
		assertEquals("秋游安排", text(detail.getWindow().getDecorView(), R.id.tv_base_title));
		ListView mine = list(detail, 2);
		assertEquals("小一班家长会", text(mine.getAdapter().getView(1, null, mine), R.id.tv_title));
		TestSupport.click(mine.getAdapter().getView(0, null, mine));
		Intent link = shadowOf(detail).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("http://img.kindergarten.example/files/help.html", link.getStringExtra("url"));
	}

	/** A failed load-more asks for the same page again; a malformed answer ends the refresh and the wait. */
	private void failedLoads(Activity a) {
		PullToRefreshBase<?> ptr = ListGestures.pullList(a.findViewById(R.id.ll_parent));
		List<String> starts = new ArrayList<>();
		// Records each request's start parameter and fails it, so every pull-up in this phase ends
		// in an error toast.
		b.on("message", r -> {
			starts.add(r.p("start"));
			throw new Exception("down");
		});
		ShadowToast.reset();
		ListGestures.pullUp(ptr);
		TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 1);
		ListGestures.pullUp(ptr);
		TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 2);
		// The retry after a failed load-more must ask for start 10 again, the page that failed,
		// not the one after it.
		assertEquals("10", starts.get(1));

		b.on("message", r -> {
			starts.add(r.p("start"));
			// Status 1 with result an object where the screen expects a list of messages.
			return Backend.obj("status", 1, "msg", "", "result", Backend.obj("id", "1"));
		});
		ListGestures.pullDown(ptr);
		// Three requests and a closed loading dialog show that the malformed reply still ended the
		// refresh.
		TestSupport.waitUntil(() -> starts.size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
		ListGestures.pullDown(ptr);
		// A fourth request proves that a new refresh could start after the malformed one.
		TestSupport.waitUntil(() -> starts.size() == 4);
	}

	@Test
	public void failedLoadsKeepThePageAndEndTheRefresh() {
		TestSupport.signIn("13800000001");
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		list(messages, 3);
		// Hand-built with the same three extras the message row sets, so this test does not depend
		// on tapping a row.
		Intent open = new Intent().putExtra("title", "秋游安排").putExtra("identity", "2").putExtra("author_id", "2");
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
		list(detail, 2);
		// Messages first, then detail. Each call installs its own handlers, so the second does not
		// depend on the first's leftovers.
		failedLoads(messages);
		failedLoads(detail);
	}
}
