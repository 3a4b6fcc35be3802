/*
 * Pull-to-refresh container whose child is a SwipeListView, so its rows can slide out a side menu
 * while the list also refreshes.
 */
package com.brabeno.kindergarten.refresh;

import android.content.Context;

import com.brabeno.kindergarten.ui.SwipeListView;

/**
 * 可侧滑出右边菜单的下拉刷新列表
 */
public class PullToRefreshSwipeMenuListView extends PullToRefreshBase<SwipeListView> {

	public PullToRefreshSwipeMenuListView(Context context) {
		super(context);
	}

	@Override
	protected SwipeListView createRefreshableView(Context context) {
		return new SwipeListView(context);
	}
}
