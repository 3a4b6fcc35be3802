/*
 * Lists one publisher's messages as rows of title, content and date, filled by appendList and
 * emptied by clear. getView recycles rows through a ViewHolder tag and sets a click that opens
 * WebViewActivity with the message title and url. A click on a message whose type is "1" returns
 * before any intent is built, so nothing opens. The Context is cast to Activity for the
 * transition, so it must be one.
 */
package com.brabeno.kindergarten.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.WebViewActivity;
import com.brabeno.kindergarten.entity.MessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 某发布者的消息，链接类消息点击打开网页
 */
public class MessageDetailAdapter extends BaseAdapter {
	private Context c;
	/**
	 * Public backing list that getCount, getItem and getView read directly.
	 */
	public List<MessageInfo> list = new ArrayList<MessageInfo>();

	public MessageDetailAdapter(Context c) {
		this.c = c;
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public void appendList(List<MessageInfo> data) {
		list.addAll(data);
		// There is no empty view to toggle here, and data must be non-null, since ArrayList.addAll
		// throws on null.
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
			convertView = LayoutInflater.from(c).inflate(R.layout.item_message_detail, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final MessageInfo info = list.get(position);
		holder.title.setText(info.getTitle());
		holder.content.setText(info.getContent());
		holder.time.setText(info.getDate());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type "1" rows stop here. Any other type, including null, goes on and opens the
				// web view with getUrl.
				if ("1".equals(info.getType())) {
					return;
				}
				Intent intent = new Intent(c, WebViewActivity.class);
				intent.putExtra("title", info.getTitle());
				intent.putExtra("url", info.getUrl());
				c.startActivity(intent);
				((Activity) c).overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView title, content, time;
	}
}
