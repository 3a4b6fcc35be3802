/*
 * Checks the score report list: paging ten rows at a time through pull gestures, opening a report
 * in the web page screen, the placeholder for a student with no reports, and how failed loads end.
 * The backend handle kept in a field lets a test replace the score endpoint's reply partway
 * through, so one screen sees both good and failing loads. Every test signs in first and opens the
 * screen with the student picker's extras.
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
public class ScoreQueryTest {
	/**
	 * Stub backend from setUp; tests swap its score handler through on().
	 */
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
		TestSupport.signIn("13800000001");
	}

	/** As the home menu's student picker starts it. */
	private ScoreQueryActivity open(String studentId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ScoreQueryActivity.class).putExtra("school_id", "1")
				.putExtra("class_id", "1").putExtra("student_id", studentId).putExtra("student_name", "小明");
		return Robolectric.buildActivity(ScoreQueryActivity.class, i).setup().get();
	}

	@Test
	public void scoreReportsPageAndOpenTheirPage() {
		ScoreQueryActivity a = open("1");
		PullToRefreshBase<ListView> pull = ListGestures.pullList(a.findViewById(R.id.ll_parent));
		ListView list = pull.getRefreshableView();
		// The first page holds ten reports; a pull up appends the eleventh, and a pull down
		// reloads from the start, dropping back to ten.
		TestSupport.waitUntil(() -> list.getCount() == 10);
		ListGestures.pullUp(pull);
		TestSupport.waitUntil(() -> list.getCount() == 11);
		ListGestures.pullDown(pull);
		TestSupport.waitUntil(() -> list.getCount() == 10);

		View row = list.getChildAt(0);
		assertEquals("语言评价报告", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// Tapping a row starts the web page screen, titled with the student's name and pointed at
		// that report's page.
		TestSupport.click(row.findViewById(R.id.relative_all));
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("小明", web.getStringExtra("title"));
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		// Only the path ending is compared, so the stub backend's host and port do not matter.
		assertTrue(shadowOf((WebView) w.findViewById(R.id.webView_info)).getLastLoadedUrl().endsWith("/files/score-1-1.html"));
	}

	@Test
	public void studentWithoutReportsShowsPlaceholder() {
		ScoreQueryActivity a = open("3");
		TestSupport.waitUntil(() -> a.findViewById(R.id.rlyt_no_list).getVisibility() == View.VISIBLE);
	}

	@Test
	public void failedLoadsEndTheirRefreshAndSkipNoPage() {
		ScoreQueryActivity a = open("1");
		PullToRefreshBase<ListView> pull = ListGestures.pullList(a.findViewById(R.id.ll_parent));
		TestSupport.waitUntil(() -> pull.getRefreshableView().getCount() == 10);
		// A reply with status 1 and a plain string as result makes the next load fail without an
		// exception.
		b.on("score", r -> Backend.obj("status", 1, "msg", "", "result", "oops"));
		Dialog first = ShadowDialog.getLatestDialog();
		ListGestures.pullDown(pull);
		Dialog loading = ShadowDialog.getLatestDialog();
		// The refresh must show a fresh loading dialog, and the wait for it to close shows a
		// failed reply still ends the refresh.
		assertNotSame(first, loading);
		TestSupport.waitUntil(() -> !loading.isShowing());
		b.on("score", r -> {
			throw new IllegalStateException("down");
		});
		// With the handler throwing, both pull ups must report the same start of 10, so a failed
		// page load leaves the paging offset where it was.
		assertEquals("10", ListGestures.pullUpStart(b, "score", pull));
		assertEquals("10", ListGestures.pullUpStart(b, "score", pull));
	}
}
