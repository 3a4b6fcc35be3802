/*
 * A ListView whose rows slide left under the finger to reveal a fixed-width area on the right,
 * done by scrolling the row view itself. A down event records the start point and touched row and
 * collapses any other open row. A horizontal move takes the gesture from child views. onTouchEvent
 * then scrolls the row, clamped to [0, rightViewWidth], and on release snaps it fully open or
 * closed. One field, mCurrentItemView, tracks the open row.
 */
package com.brabeno.kindergarten.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.brabeno.kindergarten.util.DensityUtil;

/**
 * 可左滑显示右侧按钮的列表，每行右侧按钮宽度为 getRightViewWidth()
 */
public class SwipeListView extends ListView {
	public View mCurrentItemView; // 当前滑开的行
	/**
	 * Row under the current gesture, or null when the down event missed every row.
	 */
	private View mTouchView;
	private int rightViewWidth;
	private int touchSlop;
	private float downX, downY;
	/**
	 * The row's scrollX at the down event, so dragging an already open row continues from its open
	 * offset.
	 */
	private int startScroll;
	private boolean isSwiping = false;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rightViewWidth = DensityUtil.dip2px(context, 80);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getRightViewWidth() {
		return rightViewWidth;
	}

	/** 收起某行的右侧按钮 */
	public void hiddenRight(View view) {
		if (view != null) {
			view.scrollTo(0, 0);
		}
		if (view == mCurrentItemView) {
			mCurrentItemView = null;
		}
	}

	private void showRight(View view) {
		view.scrollTo(rightViewWidth, 0);
		mCurrentItemView = view;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			isSwiping = false;
			int position = pointToPosition((int) downX, (int) downY);
			// pointToPosition gives an adapter position; subtracting the first visible position
			// turns it into a child index.
			mTouchView = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			startScroll = mTouchView == null ? 0 : mTouchView.getScrollX();
			if (mCurrentItemView != null && mCurrentItemView != mTouchView) {
				hiddenRight(mCurrentItemView);
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && isHorizontal(ev)) {
			isSwiping = true;
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Once a drag counts as horizontal it stays a swipe until up or cancel, even if later
		// moves drift vertically.
		if (mTouchView != null && (isSwiping || (ev.getAction() == MotionEvent.ACTION_MOVE && isHorizontal(ev)))) {
			if (!isSwiping) {
				isSwiping = true;
				// A cancel copy goes to the ListView's own handling so it drops the pending click,
				// press state or scroll for this gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			// With rightViewWidth 200 and a closed row, a 150px drag left gives 150; dragging
			// right of the start clamps to 0.
			int scroll = Math.max(0, Math.min(rightViewWidth, startScroll + (int) (downX - ev.getX())));
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchView.scrollTo(scroll, 0);
			} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				isSwiping = false;
				// Past half width opens: with width 200, scroll 101 opens and 100 closes.
				if (scroll > rightViewWidth / 2) {
					showRight(mTouchView);
				} else {
					hiddenRight(mTouchView);
				}
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		// Horizontal means beyond the touch slop and more sideways than vertical.
		return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
	}
}
