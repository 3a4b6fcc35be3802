/*
 * Vertical container that stacks a header indicator, a list child made by the subclass and a
 * footer indicator, and turns vertical drags at the list's top or bottom into pull-to-refresh or
 * pull-up-to-load. onInterceptTouchEvent decides when a drag becomes a pull, and onTouchEvent
 * grows the header or footer and updates its state. On release it either starts refreshing and
 * calls the listener, or collapses the indicator. No new pull starts while an indicator is
 * refreshing, so callers must end each refresh with the matching complete method. The child must
 * be an AbsListView, because the readiness checks cast it.
 */
package com.brabeno.kindergarten.refresh;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.brabeno.kindergarten.refresh.ILoadingLayout.State;

/**
 * 下拉刷新、上拉加载更多的容器，刷新的控件放在头部与底部之间
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Drag distance is divided by this, so the indicator grows half as fast as the finger moves.
	 */
	private static final float FRICTION = 2.0f;

	private final T mRefreshableView;
	private final LoadingLayout mHeader, mFooter;
	private OnRefreshListener<T> mRefreshListener;
	/**
	 * Pull-up loading is off by default, and both pulling up and scroll loading require it.
	 */
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	private final int mTouchSlop;
	private float mStartX, mStartY;
	/**
	 * mPulling is set once a drag is claimed; mPullDown records which indicator the drag drives.
	 */
	private boolean mPulling, mPullDown;

	public PullToRefreshBase(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new LoadingLayout(context, true);
		mFooter = new LoadingLayout(context, false);
		// This subclass hook runs inside the base constructor, before any subclass field
		// initialisers.
		mRefreshableView = createRefreshableView(context);
		// Header and footer start at zero height and grow only through setLayoutHeight; the list
		// gets weight 1 to fill the rest.
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context);

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	/** 滚动到底部时自动加载更多 */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeader.setLastUpdatedLabel(label);
	}

	public void onPullDownRefreshComplete() {
		reset(mHeader);
	}

	public void onPullUpRefreshComplete() {
		reset(mFooter);
	}

	/** 不放在滚动的父控件里时，占满父控件剩下的高度 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST height becomes EXACTLY at the same size, so the weighted list fills all the
		// space offered.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = ev.getX();
			mStartY = ev.getY();
			// Each new gesture starts unclaimed.
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mStartY;
			// A pull is claimed only when nothing is refreshing, the drag is past touch slop, and
			// it is more vertical than horizontal.
			if (!mPulling && !isRefreshing() && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mStartX)) {
				if (dy > 0 && isReadyForPullDown()) {
					mPulling = true;
					mPullDown = true;
				} else if (dy < 0 && mPullLoadEnabled && isReadyForPullUp()) {
					mPulling = true;
					mPullDown = false;
				}
				if (mPulling) {
					// Resets the origin so the indicator height counts from the claim point and
					// does not jump by the slop distance.
					mStartY = ev.getY();
				}
			}
			break;
		}
		// Returning true takes the rest of the gesture away from the list.
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling) {
			return false;
		}
		LoadingLayout layout = mPullDown ? mHeader : mFooter;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float offset = (ev.getY() - mStartY) / FRICTION;
			// Height is the drag in the pull direction and never negative; a 150px downward drag
			// gives a 75px header.
			int height = Math.max(0, (int) (mPullDown ? offset : -offset));
			setLayoutHeight(layout, height);
			layout.onPull((float) height / layout.getContentSize());
			// Reaching the content size, 120px at density 2, arms the release.
			layout.setState(height >= layout.getContentSize() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			// A release past the threshold keeps the indicator open and refreshes; otherwise the
			// indicator collapses.
			if (layout.getState() == State.RELEASE_TO_REFRESH) {
				startRefreshing(mPullDown);
			} else {
				reset(layout);
			}
			break;
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// With scroll loading on, lifting the finger while a non-empty list sits at its bottom
		// starts loading without any pull.
		if (mScrollLoadEnabled && mPullLoadEnabled && ev.getActionMasked() == MotionEvent.ACTION_UP
				&& !isRefreshing() && getCount() > 0 && isReadyForPullUp()) {
			startRefreshing(false);
		}
		return handled;
	}

	private void startRefreshing(boolean pullDown) {
		LoadingLayout layout = pullDown ? mHeader : mFooter;
		// Opens the indicator to its full content height, fully opaque.
		setLayoutHeight(layout, layout.getContentSize());
		layout.onPull(1f);
		layout.setState(State.REFRESHING);
		if (mRefreshListener != null) {
			if (pullDown) {
				mRefreshListener.onPullDownToRefresh(this);
			} else {
				mRefreshListener.onPullUpToRefresh(this);
			}
		}
	}

	private void reset(LoadingLayout layout) {
		layout.setState(State.RESET);
		setLayoutHeight(layout, 0);
	}

	private boolean isRefreshing() {
		return mHeader.getState() == State.REFRESHING || mFooter.getState() == State.REFRESHING;
	}

	private void setLayoutHeight(View view, int height) {
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		// Skips the layout request when the height has not changed.
		if (lp.height != height) {
			lp.height = height;
			view.setLayoutParams(lp);
		}
	}

	private int getCount() {
		Adapter adapter = ((AbsListView) mRefreshableView).getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/** 列表在顶部时才能下拉 */
	private boolean isReadyForPullDown() {
		AbsListView list = (AbsListView) mRefreshableView;
		// An empty list counts as ready in both directions.
		if (list.getChildCount() == 0) {
			return true;
		}
		// The list is at the top when the first item is visible and its top has not scrolled above
		// the top padding.
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	/** 列表在底部时才能上拉 */
	private boolean isReadyForPullUp() {
		AbsListView list = (AbsListView) mRefreshableView;
		int count = list.getChildCount();
		if (count == 0) {
			return true;
		}
		// The list is at the bottom when the last adapter item is visible and its bottom lies
		// within the bottom padding.
		return list.getLastVisiblePosition() >= getCount() - 1
				&& list.getChildAt(count - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
