/*
 * Header or footer indicator for the pull container. It shows a hint text that follows the pull
 * state and an optional last-updated line, and its alpha tracks pull progress.
 */
package com.brabeno.kindergarten.refresh;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新的头部 / 上拉加载的底部
 */
class LoadingLayout extends LinearLayout implements ILoadingLayout {

	/**
	 * True for the pull-down header and false for the pull-up footer; it selects the hint wording.
	 */
	private final boolean header;
	private final TextView tv_hint, tv_time;
	private State state = State.NONE;

	LoadingLayout(Context context, boolean header) {
		super(context);
		this.header = header;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		tv_hint = new TextView(context);
		tv_hint.setTextColor(Color.GRAY);
		tv_time = new TextView(context);
		tv_time.setTextColor(Color.GRAY);
		tv_time.setTextSize(12);
		tv_time.setVisibility(View.GONE);
		addView(tv_hint);
		addView(tv_time);
		// Sets the initial hint through the same switch that later state changes use.
		setState(State.RESET);
	}

	void setLastUpdatedLabel(CharSequence label) {
		tv_time.setText("最后更新：" + label);
		// The time line is hidden for an empty or null label.
		tv_time.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void setState(State state) {
		this.state = state;
		switch (state) {
		case RELEASE_TO_REFRESH:
			tv_hint.setText(header ? "松开后刷新" : "松开后加载");
			break;
		case REFRESHING:
		case LOADING:
			tv_hint.setText("正在加载...");
			break;
		// Every other state shows the idle pull hint for the header or footer.
		default:
			tv_hint.setText(header ? "下拉可以刷新" : "上拉可以加载更多");
			break;
		}
	}

	@Override
	public void onPull(float scale) {
		// Fades in with pull progress and is fully opaque at scale 1 and above; a scale of 0.5
		// gives half alpha.
		setAlpha(Math.min(1f, scale));
	}

	@Override
	public int getContentSize() {
		// 60dp in pixels, so 120 at density 2; the container treats this height as both the
		// release threshold and the open refreshing height.
		return (int) (60 * getResources().getDisplayMetrics().density);
	}
}
