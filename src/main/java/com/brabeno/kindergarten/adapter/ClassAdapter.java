/*
 * A list adapter for choosing one class from a list of maps. list and state are parallel: each row
 * has a 0 or 1 flag, appendList adds a 0 for each appended map, and clear empties both lists so
 * their sizes stay equal. Tapping a row calls setState, which clears every flag, sets the tapped
 * row's flag, stores that row's "id" and "name" and redraws. getClass_Id and getClass_Name return
 * the most recent choice.
 */
package com.brabeno.kindergarten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassAdapter extends BaseAdapter {
	private List<HashMap<String, String>> list;
	private Context context;
	private List<Integer> state; // 标记那个被选中
	/**
	 * Both class_id and class_name stay "" until a row is tapped, and clear() does not reset them.
	 */
	private String class_id = ""; // 班级ID
	private String class_name = ""; // 班级名称

	public ClassAdapter(Context context) {
		this.context = context;
		list = new ArrayList<HashMap<String, String>>();
		state = new ArrayList<Integer>();
	}

	/**
	 * 当前数据源清空
	 */
	public void clear() {
		list.clear();
		state.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * 追加list数据源
	 * 
	 * @param mlist
	 */
	public void appendList(List<HashMap<String, String>> mlist) {
		// A null or empty list adds nothing, but the adapter still notifies its observers.
		if (mlist != null && mlist.size() > 0) {
			list.addAll(mlist);
			for (int i = 0; i < mlist.size(); i++) {
				state.add(0);
			}
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (list != null && list.size() > 0) {
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 各项中所包含的控件，及具体的操作
	 */
	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.listview_class_detail, null);
			holder = new ViewHolder();
			holder.rlyt_item = (RelativeLayout) view.findViewById(R.id.rlyt_item);
			holder.item_tv = (TextView) view.findViewById(R.id.item_tv);
			holder.item_img = (ImageView) view.findViewById(R.id.item_img);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// If a map has no "name" key, the concatenation with "" shows the text "null".
		holder.item_tv.setText(list.get(pos).get("name") + "");
		if (state.get(pos) == 1) {
			holder.item_img.setBackgroundResource(R.drawable.img_checked);
		} else {
			holder.item_img.setBackgroundResource(R.drawable.img_unchecked);
		}
		// A new listener is attached on every bind, so a recycled row always uses the position it
		// is showing now.
		holder.rlyt_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setState(pos);
			}
		});
		return view;
	}

	/** 获取被选班级的ID */
	public String getClass_Id() {
		return class_id;
	}

	/** 获取被选班级的名称 */
	public String getClass_Name() {
		return class_name;
	}

	class ViewHolder {
		TextView item_tv;
		ImageView item_img;
		RelativeLayout rlyt_item;
	}

	/** 设置某项被选中 */
	public void setState(int position) {
		// Single selection: with flags [0,1,0], tapping row 2 gives [0,0,1]. position must be less
		// than state.size(), or set throws IndexOutOfBoundsException.
		for (int i = 0; i < state.size(); i++) {
			state.set(i, 0);
		}
		state.set(position, 1);
		// If the "id" key is missing, class_id becomes the string "null".
		class_id = list.get(position).get("id") + "";
		class_name = list.get(position).get("name") + "";
		notifyDataSetChanged();
	}

}
