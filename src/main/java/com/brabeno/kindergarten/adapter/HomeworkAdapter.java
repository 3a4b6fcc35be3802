/*
 * Lists homework entries for a ListView. The list starts empty, grows through appendList and is
 * emptied by clear, and each call notifies the view. Each row shows the name, a date from DateUtil
 * and an image loaded by ImageLoader. Tapping a row opens AssignmentAcitvity with that entry's
 * fields as extras.
 */
package com.brabeno.kindergarten.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.AssignmentAcitvity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.HomeworkInfo;
import com.brabeno.kindergarten.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeworkAdapter extends BaseAdapter {
	
	/**
	 * Public, so callers that change it directly must call notifyDataSetChanged themselves.
	 */
	public List<HomeworkInfo> list = null;
	private Context c;
	
	public HomeworkAdapter(Context c) {
		this.c = c;
		list = new ArrayList<HomeworkInfo>();
	}
	
	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Null or empty input adds nothing but still triggers a refresh.
	 */
	public void appendList(List<HomeworkInfo> list) {
		if(list != null && list.size() > 0) {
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
		ViewHolder holder = null;
		// A recycled row already holds its ViewHolder as a tag, so the view lookups run only when
		// a row is first inflated.
		if(convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_homeword, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.show = (ImageView)convertView.findViewById(R.id.img_show);
			holder.relative_all = (RelativeLayout)convertView.findViewById(R.id.relative_all);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HomeworkInfo info = (HomeworkInfo) getItem(position);
		holder.name.setText(info.getName());
		// The entry's time is a long: it is formatted for display here and passed unformatted as
		// an extra on tap.
		holder.time.setText(DateUtil.longToStringNoTime(info.getTime()));
		ImageLoader.getInstance().displayImage(info.getImage(),holder.show);
		// A new listener is built on every bind so a recycled row opens its current entry.
		holder.relative_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(c,AssignmentAcitvity.class);
				intent.putExtra("name", info.getName());
				intent.putExtra("url", info.getUrl());
				intent.putExtra("student_name", info.getStudent_name());
				intent.putExtra("score", info.getScore());
				intent.putExtra("comment", info.getComment());
				intent.putExtra("time", info.getTime());
				c.startActivity(intent);
				((Activity) c).overridePendingTransition(R.anim.zoomin,R.anim.zoom);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		private TextView name,time;
		private ImageView show;
		private RelativeLayout relative_all;
	}
}
