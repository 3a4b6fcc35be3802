/*
 * Checks the questions screen reached from the home screen's "me" tab. It lists the account's
 * questions as groups of an expandable list, with the school's answers as children. The second
 * test swaps the "userProblem" handler first for a malformed result and then for a thrown
 * exception. It relies on the ListGestures helpers to perform the pulls and to report the start
 * parameter each pull-up sent.
 */
package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import backend.Backend;

/** Issue 4, job 9: the account's questions with the school's answers. */
@RunWith(RobolectricTestRunner.class)
public class MyQuestionsTest {
	private Backend b;

	@Before
	public void setUp() throws Exception {
		b = TestSupport.backend();
	}

	@Test
	public void myQuestionsWithTheirAnswers() {
		TestSupport.signIn("13800000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.click(main.findViewById(R.id.tab_me));
		// This row on the "me" tab is what starts the questions screen; the captured intent is
		// reused below.
		TestSupport.click(main.findViewById(R.id.linear_my_question));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(MyQuestionsActivity.class.getName(), open.getComponent().getClassName());

		MyQuestionsActivity questions = Robolectric.buildActivity(MyQuestionsActivity.class, open).setup().get();
		ExpandableListView list = ((PullToRefreshExpandableListView) ((ViewGroup) questions.findViewById(R.id.ll_parent)).getChildAt(0)).getRefreshableView();
		// Waits for both seeded questions, since the load is asynchronous.
		TestSupport.waitUntil(() -> list.getExpandableListAdapter().getGroupCount() == 2);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		View newest = a.getGroupView(0, false, null, list);
		assertEquals("下周有户外活动吗？", text(newest, R.id.tv_content));
		// The newest question has no answers yet.
		assertEquals("回答 0", text(newest, R.id.tv_answer_no));
		// The answered question is requested expanded, and it has exactly one child answer.
		View answered = a.getGroupView(1, true, null, list);
		assertEquals("孩子午睡不好怎么办？", text(answered, R.id.tv_content));
		assertEquals("会员", text(answered, R.id.tv_level));
		assertEquals("阳光幼儿园", text(answered, R.id.tv_school));
		assertEquals(1, a.getChildrenCount(1));
		View answer = a.getChildView(1, 0, true, null, list);
		assertEquals("王老师", text(answer, R.id.tv_teachers));
		assertEquals("我们会在午睡前安排安静的活动，家里也可以固定作息。", text(answer, R.id.tv_answer_info));
	}

	@Test
	public void failedLoadsEndTheirRefreshAndSkipNoPage() {
		TestSupport.signIn("13800000001");
		MyQuestionsActivity questions = Robolectric.buildActivity(MyQuestionsActivity.class).setup().get();
		PullToRefreshBase<ExpandableListView> pull = ListGestures.pullList(questions.findViewById(R.id.ll_parent));
		TestSupport.waitUntil(() -> pull.getRefreshableView().getExpandableListAdapter().getGroupCount() == 2);
		// Status 1 with a string where the screen expects a list.
		b.on("userProblem", r -> Backend.obj("status", 1, "msg", "", "result", "oops"));
		// The dialog shown before the pull. assertNotSame below proves that the pull-down opened a
		// new loading dialog, and the wait proves that the malformed reply closed it.
		Dialog first = ShadowDialog.getLatestDialog();
		ListGestures.pullDown(pull);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotSame(first, loading);
		TestSupport.waitUntil(() -> !loading.isShowing());
		b.on("userProblem", r -> {
			throw new IllegalStateException("down");
		});
		// Both pull-ups fail. Each must ask for start 10, the same page, so a failed load-more
		// never skips ahead.
		assertEquals("10", ListGestures.pullUpStart(b, "userProblem", pull));
		assertEquals("10", ListGestures.pullUpStart(b, "userProblem", pull));
	}
}
