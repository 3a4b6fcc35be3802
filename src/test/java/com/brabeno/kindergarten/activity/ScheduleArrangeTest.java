/*
 * Drives the lesson schedule screen under Robolectric against the stub backend, starting it with
 * the same extras the student picker sends. Each test signs in, opens the screen for one class id,
 * then polls until lesson rows or the empty placeholder appear, because the lessons arrive
 * asynchronously.
 */
package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brabeno.kindergarten.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleArrangeTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
		TestSupport.signIn("13800000001");
	}

	/** As the home menu's student picker starts it. */
	private ScheduleArrangeActivity open(String classId) {
		// Only the class id varies; school, student id and name stay fixed, so the two tests
		// differ only in which class's lessons the backend returns.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ScheduleArrangeActivity.class).putExtra("school_id", "1")
				.putExtra("class_id", classId).putExtra("student_id", "1").putExtra("student_name", "小明");
		return Robolectric.buildActivity(ScheduleArrangeActivity.class, i).setup().get();
	}

	@Test
	public void eachWeekdayListsTheClassLessons() {
		ScheduleArrangeActivity a = open("1");
		View root = a.getWindow().getDecorView();
		// The list fills only after the backend replies, so the test waits until a view with the
		// subject text exists before reading it.
		TestSupport.waitUntil(() -> ListGestures.text(root, "语言") != null);
		// Two getParent steps climb from the subject text view to its row, whose other fields are
		// then read by id.
		View row = (View) ListGestures.text(root, "语言").getParent().getParent();
		assertEquals("上午", text(row, R.id.tv_day));
		assertEquals("09:00-09:40", text(row, R.id.tv_time));
		assertEquals("认识汉字", text(row, R.id.tv_task));
		assertEquals("王老师", text(row, R.id.tv_teacher));
		// The row's parent is the ListView itself, and the first weekday shown has two lessons for
		// class 1.
		assertEquals(2, ((ListView) row.getParent()).getCount());

		// Tapping the fifth weekday tab reloads the list with that day's lessons, which are again
		// awaited before checking.
		TestSupport.click(a.findViewById(R.id.tv_5));
		TestSupport.waitUntil(() -> ListGestures.text(root, "游戏") != null);
		assertEquals("下午", text((View) ListGestures.text(root, "游戏").getParent().getParent(), R.id.tv_day));
	}

	@Test
	public void classWithoutLessonsShowsPlaceholder() {
		ScheduleArrangeActivity a = open("2");
		// Class 2 has no lessons, so the placeholder becomes visible instead of rows.
		TestSupport.waitUntil(() -> a.findViewById(R.id.rlyt_no_list).getVisibility() == View.VISIBLE);
	}
}
