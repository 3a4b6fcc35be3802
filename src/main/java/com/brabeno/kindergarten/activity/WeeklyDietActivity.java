/*
 * Shows a weekly menu as five weekday tabs above a swipeable ViewPager, with one page per weekday.
 * onCreate loads the layout, then init runs initData, initWidget, setData and initFregment in that
 * order. initWidget has to come before the others because they use tv_1 to tv_5 and mViewPager.
 * Tapping a tab and swiping a page both call setTvBg and setCurrentItem, so the highlighted tab
 * and the page shown stay in step. The back icon and the back key both finish with a zoom
 * animation, and resume and pause are reported to MobclickAgent.
 */
package com.brabeno.kindergarten.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.adapter.FragmentAdapter;
import com.brabeno.kindergarten.fragment.WeeklyDietFregment;

import java.util.ArrayList;

/**
 * 功能：周食谱
 */
public class WeeklyDietActivity extends FragmentActivity implements View.OnClickListener {
	private TextView tv_1, tv_2, tv_3, tv_4, tv_5;
	private ViewPager mViewPager;
	private Context context;
	private ArrayList<Fragment> fragments;
	/**
	 * The length of this array sets how many pages initFregment creates. setData, onPageSelected
	 * and onClick all expect exactly five entries, matched to tv_1 through tv_5.
	 */
	private String[] list_top = { "星期一", "星期二", "星期三", "星期四", "星期五" };
	
	/**
	 * 初始化
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_arrange);
		init();
	}

	/** 界面初始化 */
	public void init() {
		initData();
		initWidget();
		setData();
		initFregment();
	}

	/** 初始化Data */
	public void initData() {
		context = WeeklyDietActivity.this;
		fragments = new ArrayList<Fragment>();
	}

	/** 初始化Widget */
	public void initWidget() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getText(R.string.recipe));
		
		findViewById(R.id.iv_back).setOnClickListener(this);
		tv_1 = (TextView) findViewById(R.id.tv_1);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		tv_3 = (TextView) findViewById(R.id.tv_3);
		tv_4 = (TextView) findViewById(R.id.tv_4);
		tv_5 = (TextView) findViewById(R.id.tv_5);
		tv_1.setOnClickListener(this);
		tv_2.setOnClickListener(this);
		tv_3.setOnClickListener(this);
		tv_4.setOnClickListener(this);
		tv_5.setOnClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.debtvp);
	}

	/** 设置各项值 */
	public void setData() {
		tv_1.setText(list_top[0]);
		tv_2.setText(list_top[1]);
		tv_3.setText(list_top[2]);
		tv_4.setText(list_top[3]);
		tv_5.setText(list_top[4]);
	}

	/** 初始化滑动页 */
	public void initFregment() {
		// ***************添加左右滑动的Fregment
		for (int i = 0; i < list_top.length; i++) {
			WeeklyDietFregment fregment = new WeeklyDietFregment();
			Bundle bundle = new Bundle();
			// The week number is one-based and passed as a String: i = 0 gives "1" (Monday) and i
			// = 4 gives "5".
			int week_number = i + 1;
			bundle.putString("week_number", "" + week_number);
			fregment.setArguments(bundle);
			fragments.add(fregment);
		}
		// ***************
		FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
		adapter.appendList(fragments);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(pageListener);
		mViewPager.setCurrentItem(0);
		// Highlights Monday's tab directly so the tab bar matches the first page from the start.
		setTvBg(tv_1);
	}

	/** 滑动页监听器 */
	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Maps the page index to its tab: 0 to tv_1 through 4 to tv_5. Any index outside 0 to
			// 4 changes nothing.
			switch (position) {
			case 0:
				setTvBg(tv_1);
				mViewPager.setCurrentItem(0);
				break;
			case 1:
				setTvBg(tv_2);
				mViewPager.setCurrentItem(1);
				break;
			case 2:
				setTvBg(tv_3);
				mViewPager.setCurrentItem(2);
				break;
			case 3:
				setTvBg(tv_4);
				mViewPager.setCurrentItem(3);
				break;
			case 4:
				setTvBg(tv_5);
				mViewPager.setCurrentItem(4);
				break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	};

	/**
	 * 根据点击的标签改变对应的显示情况
	 * 
	 * @param tv
	 */
	public void setTvBg(TextView tv) {
		// Resets all five tabs to a gray background and light-black text before styling the chosen
		// one. Because of this reset, only one tab is highlighted at a time; if the reset ran
		// after the styling, it would undo the highlight.
		tv_1.setBackgroundResource(R.drawable.shape_edit_gray);
		tv_2.setBackgroundResource(R.drawable.shape_edit_gray);
		tv_3.setBackgroundResource(R.drawable.shape_edit_gray);
		tv_4.setBackgroundResource(R.drawable.shape_edit_gray);
		tv_5.setBackgroundResource(R.drawable.shape_edit_gray);
		tv_1.setTextColor(getResources().getColor(R.color.lightBlackColor));
		tv_2.setTextColor(getResources().getColor(R.color.lightBlackColor));
		tv_3.setTextColor(getResources().getColor(R.color.lightBlackColor));
		tv_4.setTextColor(getResources().getColor(R.color.lightBlackColor));
		tv_5.setTextColor(getResources().getColor(R.color.lightBlackColor));
		// The chosen tab gets black text on the green pressed shape.
		tv.setTextColor(getResources().getColor(R.color.black));
		tv.setBackgroundResource(R.drawable.shape_green_press);
	}

	/**
	 * 各控件点击监听器
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Tab ids map to the same page indices that onPageSelected uses, so a tap and a swipe end
		// in the same state.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			// Calling this right after finish applies the zoom animations to closing this screen.
			overridePendingTransition(R.anim.zoom, R.anim.zoomout);
			break;
		case R.id.tv_1:
			setTvBg(tv_1);
			mViewPager.setCurrentItem(0);
			break;
		case R.id.tv_2:
			setTvBg(tv_2);
			mViewPager.setCurrentItem(1);
			break;
		case R.id.tv_3:
			setTvBg(tv_3);
			mViewPager.setCurrentItem(2);
			break;
		case R.id.tv_4:
			setTvBg(tv_4);
			mViewPager.setCurrentItem(3);
			break;
		case R.id.tv_5:
			setTvBg(tv_5);
			mViewPager.setCurrentItem(4);
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume() */
	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent.onResume here is paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause() */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 系统按键监听
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the default handling does not also run. The
		// screen closes the same way as with the back icon.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.zoom, R.anim.zoomout);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
