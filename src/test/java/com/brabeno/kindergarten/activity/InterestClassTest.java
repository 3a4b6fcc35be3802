/*
 * Robolectric tests of the interest class list, run against the test backend. One test checks the
 * rows' names, details and picture strips, and that a tapped row opens a web page titled with the
 * class name. The other checks that failed loads end their refresh and do not move the paging
 * offset. Each test builds InterestClassActivity after setUp has signed in, and waits for its
 * three rows.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class InterestClassTest {
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
		TestSupport.signIn("13800000001");
	}

	@Test
	public void interestClassesListWithPicturesAndOpenTheirPage() {
		InterestClassActivity a = Robolectric.buildActivity(InterestClassActivity.class).setup().get();
		// The pull widget is the first child of llyt, and its inner ListView holds the rows.
		ListView list = ListGestures.<ListView>pullList(a.findViewById(R.id.llyt)).getRefreshableView();
		TestSupport.waitUntil(() -> list.getCount() == 3);
		View first = list.getChildAt(0);
		assertEquals("小小画家班", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("每周二、四下午，水彩与蜡笔画", ((TextView) first.findViewById(R.id.tv_detail)).getText().toString());
		// The first class has two pictures, each added as a child of llyt_images. The third row's
		// strip is hidden with GONE.
		assertEquals(2, ((ViewGroup) first.findViewById(R.id.llyt_images)).getChildCount());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.llyt_images).getVisibility());

		// Tapping the row records a WebViewActivity intent whose title and url extras come from
		// that class.
		TestSupport.click(first);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("小小画家班", web.getStringExtra("title"));
		assertEquals("http://img.kindergarten.example/files/interest-1.html", web.getStringExtra("url"));
	}

	@Test
	public void failedLoadsEndTheirRefreshAndSkipNoPage() {
		InterestClassActivity a = Robolectric.buildActivity(InterestClassActivity.class).setup().get();
		PullToRefreshBase<ListView> pull = ListGestures.pullList(a.findViewById(R.id.llyt));
		TestSupport.waitUntil(() -> pull.getRefreshableView().getCount() == 3);
		// The backend now answers the list request with a string instead of a list, and the pull
		// must still open and then close its own dialog.
		b.on("interest", r -> Backend.obj("status", 1, "msg", "", "result", "oops"));
		Dialog first = ShadowDialog.getLatestDialog();
		ListGestures.pullDown(pull);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotSame(first, loading);
		TestSupport.waitUntil(() -> !loading.isShowing());
		b.on("interest", r -> {
			throw new IllegalStateException("down");
		});
		// With the endpoint throwing, two pull-ups both ask for start 10, so a failed page is
		// requested again.
		assertEquals("10", ListGestures.pullUpStart(b, "interest", pull));
		assertEquals("10", ListGestures.pullUpStart(b, "interest", pull));
	}
}
