/*
 * Checks the weekly menu screen: each weekday tab loads that day's menu page into a web view, and
 * a school without menus shows the placeholder. showsPage looks through every WebView under the
 * window root because the page's view is found by type, not by id.
 */
package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeeklyDietTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
	}

	/**
	 * True when any WebView's last loaded address ends with the page path; String.valueOf turns a
	 * never loaded null into the text null so endsWith cannot throw.
	 */
	private static boolean showsPage(View root, String page) {
		for (WebView w : ListGestures.views(root, WebView.class)) {
			if (String.valueOf(shadowOf(w).getLastLoadedUrl()).endsWith(page)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void eachWeekdayShowsItsMenu() {
		TestSupport.signIn("13800000001");
		WeeklyDietActivity a = Robolectric.buildActivity(WeeklyDietActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		assertEquals("每周食谱", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		TestSupport.waitUntil(() -> showsPage(root, "/files/recipe-1-1.html"));
		// Tapping the third tab loads that day's page and colours the tab text black.
		TestSupport.click(a.findViewById(R.id.tv_3));
		TestSupport.waitUntil(() -> showsPage(root, "/files/recipe-1-3.html"));
		assertEquals(a.getResources().getColor(R.color.black), ((TextView) a.findViewById(R.id.tv_3)).getCurrentTextColor());
	}

	@Test
	public void schoolWithoutMenuShowsPlaceholder() {
		// This user's school has no menu, so the placeholder becomes visible.
		TestSupport.signIn("13800000004");
		WeeklyDietActivity a = Robolectric.buildActivity(WeeklyDietActivity.class).setup().get();
		TestSupport.waitUntil(() -> a.findViewById(R.id.rlyt_no_list).getVisibility() == View.VISIBLE);
	}
}
