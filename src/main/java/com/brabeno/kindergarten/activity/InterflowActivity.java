/*
 * Hosts three interflow fragments in a ViewPager, with three text tabs and a sliding underline
 * cursor one third of the screen wide. Tapping a tab selects its page. Selecting a page animates
 * the cursor from the previous index to the new one and colours only that tab's text. Leaving by
 * the back image, the back key or onBackPressed clears the static Bimp fields drr, max and info,
 * then finishes with a zoom transition. The function text opens MyQuestionsActivity.
 */
package com.brabeno.kindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.interflow.fragment.InterflowFragment1;
import com.brabeno.kindergarten.interflow.fragment.InterflowFragment2;
import com.brabeno.kindergarten.interflow.fragment.InterflowFragment3;
import com.brabeno.kindergarten.tellme.Bimp;

import java.util.ArrayList;
import java.util.List;

/**
 * 家长幼儿园互动
 */
public class InterflowActivity extends FragmentActivity implements
		View.OnClickListener {

	// UI
	private ViewPager mPager;// 页卡内容 
	private TextView tab1, tab2, tab3;// 页卡头标
	private ImageView cursor;// 动画图片
	private ImageButton iv_back;
	private TextView tv_function;
	private int mScreenWidth;// 屏幕宽度 
	private int slidebarWidth; // 动画图片宽度 
	private List<Fragment> fragments; // Tab页面列表 
	/**
	 * oldindex keeps the page shown before the latest selection, so the next cursor animation
	 * starts from there.
	 */
	private int nowindex;
	private int oldindex;

	private Fragment fragment1;
	private Fragment fragment2;
	private Fragment fragment3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before InitImageView, which sizes the cursor from it.
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		setContentView(R.layout.activity_interflow);
		InitTextView();
		InitImageView();
		InitViewPager();

	}

	/**
	 * 初始化头标
	 */
	private void InitTextView() {
		tab1 = (TextView) findViewById(R.id.tv_inter1);
		tab2 = (TextView) findViewById(R.id.tv_inter2);
		tab3 = (TextView) findViewById(R.id.tv_inter3);

		// The pager starts on page 0 and its listener is attached only after setCurrentItem(0), so
		// the first highlight is set here.
		tab1.setTextColor(getResources().getColor(R.color.title_color));

		tab1.setOnClickListener(new MyOnClickListener(0));
		tab2.setOnClickListener(new MyOnClickListener(1));
		tab3.setOnClickListener(new MyOnClickListener(2));
		iv_back = (ImageButton) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_function=(TextView) findViewById(R.id.tv_function);
		tv_function.setOnClickListener(this);
	}

	/*
	 * 初始化ViewPager 
	 */
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		// ViewPager treats values below 1 as 1, so one neighbouring page stays alive on each side.
		mPager.setOffscreenPageLimit(1);
		fragments = new ArrayList<Fragment>();
		fragment1 = new InterflowFragment1();
		fragment2 = new InterflowFragment2();
		fragment3 = new InterflowFragment3();
		fragments.add(fragment1);
		fragments.add(fragment2);
		fragments.add(fragment3);
		mPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		mPager.setCurrentItem(0);
		mPager.setOffscreenPageLimit(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void InitImageView() {
		cursor = (ImageView) findViewById(R.id.iv_xian);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cursor
				.getLayoutParams();
		// The cursor width and the animation step are the same. On a 1080 px screen both are 360,
		// so tab i sits at x = i * 360.
		lp.width = mScreenWidth / 3;
		slidebarWidth = mScreenWidth / 3;
		cursor.setLayoutParams(lp);
	}

	



	//点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// The shared Bimp state is reset before leaving, so the next visit starts with an
			// empty selection.
			Bimp.drr.clear();
			Bimp.max = 0;
			Bimp.info = "";
			finish();
			overridePendingTransition(R.anim.zoom, R.anim.zoomout);
			break;
		case R.id.tv_function:
			Intent intent=new Intent(InterflowActivity.this,MyQuestionsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;

		default:
			break;
		}
	}
	/*
	 * 点击物理按钮要做的事情
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity; the reset and transition follow it.
		super.onBackPressed();
			Bimp.drr.clear();
			Bimp.max = 0;
			Bimp.info = "";
			finish();
			overridePendingTransition(R.anim.zoom, R.anim.zoomout);
	}
	
	/** 
	 * ViewPager适配器 
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment instances made in InitViewPager. FragmentPagerAdapter asks for
			// a position only when no fragment exists for it yet.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	/**
	 * 头标点击监听 
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Page index that a tap on this tab selects.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};

	/** 
	 * 页卡切换监听 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			nowindex = position;
			// Moving from page 0 to page 2 with a 360 px step animates from 0 to 720. Fill-after
			// keeps the cursor there, because its layout position never changes.
			Animation animation = new TranslateAnimation(oldindex
					* slidebarWidth, slidebarWidth * position, 0, 0);
			animation.setFillAfter(true); // True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
			oldindex = nowindex;
			// Only the selected tab gets title_color; the other two get lightBlackColor.
			switch (position) {
			case 0:
				tab1.setTextColor(getResources().getColor(
						R.color.title_color));
				tab2.setTextColor(getResources().getColor(
						R.color.lightBlackColor));
				tab3.setTextColor(getResources().getColor(
						R.color.lightBlackColor));
				break;
			case 1:
				tab1.setTextColor(getResources().getColor(
						R.color.lightBlackColor));
				tab2.setTextColor(getResources().getColor(
						R.color.title_color));
				tab3.setTextColor(getResources().getColor(
						R.color.lightBlackColor));
				break;
			case 2:
				tab1.setTextColor(getResources().getColor(
						R.color.lightBlackColor));
				tab2.setTextColor(getResources().getColor(
						R.color.lightBlackColor));
				tab3.setTextColor(getResources().getColor(
						R.color.title_color));
				break;
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	//友盟统计
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking; it is paired with onPause.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}
	
	/**
	 * 处理物理返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default back handling is skipped after the
		// reset and finish.
		if (keyCode ==KeyEvent.KEYCODE_BACK) {
			Bimp.drr.clear();
			Bimp.max = 0;
			Bimp.info = "";
			finish();
			overridePendingTransition(R.anim.zoom, R.anim.zoomout);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
