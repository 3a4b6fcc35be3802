/*
 * Lists fee items and, when a total is set, one extra last row that holds only the total text.
 * getCount, getItem and getView all treat position list.size() as that total row. appendList adds
 * items and replaces the total each time it is called.
 */
package com.brabeno.kindergarten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.PriceListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 收费项目列表，最后一行为总价
 */
public class PriceListAdapter extends BaseAdapter {
	private Context context;
	private List<PriceListInfo> list = new ArrayList<PriceListInfo>();
	/**
	 * null means there is no total row; appendList sets it and clear resets it.
	 */
	private String total = null; // 总价文字

	public PriceListAdapter(Context context) {
		this.context = context;
	}

	/** 当前数据源清空 */
	public void clear() {
		list.clear();
		total = null;
		notifyDataSetChanged();
	}

	/** 追加数据源及总价 */
	public void appendList(List<PriceListInfo> mlist, String total) {
		if (mlist != null) {
			list.addAll(mlist);
		}
		// The total is replaced, not appended, so the last call decides it, and passing null
		// removes the total row.
		this.total = total;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// For example, three items with a total give 4 rows: positions 0 to 2 are items and
		// position 3 is the total.
		return total == null ? list.size() : list.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The total row returns a String, not a PriceListInfo, so callers must check the type.
		return position < list.size() ? list.get(position) : total;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.listview_price_item, null);
			holder = new ViewHolder();
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_detail = (TextView) view.findViewById(R.id.tv_detail);
			holder.tv_price = (TextView) view.findViewById(R.id.tv_price);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		if (pos < list.size()) {
			PriceListInfo info = list.get(pos);
			holder.tv_name.setText(info.getName());
			holder.tv_detail.setText(info.getDetail());
			holder.tv_price.setText(info.getPrice());
		} else {
			// Name and detail are blanked because a recycled item row would otherwise keep its old
			// text.
			holder.tv_name.setText("");
			holder.tv_detail.setText("");
			holder.tv_price.setText(total);
		}
		return view;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_detail;
		TextView tv_price;
	}
}
