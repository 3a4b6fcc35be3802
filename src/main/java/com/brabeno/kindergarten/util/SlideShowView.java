/*
 * A banner carousel. Each Banner becomes a centre-cropped ImageView in a ViewPager, and the
 * caption follows the selected page. Tapping a banner that has a URL opens WebViewActivity with
 * its name and URL. reInitData swaps in a new list and a new adapter. The last constructed
 * instance is kept in a static field so other code can reach it through getSsv.
 */
package com.brabeno.kindergarten.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.WebViewActivity;
import com.brabeno.kindergarten.entity.Banner;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页轮播图，点击打开对应的网页
 */
public class SlideShowView extends FrameLayout {
	/**
	 * Holds only the most recent instance, which keeps that view and its context alive until the
	 * next one replaces it.
	 */
	private static SlideShowView ssv;
	private ViewPager viewPager;
	private TextView tv_intro;
	private List<Banner> banners = new ArrayList<Banner>();

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);
		viewPager = (ViewPager) findViewById(R.id.vp_banner);
		tv_intro = (TextView) findViewById(R.id.tv_banner_intro);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Reads the banners field, which reInitData replaces, so captions come from the
				// current list.
				tv_intro.setText(banners.get(position).getName());
			}
		});
		ssv = this;
	}

	public static SlideShowView getSsv() {
		return ssv;
	}

	public void reInitData(List<Banner> list, final Context context) {
		banners = list;
		// All page views are built up front and reused; instantiateItem adds the stored view
		// instead of creating one.
		final List<ImageView> views = new ArrayList<ImageView>();
		for (final Banner b : list) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(b.getPath(), iv);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Banners with a null or empty URL ignore taps.
					if (TextUtils.isEmpty(b.getUrl())) {
						return;
					}
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("title", b.getName());
					intent.putExtra("url", b.getUrl());
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
				}
			});
			views.add(iv);
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view is detached from the pager but kept in views, so the same view is added
				// again when its page returns.
				container.removeView((View) object);
			}
		});
		// onPageSelected is not called for the initial page, so the caption is set here for the
		// first banner.
		tv_intro.setText(list.get(0).getName());
	}
}
