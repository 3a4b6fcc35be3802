package com.brabeno.kindergarten.activity;

import static com.brabeno.kindergarten.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
public class HomeworkTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
		TestSupport.signIn("13800000001");
	}

	@Test
	public void homeworkRowOpensItsScore() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultsQueryActivity.class).putExtra("school_id", "1")
				.putExtra("class_id", "1").putExtra("student_id", "1").putExtra("student_name", "小明");
		ResultsQueryActivity a = Robolectric.buildActivity(ResultsQueryActivity.class, i).setup().get();
		ListView list = ListGestures.<ListView>pullList(a.findViewById(R.id.ll_parent)).getRefreshableView();
		TestSupport.waitUntil(() -> list.getCount() == 2);
		assertEquals("认识数字1到10", text(list.getChildAt(0), R.id.tv_name));

		TestSupport.click(list.getChildAt(0).findViewById(R.id.relative_all));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AssignmentAcitvity.class.getName(), next.getComponent().getClassName());
		View score = Robolectric.buildActivity(AssignmentAcitvity.class, next).setup().get().getWindow().getDecorView();
		assertEquals("小明", text(score, R.id.tv_name));
		assertEquals("95分", text(score, R.id.tv_score));
		assertEquals("数得又快又准", text(score, R.id.tv_comment));
		assertEquals(text(list.getChildAt(0), R.id.tv_time).replaceFirst("(\\d+)-(\\d+)-(\\d+)", "$1年$2月$3日") + "作业", text(score, R.id.tv_time));
	}
}
