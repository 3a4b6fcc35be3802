/*
 * Shows the city list on the left of the add-school screen and uses the selected row to drive the
 * right-hand pane. On activity creation it registers a broadcast receiver and posts a request with
 * the stored token. A status of 1 with a non-empty result array becomes a list of name/id maps,
 * which goes to setDate; setDate builds the adapter and shows the remembered row. A click writes
 * that city's id into the static AddSchoolRightFragment.city_id and, when the row differs from the
 * one last shown, replaces the right container with a new AddSchoolRightFragment. Each broadcast
 * repeats the request, and onDestroy unregisters the receiver.
 */
package com.brabeno.kindergarten.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.OutView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * add school page, city list
 * 
 */
public class AddSchoolLeftFragment extends Fragment {
	private Context context;
	private UserInfo mUserInfo;
	private ListView listview;
	private MyAdapter myAdapter;
	/**
	 * -1 means no right pane has been shown yet, so the first showData call while the fragment is
	 * attached replaces the pane, unless saved state restored another value.
	 */
	private int showposition = -1;// 记录上次的显示的position
	/**
	 * Row used as the initial selection when setDate runs; 0 by default, and restored from saved
	 * state.
	 */
	private int checkposition = 0;// 记录选中的地方
	private MyReceiver myReceiver;

	public AddSchoolLeftFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_addschool_left,
				container, false);
		listview = (ListView) view.findViewById(R.id.left_list);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 往左边设置数据
		context = getActivity();
		mUserInfo = UserInfo.getDefaultInstant(context);
		// Registers the refresh receiver on the host activity; onDestroy unregisters it.
		filter();
		school(mUserInfo.getToken(),"1");
		// The positions are restored after the request is sent, so setDate depends on the response
		// arriving later in order to read the restored checkposition.
		if (null != savedInstanceState) {
			showposition = savedInstanceState.getInt("show", -1);
			checkposition = savedInstanceState.getInt("check", 0);
		}
	}

	/**
	 * Runs after each successful response and replaces the adapter. A new adapter starts with
	 * selectItem 0, so the highlight returns to the first row, and city_id is preset from the
	 * first entry whatever checkposition is.
	 */
	public void setDate(final List<HashMap<String, String>> list) {
		mUserInfo = UserInfo.getDefaultInstant(context);
		myAdapter = new MyAdapter(getActivity(), list);
		listview.setAdapter(myAdapter);
		// An empty list leaves city_id unchanged.
		if (list.size() > 0) {
			AddSchoolRightFragment.city_id = list.get(0).get("id") + "";
		}
		// 设置状态
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// 显示第一条数据
		showData(checkposition);

		// 设置要显示的数据
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 为右边实例化
				if (list.size() > 0 && position < list.size()) {
					// The position is checked against the list before the id is read, so a
					// position past the end leaves city_id as it was.
					AddSchoolRightFragment.city_id = list.get(position).get(
							"id")
							+ "";
				}
				// city_id is written before showData, so it already holds the clicked city when
				// the new right fragment is created.
				showData(position);
				// The adapter's own selectItem, not the ListView check state, decides which row
				// gets the highlight colour, so the list is redrawn after it changes.
				myAdapter.setSelectItem(position);
				myAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 保存上一次的状态
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving both positions means a recreated fragment reopens the same row, and when they are
		// equal showData does not replace the pane again.
		outState.putInt("show", showposition);
		outState.putInt("check", checkposition);
	}

	/**
	 * list被选中的对象
	 */
	class MyAdapter extends BaseAdapter {

		private Context mContext;
		private List<HashMap<String, String>> list;
		/**
		 * Index of the highlighted row; it starts at 0, so the first row stays highlighted until a
		 * click changes it.
		 */
		private int selectItem;

		public MyAdapter(Context con, List<HashMap<String, String>> list) {
			this.mContext = con;
			this.list = list;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is passed in; the holder caches the
			// text view so recycled rows skip findViewById.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.listview_fragleft_detail, null);
				holder = new ViewHolder();
				view.setTag(holder);
				holder.tv = (TextView) view.findViewById(R.id.tv_frag);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Concatenating with an empty string turns a missing name into the text "null" instead
			// of passing null to setText.
			holder.tv.setText("" + list.get(position).get("name"));
			// Both branches set a background because a recycled view may still carry the highlight
			// from another position.
			if (position == selectItem) {
				view.setBackgroundColor(Color.parseColor("#c1fb80"));
			} else {
				view.setBackgroundColor(Color.parseColor("#eeeeee"));
			}

			return view;
		}

		class ViewHolder {
			TextView tv;
		}
	}

	/**
	 * 显示相关信息
	 * 
	 * @param position
	 */
	private void showData(int position) {
		checkposition = position;
		listview.setItemChecked(checkposition, true);
		// Example: with showposition 2, clicking row 2 again only updates the check state, while
		// row 3 builds a new right fragment and records 3 as shown.
		if (checkposition != showposition && isAdded()) {
			// 初始化Fragment
			AddSchoolRightFragment newfrag = AddSchoolRightFragment
					.Instance(checkposition);
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Replaces whatever fragment is currently in the container with id tv_details.
			ft.replace(R.id.tv_details, newfrag);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
			showposition = checkposition;
		}
	}

	public void school(String token,String action) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("action", action);
		Log.e("ADD_SCHOOL", 
				"https://kankan.example/app/UserApi/addSchool");
		// The loading dialog is created here and shown in onStart; failure, success and JSON parse
		// errors each dismiss it.
		final Dialog dialog = OutView.loading(context);
		http.send(HttpRequest.HttpMethod.POST,
				"https://kankan.example/app/UserApi/addSchool", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}

					@Override
					public void onStart() {
						if (!dialog.isShowing()){
							dialog.show();
						}
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						Log.e("ADD_SCHOOL:::",
								result + "---------");
						try {
							JSONObject jsonObject = new JSONObject(result);
							// A missing or null status is treated as an error, and the server's
							// msg is shown.
							if (jsonObject.isNull("status")) {
								Toast.makeText(context, 
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}else if (jsonObject.getInt("status")==1) {
								// result holds a JSON array string; each element's name and
								// city_id go under the keys name and id, which the adapter and
								// click handler read.
								JSONArray jsonArray = new JSONArray(
										jsonObject.getString("result"));
								// An empty array leaves the current list and adapter untouched.
								if (jsonArray.length() > 0) {
									List<HashMap<String, String>> list 
										= new ArrayList<HashMap<String, String>>();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject json = jsonArray
												.getJSONObject(i);
										HashMap<String, String> map 
											= new HashMap<String, String>();
										map.put("name", json.getString("name"));
										map.put("id", json.getString("city_id"));
										list.add(map);
									}
									setDate(list);
								}
							}else {
								Toast.makeText(context, 
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * 广播接收者
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The request uses the fragment's context field rather than this parameter, and
			// setDate then rebuilds the list, keeping checkposition as the initial row.
			school(mUserInfo.getToken(),"1");
		}
	}

	@Override
	public void onDestroy() {
		// The null check covers the case where the fragment is destroyed before filter has run.
		if (myReceiver != null) {
			getActivity().unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Registers for the refresh_school_search action on the host activity; myReceiver keeps the
	 * instance so onDestroy can unregister it.
	 */
	public void filter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("refresh_school_search");
		myReceiver = new MyReceiver();
		getActivity().registerReceiver(myReceiver, filter);
	}
}
