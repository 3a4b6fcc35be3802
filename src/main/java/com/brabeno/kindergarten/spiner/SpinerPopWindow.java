/*
 * Popup holding a list. Clicking an item closes the popup and reports the position to the listener
 * set by setItemListener. The rows come from the adapter passed to setAdatper.
 */
package com.brabeno.kindergarten.spiner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brabeno.kindergarten.activity.R;

/**
 * 下拉选择框的弹出列表
 */
public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {
	private ListView listView;
	private AbstractSpinerAdapter.IOnItemSelectListener itemListener;

	public SpinerPopWindow(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.spiner_window_layout, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup takes input focus while it is shown.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
	}

	public void setItemListener(AbstractSpinerAdapter.IOnItemSelectListener listener) {
		itemListener = listener;
	}

	public void setAdatper(AbstractSpinerAdapter adapter) {
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Dismisses before the callback, so the listener runs with the popup already closed.
		dismiss();
		if (itemListener != null) {
			itemListener.onItemClick(pos);
		}
	}
}
