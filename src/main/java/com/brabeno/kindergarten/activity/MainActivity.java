/*
 * Hosts four bottom tabs over one content container, keeping each page fragment alive and
 * switching by show and hide rather than replacement. onCreate reuses fragments that were restored
 * by tag after recreation, or creates fresh ones, and then shows the first tab. showTab adds a
 * page on its first visit and recolours the tab labels. A broadcast with action main_exit finishes
 * the activity, and the receiver is unregistered in onDestroy.
 */
package com.brabeno.kindergarten.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.fragment.FragmentPage1;
import com.brabeno.kindergarten.fragment.FragmentPage2;
import com.brabeno.kindergarten.fragment.FragmentPage3;
import com.brabeno.kindergarten.fragment.FragmentPage4;

/**
 * 主界面：底部四个标签（首页、风采、图片、我的），切换时显示/隐藏同一批Fragment
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Index i here matches pages[i], tabs[i] and the fragment tag "page" + i.
	 */
	private static final int[] TAB_IDS = { R.id.tab_home, R.id.tab_feed, R.id.tab_pictures, R.id.tab_me };
	private Fragment[] pages = new Fragment[4];
	private TextView[] tabs = new TextView[4];
	/**
	 * -1 means no tab is shown yet, so the same-index check never skips the first showTab(0).
	 */
	private int current = -1;
	private ExitReceiver exitReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		FragmentManager fm = getSupportFragmentManager();
		Fragment[] fresh = { new FragmentPage1(), new FragmentPage2(), new FragmentPage3(), new FragmentPage4() };
		for (int i = 0; i < 4; i++) {
			Fragment restored = fm.findFragmentByTag("page" + i);
			// After recreation the manager restores added fragments under their page tags, and
			// reusing them avoids adding a second copy to the container.
			pages[i] = restored != null ? restored : fresh[i];
			tabs[i] = (TextView) findViewById(TAB_IDS[i]);
			tabs[i].setOnClickListener(this);
		}
		// After recreation this also hides any restored pages and shows the first tab, whichever
		// tab was visible before.
		showTab(0);

		exitReceiver = new ExitReceiver();
		registerReceiver(exitReceiver, new IntentFilter("main_exit"));
	}

	/** 显示第index个标签页，其余隐藏 */
	private void showTab(int index) {
		if (index == current) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < 4; i++) {
			if (i == index) {
				if (pages[i].isAdded()) {
					ft.show(pages[i]);
				} else {
					// The first visit adds the page under its tag, so a later findFragmentByTag
					// with "page" + i finds it.
					ft.add(R.id.main_content, pages[i], "page" + i);
				}
			} else if (pages[i].isAdded()) {
				ft.hide(pages[i]);
			}
			// The selected tab is green and the others grey.
			tabs[i].setTextColor(i == index ? Color.parseColor("#3cb371") : Color.parseColor("#888888"));
		}
		ft.commit();
		current = index;
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < 4; i++) {
			if (v.getId() == TAB_IDS[i]) {
				showTab(i);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistered here to match the registration in onCreate.
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

	/** 退出登录时关闭主界面 */
	class ExitReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any main_exit broadcast closes this screen, whatever extras it carries.
			finish();
		}
	}
}
