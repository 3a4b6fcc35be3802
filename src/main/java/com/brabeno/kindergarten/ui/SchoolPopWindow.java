/*
 * Drop-down window listing the user's schools, letting them switch the current one. The
 * constructor builds the window and at once requests the list with action "1"; setData parses it
 * into SchoolInfo items and refills MySchoolAdapter. Tapping a row sends action "3" for that
 * school through the adapter's own showSchool. On success that row is checked, the others
 * unchecked, the school is saved as current in UserInfo, the given TextView shows its name and
 * "refresh_main_menu" is broadcast. showPopWindow, dismiss and isShow control the window after
 * construction.
 */
package com.brabeno.kindergarten.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.entity.SchoolInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolPopWindow {
	private Context mContext;
	private PopupWindow pWindow;
	private ListView listview;
	private MySchoolAdapter adapter;
	private UserInfo mUserInfo;
	/**
	 * Label outside the window that receives the selected school's name.
	 */
	private TextView tv_kindergarten;
	
	public SchoolPopWindow(Context mContext,TextView tv_kindergarten) {
		this.mContext = mContext;	
		this.tv_kindergarten=tv_kindergarten;
		mUserInfo=UserInfo.getDefaultInstant(mContext);
		initWidget();
	}

	public void initWidget() {
		View convertView = LayoutInflater.from(mContext).inflate(R.layout.pop_school, null);
		listview = (ListView) convertView.findViewById(R.id.listview);
		adapter = new MySchoolAdapter(mContext);
		listview.setAdapter(adapter);
		pWindow = new PopupWindow(convertView);
		pWindow.setFocusable(true);
		// Touches that reach the content view itself close the window and clear its focus;
		// returning false leaves the event unconsumed.
		pWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!v.equals(pWindow)) {
					pWindow.setFocusable(false);
					pWindow.dismiss();
				}
				return false;
			}
		});
		// A background drawable is set together with focus so the window reacts to touches outside
		// it.
		pWindow.setBackgroundDrawable(new BitmapDrawable());
		pWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The list is requested during construction, so the reply may fill the adapter before the
		// window is ever shown.
		showSchool(mUserInfo.getToken(), "1", "");
		
	}

	public void showPopWindow(View view) {
		// Focus is set again because the touch listener clears it when it closes the window.
		pWindow.setFocusable(true);
		if (!pWindow.isShowing()) {
			pWindow.showAsDropDown(view);
		}
	}
	
	public void dismiss() {
		if (pWindow!=null) {
			pWindow.dismiss();
		}
	}
	public boolean isShow() {
		return pWindow.isShowing();
	}
	
	/**
	 * Outer request used only for loading the list; an empty school_id sends no school_id
	 * parameter. No loading dialog is shown, and a missing status or a status other than 1 only
	 * shows msg.
	 */
	public void showSchool(String token, String action, String school_id) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("action", action);
		if (!"".equals(school_id)) {
			params.addBodyParameter("school_id", school_id);
		}
		
		Log.e("MANAGER_SCHOOL", "https://kindergarten-api.example/app/UserApi/directSchool"+"?action="+action+"&school_id="+school_id);
		http.send(HttpRequest.HttpMethod.POST, "https://kindergarten-api.example/app/UserApi/directSchool", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
					}
					
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(mContext, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						Log.e("MANAGER_SCHOOL:::", result + "---------");
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (!jsonObject.isNull("status")) {
								int status = jsonObject.getInt("status");
								if (status == 1) {
									setData(jsonObject.getString("result"));
								}else{
									Toast.makeText(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}
	/**
	 * Every element needs school_id, name, state and selected; a missing key throws and the
	 * adapter keeps its old content. selected "1" marks the row checked, and any other value
	 * leaves it unchecked. Clearing and appending each notify the list.
	 */
	private void setData(String result) throws JSONException{
		List<SchoolInfo> list_school = new ArrayList<SchoolInfo>();
		JSONArray array = new JSONArray(result);	
		if(array.length()>0){
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				SchoolInfo schoolInfo = new SchoolInfo();
				schoolInfo.setSchoolId(obj.getString("school_id"));
				schoolInfo.setSchoolName(obj.getString("name"));
				schoolInfo.setSchoolState(obj.getString("state"));
				if ("1".equals(obj.getString("selected"))) {
					schoolInfo.setCheck(true);
				}else {
					schoolInfo.setCheck(false);
				}
				list_school.add(schoolInfo);
			}
		}
		adapter.clear();
		adapter.appendList(list_school);
	}

	public class MySchoolAdapter extends BaseAdapter {
		private Context context;
		private List<SchoolInfo> list = null;

		public MySchoolAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<SchoolInfo>();
		}

		@Override
		public int getCount() {
			// Reports 0 for a null or empty list.
			if (list != null && list.size() > 0)
				return list.size();
			return 0;
		}

		public void clear() {
			list.clear();
			this.notifyDataSetChanged();
		}

		public void appendList(List<SchoolInfo> lists) {
			// A null or empty argument adds nothing, but the list is still notified.
			if (lists != null && lists.size() > 0)
				list.addAll(lists);
			this.notifyDataSetChanged();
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
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_school_count, null);
				holder = new ViewHolder();
				holder.tv_top = (TextView) convertView
						.findViewById(R.id.tv_top);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.vip = (TextView) convertView.findViewById(R.id.tv_vip);
				holder.img_check = (ImageView) convertView
						.findViewById(R.id.img_check);
				holder.relative_all = (RelativeLayout) convertView
						.findViewById(R.id.relative_all);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// tv_top is made visible on every row, including recycled ones.
			holder.tv_top.setVisibility(View.VISIBLE);
			final SchoolInfo info = (SchoolInfo) getItem(pos);
			holder.name.setText(info.getSchoolName());
			// State "pay" gets the member badge background; any other state gets the other badge
			// and label.
			if(info.getSchoolState().equals("pay")){
				holder.vip.setBackgroundResource(R.drawable.vip_bg);
				holder.vip.setText("\u4f1a\u5458");
			}else{
				holder.vip.setBackgroundResource(R.drawable.youke_bg);
				holder.vip.setText("\u6e38\u5ba2");
			}
			
			if (info.isCheck()) {
				holder.img_check.setImageResource(R.drawable.img_checked);
			} else {
				holder.img_check.setImageResource(R.drawable.img_unchecked);
			}
			holder.relative_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This calls the adapter's four-argument showSchool, which carries the row
					// position into the reply handler.
					showSchool(UserInfo.getDefaultInstant(context).getToken(), "3", info.getSchoolId(),pos);
				}
			});
			return convertView;
		}
		
		/**
		 * Posts action and school_id like the outer showSchool. On status 1 it acts only if the
		 * tapped row was not already checked, so tapping the current school changes nothing
		 * locally.
		 */
		public void showSchool(String token, String action, String school_id,final int pos) {
			HttpUtils http = new HttpUtils();
			RequestParams params = new RequestParams();
			params.addBodyParameter("token", token);
			params.addBodyParameter("action", action);
			if (!"".equals(school_id)) {
				params.addBodyParameter("school_id", school_id);
			}
			
			Log.e("MANAGER_SCHOOL", "https://kindergarten-api.example/app/UserApi/directSchool"+"?action="+action+"&school_id="+school_id);
			http.send(HttpRequest.HttpMethod.POST, "https://kindergarten-api.example/app/UserApi/directSchool", params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							Toast.makeText(context, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							Log.e("MANAGER_SCHOOL:::", result + "---------");
							try {
								JSONObject jsonObject = new JSONObject(result);
								if (!jsonObject.isNull("status")) {
									int status = jsonObject.getInt("status");
									if (status == 1) {
										// The position is looked up when the reply arrives, so it
										// assumes the list still has the same order as when the
										// row was tapped.
										SchoolInfo info= (SchoolInfo) getItem(pos);
										if (!info.isCheck()) {
											info.setCheck(true);
											// The shared Tools.is_read_data flag is cleared before
											// the new school is stored in UserInfo.
											Tools.is_read_data=false;
											UserInfo.getDefaultInstant(context).setCurrentSchoolId(info.getSchoolId());
											UserInfo.getDefaultInstant(context).setCurrentSchoolName(info.getSchoolName());
											UserInfo.getDefaultInstant(context).setCurrentSchoolState(info.getSchoolState());
											tv_kindergarten.setText(info.getSchoolName());
											Intent intent = new Intent();
											intent.setAction("refresh_main_menu");
											mContext.sendBroadcast(intent);
											// Every other row is unchecked, and
											// notifyDataSetChanged runs once per unchecked row:
											// with four schools and pos 1 it runs three times.
											for (int i = 0; i < list.size(); i++) {
												SchoolInfo schoolInfo = list.get(i);
												if (i!=pos) {
													schoolInfo.setCheck(false);
													MySchoolAdapter.this.notifyDataSetChanged();
												}
											}
										}
										
									}else{
										Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
									}
								}else{
									Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

		}
		private class ViewHolder {
			private TextView tv_top;
			private TextView name;			
			private TextView vip;
			private ImageView img_check;
			private RelativeLayout relative_all;
		}
		
	}
	
}
