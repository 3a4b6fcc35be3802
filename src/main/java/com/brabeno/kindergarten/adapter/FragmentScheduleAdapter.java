/*
 * Lists one day's schedule rows, each a string map read by the keys day, time, task, subject and
 * teacher. Callers clear or append maps, and rows are recycled through a holder kept in the view
 * tag.
 */
package com.brabeno.kindergarten.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 课程表一天的课程
 */
public class FragmentScheduleAdapter extends BaseAdapter {
	/**
	 * Public, so callers can change rows directly, but they then have to call notifyDataSetChanged
	 * themselves.
	 */
	public List<HashMap<String, String>> list = null;
	private Activity c;

	public FragmentScheduleAdapter(Activity c) {
		this.c = c;
		list = new ArrayList<HashMap<String, String>>();
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public void appendList(List<HashMap<String, String>> list) {
		// Null or empty input adds nothing but still triggers a redraw.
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
		// The position is used as the id because rows carry no stable key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once for each inflated row, and recycled rows reuse the holder from
		// the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_schedule, parent, false);
			holder = new ViewHolder();
			holder.day = (TextView) convertView.findViewById(R.id.tv_day);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.task = (TextView) convertView.findViewById(R.id.tv_task);
			holder.subject = (TextView) convertView.findViewById(R.id.tv_subject);
			holder.teacher = (TextView) convertView.findViewById(R.id.tv_teacher);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> map = list.get(position);
		// A missing key gives null, which TextView shows as empty text.
		holder.day.setText(map.get("day"));
		holder.time.setText(map.get("time"));
		holder.task.setText(map.get("task"));
		holder.subject.setText(map.get("subject"));
		holder.teacher.setText(map.get("teacher"));
		return convertView;
	}

	private class ViewHolder {
		private TextView day, time, task, subject, teacher;
	}
}
