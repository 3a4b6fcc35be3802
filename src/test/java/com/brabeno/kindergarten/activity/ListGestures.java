package com.brabeno.kindergarten.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brabeno.kindergarten.TestSupport;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/** A finger pulling a refresh list, and finding views in a screen (pages of a pager included). */
final class ListGestures {

	/** Scrolls the list to its top, then pulls down. */
	static void pullDown(PullToRefreshBase<?> v) {
		scrollTo(v, 0);
		drag(v, 40, 640);
	}

	/** Scrolls the list to its end, then pulls up. */
	static void pullUp(PullToRefreshBase<?> v) {
		scrollTo(v, ((AbsListView) v.getRefreshableView()).getCount() - 1);
		drag(v, v.getHeight() - 40, v.getHeight() - 640);
	}

	/** Pulls up, again while the last answer is still on its way, until the screen sends a request to the endpoint; answers its start. */
	static String pullUpStart(Backend b, String endpoint, PullToRefreshBase<?> pull) {
		int n = b.logLines.size();
		TestSupport.waitUntil(() -> {
			if (b.logLines.size() == n) {
				pullUp(pull);
			}
			return b.logLines.size() > n;
		});
		Matcher m = Pattern.compile("^POST " + endpoint + " .*\\bstart=(\\d+)").matcher(b.logLines.get(n));
		assertTrue(b.logLines.get(n), m.find());
		return m.group(1);
	}

	private static void scrollTo(PullToRefreshBase<?> v, int position) {
		((AbsListView) v.getRefreshableView()).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The pull list that a screen added to its container. */
	@SuppressWarnings("unchecked")
	static <T extends View> PullToRefreshBase<T> pullList(View container) {
		return (PullToRefreshBase<T>) ((ViewGroup) container).getChildAt(0);
	}

	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(root)) {
			out.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return out;
	}

	/** The first shown TextView with this text, or null. */
	static TextView text(View root, String text) {
		for (TextView v : views(root, TextView.class)) {
			if (text.equals(v.getText().toString()) && v.isShown()) {
				return v;
			}
		}
		return null;
	}
}
