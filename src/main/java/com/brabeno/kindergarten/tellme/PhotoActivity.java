/*
 * Pager preview of the selected pictures, starting at the index passed as ID, with a title showing
 * position over total. The delete button removes the current picture from Bimp's bitmaps and
 * paths. It then broadcasts the removed index, or clear, and closes when no pictures remain.
 */
package com.brabeno.kindergarten.tellme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brabeno.kindergarten.activity.BaseActivity;
import com.brabeno.kindergarten.activity.R;

/**
 * 预览选中的图片，可删除
 */
public class PhotoActivity extends BaseActivity {

	private ViewPager pager;
	private PhotoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int id = getIntent().getIntExtra("ID", 0);
		// The title is 1-based, so ID 0 with 3 pictures shows 1/3.
		setTitle((id + 1) + "/" + Bimp.bmp.size());
		setView(R.layout.activity_photo);
		setRigthText("删除");
		pager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new PhotoAdapter();
		pager.setAdapter(adapter);
		pager.setCurrentItem(id);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTitle((position + 1) + "/" + Bimp.bmp.size());
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the view with id tv_add deletes, and only while pictures remain.
		if (v.getId() == R.id.tv_add && Bimp.bmp.size() > 0) {
			int pos = pager.getCurrentItem();
			Bimp.bmp.remove(pos);
			Bimp.drr.remove(pos);
			// max drops along with the lists, so later decoding continues from the right index.
			Bimp.max--;
			Intent intent = new Intent("del_upload_pic");
			// The flag is clear when the last picture was removed; otherwise it is the removed
			// index as text.
			intent.putExtra("flag", Bimp.bmp.size() == 0 ? "clear" : String.valueOf(pos));
			sendBroadcast(intent);
			if (Bimp.bmp.size() == 0) {
				finish();
				overridePendingTransition(R.anim.zoom, R.anim.zoomout);
			} else {
				adapter.notifyDataSetChanged();
				// Reads the current item again, because the pager may have moved after the
				// removal.
				setTitle((pager.getCurrentItem() + 1) + "/" + Bimp.bmp.size());
			}
		}
	}

	private class PhotoAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return Bimp.bmp.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a
			// removed bitmap disappears.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(PhotoActivity.this);
			image.setImageBitmap(Bimp.bmp.get(position));
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
