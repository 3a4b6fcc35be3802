/*
 * Lists the user's orders from string maps. Each row has a left content pane and a right delete
 * button of fixed width that is revealed by sliding the row left. getView sizes both panes and
 * resets the row's scroll. It then fills name, date, amount and paid state from the map keys type,
 * student_name, school_name, time, money and state. Taps on the right button go, with the row
 * position, to the listener set through setOnRightItemClickListener.
 */
package com.brabeno.kindergarten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的订单列表，左滑显示删除按钮
 */
public class MyOrderAdapter extends BaseAdapter {
	public List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private Context context;
	private int rightViewWidth; // 删除按钮宽度
	private onRightItemClickListener mListener;

	/**
	 * rightViewWidth is given in pixels, as LinearLayout.LayoutParams expects, and becomes the
	 * width of the delete button in every row.
	 */
	public MyOrderAdapter(Context context, int rightViewWidth) {
		this.context = context;
		this.rightViewWidth = rightViewWidth;
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public void appendList(List<HashMap<String, String>> mlist) {
		// A null batch is skipped, but the adapter is still notified, so passing null does no
		// harm.
		if (mlist != null) {
			list.addAll(mlist);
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
	public View getView(final int pos, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_my_order, null);
			holder = new ViewHolder();
			holder.item_left = (LinearLayout) view.findViewById(R.id.item_left);
			holder.item_right = (TextView) view.findViewById(R.id.item_right);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.tv_money = (TextView) view.findViewById(R.id.tv_money);
			holder.tv_state = (TextView) view.findViewById(R.id.tv_state);
			// The left pane fills the row width, so the right pane of rightViewWidth sits past the
			// visible edge until the row scrolls left by that amount.
			holder.item_left.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.item_right.setLayoutParams(new LinearLayout.LayoutParams(rightViewWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A recycled row may have been swiped open. Scrolling it back to 0,0 hides the button
		// before the new order is bound.
		view.scrollTo(0, 0);
		HashMap<String, String> map = list.get(pos);
		// Type "1" is labeled as online enrollment with the student name. Any other value,
		// including a missing key, is labeled as video service with the school name.
		if ("1".equals(map.get("type"))) {
			holder.tv_name.setText("在线报名：" + map.get("student_name"));
		} else {
			holder.tv_name.setText("视频服务：" + map.get("school_name"));
		}
		holder.tv_time.setText(DateUtil.longToStringNoTime(map.get("time")));
		holder.tv_money.setText("￥" + map.get("money"));
		// Only the exact value "unpay" shows as unpaid; any other state, or none, shows as paid.
		holder.tv_state.setText("unpay".equals(map.get("state")) ? "未支付" : "已支付");
		// pos is final and captured, so the button reports this binding's position. mListener is
		// read at click time, so a listener set after rows exist still receives clicks.
		holder.item_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, pos);
				}
			}
		});
		return view;
	}

	class ViewHolder {
		LinearLayout item_left;
		TextView item_right;
		TextView tv_name, tv_time, tv_money, tv_state;
	}

	/**
	 * Passing null stops delivery, because the button checks for null before calling.
	 */
	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}
}
