/*
 * Robolectric tests of the homework results screen, run against the test backend. Each test
 * launches ResultsQueryActivity with school, class, student id and student name extras. It waits
 * for the first page of two rows in its pull list, then drives the list through ListGestures. One
 * test follows a row to the score screen it opens; the other checks how the screen handles answers
 * it cannot use. setUp gives each test a fresh backend and a signed-in account before any activity
 * is built.
 */
package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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
public class HomeworkTest {
	/**
	 * Kept so a test can replace the answer of the "result" endpoint partway through.
	 */
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
		TestSupport.signIn("13800000001");
	}

	@Test
	public void homeworkRowOpensItsScore() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultsQueryActivity.class).putExtra("school_id", "1")
				.putExtra("class_id", "1").putExtra("student_id", "1").putExtra("student_name", "小明");
		ResultsQueryActivity a = Robolectric.buildActivity(ResultsQueryActivity.class, i).setup().get();
		// The pull widget is the first child of ll_parent, and the ListView inside it holds the
		// rows.
		ListView list = ListGestures.<ListView>pullList(a.findViewById(R.id.ll_parent)).getRefreshableView();
		// Rows arrive asynchronously, so the test waits for the two backend rows instead of
		// asserting straight after setup.
		TestSupport.waitUntil(() -> list.getCount() == 2);
		assertEquals("认识数字1到10", text(list.getChildAt(0), R.id.tv_name));

		// The tap only records the intent. The score screen is then built by hand from that
		// intent, so it sees the extras the row put in.
		TestSupport.click(list.getChildAt(0).findViewById(R.id.relative_all));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AssignmentAcitvity.class.getName(), next.getComponent().getClassName());
		View score = Robolectric.buildActivity(AssignmentAcitvity.class, next).setup().get().getWindow().getDecorView();
		assertEquals("小明", text(score, R.id.tv_name));
		assertEquals("95分", text(score, R.id.tv_score));
		assertEquals("数得又快又准", text(score, R.id.tv_comment));
		// The score screen's date comes from the row's time: a row showing a-b-c must appear there
		// as a年b月c日 followed by 作业.
		assertEquals(text(list.getChildAt(0), R.id.tv_time).replaceFirst("(\\d+)-(\\d+)-(\\d+)", "$1年$2月$3日") + "作业", text(score, R.id.tv_time));
	}

	@Test
	public void failedLoadsEndTheirRefreshAndSkipNoPage() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultsQueryActivity.class).putExtra("school_id", "1")
				.putExtra("class_id", "1").putExtra("student_id", "1").putExtra("student_name", "小明");
		ResultsQueryActivity a = Robolectric.buildActivity(ResultsQueryActivity.class, i).setup().get();
		PullToRefreshBase<ListView> pull = ListGestures.pullList(a.findViewById(R.id.ll_parent));
		TestSupport.waitUntil(() -> pull.getRefreshableView().getCount() == 2);
		// From here on, the endpoint answers with a plain string where the first page had a list.
		b.on("result", r -> Backend.obj("status", 1, "msg", "", "result", "oops"));
		// The dialog from the first load is remembered, so the pull's dialog can be checked to be
		// a new one.
		Dialog first = ShadowDialog.getLatestDialog();
		ListGestures.pullDown(pull);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotSame(first, loading);
		// The unreadable answer must still close the loading dialog.
		TestSupport.waitUntil(() -> !loading.isShowing());
		b.on("result", r -> {
			throw new IllegalStateException("down");
		});
		// Both pull-ups must ask for start 10. The first request fails, and the next pull asks for
		// the same page again instead of moving past it.
		assertEquals("10", ListGestures.pullUpStart(b, "result", pull));
		assertEquals("10", ListGestures.pullUpStart(b, "result", pull));
	}
}
