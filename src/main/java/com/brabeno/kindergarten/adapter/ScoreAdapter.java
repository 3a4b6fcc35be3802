/*
 * Lists score entries, each row showing a name, a date-only string from create_time and a fixed
 * homework icon. The entries come in through clear and appendList, which refresh the view. Tapping
 * a row opens WebViewActivity with the entry's url. The page title comes from the "student_name"
 * extra of the hosting Activity's intent, and the opening uses a zoom transition, so the context
 * must be an Activity.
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

import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.WebViewActivity;
import com.brabeno.kindergarten.entity.ScoreInfo;
import com.brabeno.kindergarten.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ScoreAdapter extends BaseAdapter {
	/**
	 * The list is public, so code outside this class can change it directly, but it must call
	 * notifyDataSetChanged afterwards.
	 */
	public List<ScoreInfo> list = null;
	private Context c;

	public ScoreAdapter(Context context) {
		c = context;
		list = new ArrayList<ScoreInfo>();
	}

	/**
	 * 清空
	 */
	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	/**
	 * 添加
	 */
	public void appendList(List<ScoreInfo> list) {
		// A null or empty argument adds nothing, but the view is still refreshed.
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
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder holder = null;
		if (rowView == null) {
			rowView = LayoutInflater.from(c).inflate(R.layout.item_homeword,
					parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.tv_name);
			holder.time = (TextView) rowView.findViewById(R.id.tv_time);
			holder.show = (ImageView) rowView.findViewById(R.id.img_show);
			holder.relative_all = (RelativeLayout) rowView
					.findViewById(R.id.relative_all);

			rowView.setTag(holder);
		} else
			holder = (ViewHolder) rowView.getTag();

		final ScoreInfo info = (ScoreInfo) getItem(position);
		holder.name.setText(info.getName());
		// create_time is a long that DateUtil.longToStringNoTime turns into the text of the date
		// label.
		holder.time.setText(DateUtil.longToStringNoTime(info.getCreate_time()));
		holder.show.setImageResource(R.drawable.ic_homework);
		
		// The listener is set again on every bind, so a recycled row opens the entry it is showing
		// now.
		holder.relative_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(c, WebViewActivity.class);
				intent.putExtra("url", info.getUrl());
				// The title is the same for every row: it is read from the host Activity's
				// launching intent, not from the entry.
				intent.putExtra("title", ((Activity) c).getIntent().getStringExtra("student_name"));
				c.startActivity(intent);
				((Activity) c).overridePendingTransition(
						R.anim.zoomin, R.anim.zoom);
			}
		});

		return rowView;
	}

	private class ViewHolder {
		private TextView name;
		private TextView time;
		private ImageView show;
		private RelativeLayout relative_all;
	}

}
