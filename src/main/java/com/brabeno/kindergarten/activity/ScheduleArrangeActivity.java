/*
 * Shows a class timetable as five swipeable pages, one per weekday, each a schedule fragment given
 * the week number and the school and class ids from the launching Intent. A row of five day tabs
 * stays in step with the pager in both directions: tapping a tab highlights it and moves the
 * pager, and swiping fires onPageSelected, which highlights the matching tab. setTvBg holds the
 * highlight rule by resetting all five tabs before styling the chosen one. The back icon and the
 * hardware back key both close the screen with the same zoom animation.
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
import com.brabeno.kindergarten.fragment.ScheduleFregment;

import java.util.ArrayList;

/** 
 *  课表安排
 */
public class ScheduleArrangeActivity extends FragmentActivity implements View.OnClickListener {

	private Context context;
	private TextView tv_1,tv_2,tv_3,tv_4,tv_5;
	private ViewPager mViewPager;
	/**
	 * Its length sets the number of pages, and positions 0 to 4 map to tv_1 to tv_5 in both
	 * listeners.
	 */
	private String[] list_top = {"星期一","星期二","星期三","星期四","星期五"};
	/**
	 * Filled in initFregment and handed to the pager's adapter.
	 */
	private ArrayList<Fragment> fragments;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_arrange);
		init();
	}
	
	/**
	 * Order matters: the tabs and pager must be found before setData labels them and initFregment
	 * attaches pages.
	 */
	public void init(){
		initData();
		initWidget();
		setData();
		initFregment();
	}
	public void initData(){
		context = this;
		fragments = new ArrayList<Fragment>();
	}
	
	public void initWidget(){
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getText(R.string.schedule_arrange));
		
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
		
		mViewPager=(ViewPager)findViewById(R.id.debtvp);
	}
	
	public void setData(){
		tv_1.setText(list_top[0]);
		tv_2.setText(list_top[1]);
		tv_3.setText(list_top[2]);
		tv_4.setText(list_top[3]);
		tv_5.setText(list_top[4]);
	}
	public void initFregment(){
		for (int i = 0; i < list_top.length; i++) {
			ScheduleFregment pageFregment=new ScheduleFregment();	
			Bundle extras = new Bundle();
			// Day numbers are one-based, so position 0 sends "1" and position 4 sends "5".
			extras.putString("week_number", (i+1)+"");
			extras.putString("school_id", getIntent().getStringExtra("school_id"));
			extras.putString("class_id", getIntent().getStringExtra("class_id"));
			pageFregment.setArguments(extras);
			fragments.add(pageFregment);
		}
		
		// Uses the support fragment manager because the pages are support fragments.
		FragmentAdapter adapter=new FragmentAdapter(getSupportFragmentManager());
		adapter.appendList(fragments);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(pageListener);
		// Selecting item 0 on a fresh pager is not a page change, so no onPageSelected fires and
		// the first tab is highlighted directly.
		mViewPager.setCurrentItem(0);
		setTvBg(tv_1);
	}
	/**
	 * Every tab is reset to the gray background and light text before the target is styled, so
	 * exactly one tab looks selected.
	 */
	public void setTvBg(TextView target){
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
		target.setTextColor(getResources().getColor(R.color.black));
		target.setBackgroundResource(R.drawable.shape_green_press);
	}
	
	/**
	 * Swipes reach the tabs only through onPageSelected; the scroll callbacks do nothing.
	 */
	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

			@Override
			public void onPageSelected(int position) {
				// Positions outside 0 to 4 leave the tab styling unchanged.
				switch (position) {
				case 0:
					setTvBg(tv_1);
					break;
				case 1:
					setTvBg(tv_2);
					break;
				case 2:
					setTvBg(tv_3);
					break;
				case 3:
					setTvBg(tv_4);
					break;
				case 4:
					setTvBg(tv_5);
					break;
				default:
					break;
				}
			}
	};
	@Override
	public void onClick(View v) {
		// Each tab highlights itself and then moves the pager; when the page really changes,
		// onPageSelected styles the same tab again.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			// Runs right after finish so the closing uses the zoom animations instead of the
			// default transition.
			overridePendingTransition(R.anim.zoom,R.anim.zoomout);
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
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default handling does not also run and the
		// zoom exit matches the back icon.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.zoom,R.anim.zoomout);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
