/*
 * List adapter that shows one image per URL, loading each one into a row's ImageView through the
 * Universal Image Loader singleton.
 */
package com.brabeno.kindergarten.img;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brabeno.kindergarten.activity.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表
 */
public class MyAdapter extends BaseAdapter {

	private Context context;
	private List<String> imageUrls;

	public MyAdapter(Context context, List<String> imageUrls) {
		this.context = context;
		// Copies the list, so later changes by the caller do not reach the rows until refAdapter
		// is called.
		this.imageUrls = new ArrayList<String>(imageUrls);
	}

	public void refAdapter(List<String> imageUrls) {
		// Swaps in a copy of the new list, then tells the attached view to redraw.
		this.imageUrls = new ArrayList<String>(imageUrls);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			// A fresh row is inflated only when no recycled view is given; recycled rows keep
			// their layout and only get a new image below.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_img_list, parent, false);
		}
		imageView = (ImageView) convertView.findViewById(R.id.img_item);
		// Runs for every position, so a recycled ImageView is pointed at the new URL instead of
		// showing the old image.
		ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView);
		return convertView;
	}
}
