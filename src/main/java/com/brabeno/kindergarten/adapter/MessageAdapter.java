/*
 * Backs a ListView of messages, one row per MessageInfo showing photo, name, title, content and
 * date. Callers fill the public list through appendList, which also toggles the supplied empty
 * view, and empty it through clear, which leaves that view as it is. getView reuses rows through a
 * ViewHolder tag. Each row gets a click that opens MessageDetailActivity with the row's title,
 * identity and author_id. The Context must be an Activity, because the click casts it to set the
 * transition animation.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brabeno.kindergarten.activity.MessageDetailActivity;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表，点击进入该发布者的消息详情
 */
public class MessageAdapter extends BaseAdapter {
	private Context c;
	/**
	 * Shown only when the list is empty after appendList; clear does not change its visibility.
	 */
	private LinearLayout emptyView;
	/**
	 * Public and read directly by getCount, getItem and getView, so outside changes to it only
	 * show after notifyDataSetChanged.
	 */
	public List<MessageInfo> list = new ArrayList<MessageInfo>();

	public MessageAdapter(Context c, LinearLayout emptyView) {
		this.c = c;
		this.emptyView = emptyView;
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public void appendList(List<MessageInfo> data) {
		list.addAll(data);
		// Tests the whole list, not the new batch, so appending an empty batch to a non-empty list
		// keeps the empty view hidden.
		emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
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
		// The row id is just the position, so ids shift whenever clear and appendList rebuild the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no recycled row, so one is inflated and its child
		// views are cached in a ViewHolder tag; recycled rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(c).inflate(R.layout.item_message, parent, false);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img_photo);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Declared final so the click listener below captures this binding's item. A recycled row
		// gets a new listener on each bind, so a click always follows the item currently shown.
		final MessageInfo info = list.get(position);
		ImageLoader.getInstance().displayImage(info.getImage(), holder.img);
		holder.name.setText(info.getName());
		holder.title.setText(info.getTitle());
		holder.content.setText(info.getContent());
		holder.time.setText(info.getDate());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(c, MessageDetailActivity.class);
				intent.putExtra("title", info.getTitle());
				intent.putExtra("identity", info.getIdentity());
				intent.putExtra("author_id", info.getAuthor_id());
				c.startActivity(intent);
				((Activity) c).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		ImageView img;
		TextView name, title, content, time;
	}
}
