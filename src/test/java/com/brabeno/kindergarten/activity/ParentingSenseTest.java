/*
 * Tests the article list opened from a home menu tile, where the title extra chooses the category.
 * One title lists ten articles that open in the web view; the other lists three of its own. It
 * also checks the toast and empty placeholder when the backend is stopped. Finally, it checks that
 * pulls on the list recover from a malformed reply, a failure status and a thrown exception on the
 * "kids" endpoint.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ParentingSenseTest {
	/**
	 * A fresh fake backend for each test, which some tests stop or override.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
		// Every test here runs signed in.
		TestSupport.signIn("13800000001");
	}

	/** As the home menu's tile starts it. */
	private ParentingSenseActivity open(String title) {
		// The title is the only extra.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParentingSenseActivity.class).putExtra("title", title);
		return Robolectric.buildActivity(ParentingSenseActivity.class, i).setup().get();
	}

	private static ListView list(ParentingSenseActivity a) {
		// The pull wrapper sits inside llyt.
		return ListGestures.<ListView>pullList(a.findViewById(R.id.llyt)).getRefreshableView();
	}

	@Test
	public void parentingTipOpensInWebView() {
		ParentingSenseActivity a = open("育儿常识");
		ListView list = list(a);
		// Ten rows: the first page.
		TestSupport.waitUntil(() -> list.getCount() == 10);
		View row = list.getChildAt(0);
		assertEquals("宝宝挑食怎么办", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		TestSupport.click(row);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// flag_url carries the list's title, and title carries the tapped article's name.
		assertEquals("kids", web.getStringExtra("flag"));
		assertEquals("育儿常识", web.getStringExtra("flag_url"));
		assertEquals("宝宝挑食怎么办", web.getStringExtra("title"));
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		WebView page = w.findViewById(R.id.webView_info);
		// String.valueOf turns a null last URL into "null" before loading, so the check is false
		// instead of throwing.
		TestSupport.waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("/files/kids-1.html"));
	}

	@Test
	public void educationGuideListsItsOwnArticles() {
		ParentingSenseActivity a = open("教育指南");
		ListView list = list(a);
		TestSupport.waitUntil(() -> list.getCount() == 3);
		assertEquals("幼小衔接要准备什么", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void failedRequestShowsToastAndPlaceholder() {
		// Stopped before the screen opens, so the very first load fails.
		backend.stop();
		ParentingSenseActivity a = open("育儿常识");
		TestSupport.waitUntil(() -> "服务器连接失败".equals(TestSupport.toast()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlyt_no_list).getVisibility());
	}

	@Test
	public void failedLoadsEndTheirRefreshAndSkipNoPage() {
		ParentingSenseActivity a = open("育儿常识");
		PullToRefreshBase<ListView> pull = ListGestures.pullList(a.findViewById(R.id.llyt));
		TestSupport.waitUntil(() -> pull.getRefreshableView().getCount() == 10);
		backend.on("kids", r -> Backend.obj("status", 1, "msg", "", "result", "oops"));
		Dialog first = ShadowDialog.getLatestDialog();
		ListGestures.pullDown(pull);
		Dialog loading = ShadowDialog.getLatestDialog();
		// The pull-down must open a new loading dialog, and the malformed reply must close it.
		assertNotSame(first, loading);
		TestSupport.waitUntil(() -> !loading.isShowing());
		// A failure status with a message, unlike the malformed reply above.
		backend.on("kids", r -> Backend.fail(0, "请先登录"));
		// Each failing pull-up, whatever the failure, must still ask for start 10, the page that
		// was never loaded.
		assertEquals("10", ListGestures.pullUpStart(backend, "kids", pull));
		backend.on("kids", r -> {
			throw new IllegalStateException("down");
		});
		assertEquals("10", ListGestures.pullUpStart(backend, "kids", pull));
		assertEquals("10", ListGestures.pullUpStart(backend, "kids", pull));
	}
}
