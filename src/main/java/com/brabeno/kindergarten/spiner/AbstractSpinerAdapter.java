/*
 * Base adapter for the popup's list. It holds the items and a selected index, and shows each
 * item's toString in a reused row whose text is marked selected at that index.
 */
package com.brabeno.kindergarten.spiner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉选择框的列表adapter，每行显示对象的toString()
 */
public abstract class AbstractSpinerAdapter<T> extends BaseAdapter {

	public interface IOnItemSelectListener {
		void onItemClick(int pos);
	}

	private Context context;
	private List<T> list = new ArrayList<T>();
	/**
	 * -1 means no row is selected.
	 */
	private int selectIndex = -1;

	public AbstractSpinerAdapter(Context context) {
		this.context = context;
	}

	public void refreshData(List<T> objects, int selIndex) {
		// Keeps the caller's list itself, not a copy, so later changes to it appear on the next
		// redraw.
		list = objects;
		selectIndex = selIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.spiner_item_layout, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.textView);
		textView.setText(list.get(pos).toString());
		// Set on every bind so a recycled row does not keep an old selection.
		textView.setSelected(pos == selectIndex);
		return convertView;
	}
}
