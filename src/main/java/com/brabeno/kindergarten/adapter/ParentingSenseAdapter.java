/*
 * Lists articles as rows of name, date and image built from ParentingSenseInfo, appended through
 * appendList and emptied by clear. getView recycles rows via a ViewHolder tag, formats the time
 * with DateUtil.longToStringNoTime and loads the image through the shared ImageLoader. A click
 * opens WebViewActivity with flag "kids", the article id and name, and, as flag_url, the title
 * extra of the hosting Activity's own intent. The Context must therefore be that Activity.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.WebViewActivity;
import com.brabeno.kindergarten.entity.ParentingSenseInfo;
import com.brabeno.kindergarten.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 育儿常识 / 教育指南 文章列表
 */
public class ParentingSenseAdapter extends BaseAdapter {
	/**
	 * Created in the constructor, so it is never null while the adapter is in use; it is public
	 * and read directly by getCount and getItem.
	 */
	public List<ParentingSenseInfo> list = null;
	private Context c;

	public ParentingSenseAdapter(Context c) {
		this.c = c;
		list = new ArrayList<ParentingSenseInfo>();
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	/**
	 * The parameter shadows the field, so this.list is the adapter's own list. A null or empty
	 * batch adds nothing, but the adapter is still notified.
	 */
	public void appendList(List<ParentingSenseInfo> list) {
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
			convertView = LayoutInflater.from(c).inflate(R.layout.item_parenting_sense, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.show = (ImageView) convertView.findViewById(R.id.img_show);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// getItem returns Object, hence the cast. A position beyond the list throws from list.get.
		final ParentingSenseInfo info = (ParentingSenseInfo) getItem(position);
		holder.name.setText(info.getName());
		holder.time.setText(DateUtil.longToStringNoTime(info.getTime()));
		ImageLoader.getInstance().displayImage(info.getUrl(), holder.show);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(c, WebViewActivity.class);
				intent.putExtra("flag", "kids");
				intent.putExtra("id", info.getId());
				// The title is read from the launching intent at click time, so the value passed
				// on is whatever that Activity was started with, or null if it had no title extra.
				intent.putExtra("flag_url", ((Activity) c).getIntent().getStringExtra("title"));
				intent.putExtra("title", info.getName());
				c.startActivity(intent);
				((Activity) c).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		private TextView name, time;
		private ImageView show;
	}
}
