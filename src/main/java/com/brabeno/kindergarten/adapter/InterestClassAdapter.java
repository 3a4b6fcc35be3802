/*
 * Lists interest classes with name, description and a row of thumbnails, and opens the class's
 * page in a web view when a row is tapped. Rows are recycled through a holder in the view tag, and
 * the thumbnails reuse the question adapter's static showImages helper.
 */
package com.brabeno.kindergarten.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.WebViewActivity;
import com.brabeno.kindergarten.entity.InterestClassInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 兴趣班介绍：名称、介绍、图片，点击打开介绍页
 */
public class InterestClassAdapter extends BaseAdapter {
	/**
	 * Public, so direct changes to it need a notifyDataSetChanged call.
	 */
	public List<InterestClassInfo> list = null;
	private Context c;

	public InterestClassAdapter(Context c) {
		this.c = c;
		list = new ArrayList<InterestClassInfo>();
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public void appendList(List<InterestClassInfo> list) {
		// Null or empty input adds nothing but still notifies the list.
		if (list != null && list.size() > 0) {
			this.list.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_interest_class, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.detail = (TextView) convertView.findViewById(R.id.tv_detail);
			holder.images = (LinearLayout) convertView.findViewById(R.id.llyt_images);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Declared final so the click listener below captures the item bound at this moment.
		final InterestClassInfo info = (InterestClassInfo) getItem(position);
		holder.name.setText(info.getName());
		holder.detail.setText(info.getDetail());
		// getUrl_list must be non-null; empty strings in it are skipped, and an empty list hides
		// the thumbnail row.
		ExpandableListViewAdapter.showImages(holder.images, info.getUrl_list());
		// The listener is replaced on every bind, so a recycled row opens the class it now shows
		// rather than an earlier one.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(c, WebViewActivity.class);
				// The page address and the class name are sent as extras named url and title.
				intent.putExtra("url", info.getUrl());
				intent.putExtra("title", info.getName());
				// The context must be an Activity, because it is cast for the transition right
				// after the start.
				c.startActivity(intent);
				((Activity) c).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		private TextView name, detail;
		private LinearLayout images;
	}
}
