/*
 * Lists the user's schools in a selectable list, showing each school's name, a member or visitor
 * badge and a check mark on the selected school. Rows come in through clear and appendList, and
 * each of those calls notifyDataSetChanged. Tapping a row calls showSchool, which posts the token,
 * action "3" and the school id to the server with xUtils and shows a loading dialog while the
 * request is open. On status 1 for a school that is not yet checked, it checks that row and saves
 * the school's id, name and state in UserInfo. It then sends the "refresh_fragment_campusfeatures"
 * broadcast, unchecks every other row and finishes the host, so the context must be an Activity.
 */
package com.brabeno.kindergarten.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.brabeno.kindergarten.util.OutView;
import com.brabeno.kindergarten.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MySchoolAdapter extends BaseAdapter {
	/**
	 * Used for inflating rows, showing toasts and dialogs, reading UserInfo, sending the broadcast
	 * and finishing the host Activity.
	 */
	private Context c;
	private List<SchoolInfo> list = null;

	public MySchoolAdapter(Context c) {
		super();
		this.c = c;
		list = new ArrayList<SchoolInfo>();
	}

	@Override
	public int getCount() {
		// Returns 0 for an empty list, so the list view draws no rows.
		if (list != null && list.size() > 0) {
			return list.size();
		}
		return 0;
	}

	/**
	 * 清空
	 */
	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	/**
	 * 添加
	 */
	public void appendList(List<SchoolInfo> list) {
		// A null or empty argument adds nothing, but the view is still told to refresh.
		if (list != null && list.size() > 0) {
			this.list.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// The position must be in range; showSchool also uses this to look up the tapped row again
		// once the response arrives.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder as its tag, so views are looked up only
		// once, when the row is inflated.
		if (v == null) {
			v = LayoutInflater.from(c).inflate(R.layout.item_school_count,
					null);
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.tv_name);
			holder.vip = (TextView) v.findViewById(R.id.tv_vip);
			holder.img_check = (ImageView) v.findViewById(R.id.img_check);
			holder.relative_all = (RelativeLayout) v
					.findViewById(R.id.relative_all);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final SchoolInfo info = (SchoolInfo) getItem(pos);
		holder.name.setText(info.getSchoolName());
		// Only the state "pay" gets the member badge; any other value gets the visitor badge.
		if (info.getSchoolState().equals("pay")) {
			holder.vip.setBackgroundResource(R.drawable.vip_bg);
			holder.vip.setText("会员");
		} else {
			holder.vip.setBackgroundResource(R.drawable.youke_bg);
			holder.vip.setText("游客");
		}
		if (info.isCheck()) {
			holder.img_check.setImageResource(R.drawable.img_checked);
		} else
			holder.img_check.setImageResource(R.drawable.img_unchecked);

		// The listener is set again on every bind, so a recycled row captures the current item and
		// position rather than stale ones.
		holder.relative_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showSchool(UserInfo.getDefaultInstant(c).getToken(), "3",
						info.getSchoolId(), pos);
			}
		});

		return v;
	}

	private class ViewHolder {
		private TextView name;
		private TextView vip;
		private ImageView img_check;
		private RelativeLayout relative_all;
	}

	/**
	 * An empty school_id leaves out the school_id parameter. pos is the adapter position that is
	 * read again in onSuccess.
	 */
	public void showSchool(String token, String action, String school_id,
			final int pos) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("action", action);
		if (!"".equals(school_id)) {
			params.addBodyParameter("school_id", school_id);
		}

		// The dialog is created here, shown in onStart and dismissed in both onFailure and
		// onSuccess, so it closes whatever the outcome.
		final Dialog loading = OutView.loading(c);
		// Logs the endpoint with the action and school id, but not the token.
		Log.e("MANAGER_SCHOOL", "https://app-server.example/app/UserApi/directSchool" + "?"
				+ "action=" + action + "&school_id="
				+ school_id);
		http.send(HttpRequest.HttpMethod.POST, "https://app-server.example/app/UserApi/directSchool",
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(c, "服务器连接失败", Toast.LENGTH_SHORT).show();
						loading.dismiss();
					}

					@Override
					public void onStart() {
						// Shows the dialog only if it is not already showing, so it is never shown
						// twice.
						if (loading != null && !loading.isShowing()) {
							loading.show();
						}
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The dialog is dismissed before parsing, so a JSONException below cannot
						// leave it open.
						loading.dismiss();
						String result = responseInfo.result;
						Log.e("MANAGER_SCHOOL:::", result + "---------");
						JSONObject obj = null;
						try {
							obj = new JSONObject(result);
							// A missing status and any status other than 1 both show the server's
							// msg as a toast.
							if (!obj.isNull("status")) {
								if (obj.getInt("status") == 1) {

									SchoolInfo info = (SchoolInfo) getItem(pos);
									// Tapping the school that is already checked does nothing: no
									// state is saved and the Activity stays open.
									if (!info.isCheck()) {
										info.setCheck(true);
										// Clears the shared Tools.is_read_data flag before the new
										// school is stored and the broadcast goes out.
										Tools.is_read_data = false;
										UserInfo
												.getDefaultInstant(c)
												.setCurrentSchoolId(
														info.getSchoolId());
										UserInfo
												.getDefaultInstant(c)
												.setCurrentSchoolName(
														info.getSchoolName());
										UserInfo
												.getDefaultInstant(c)
												.setCurrentSchoolState(
														info.getSchoolState());
										
										Intent intent = new Intent();
										intent.setAction("refresh_fragment_campusfeatures");

										c.sendBroadcast(intent);
										
										// Unchecks every row except pos, so exactly one school
										// stays checked, for example pos 1 in a three-item list
										// leaves only index 1 checked.
										for (int i = 0; i < list.size(); i++) {
											SchoolInfo info_temp = list.get(i);
											if (i != pos) {
												info_temp.setCheck(false);
												notifyDataSetChanged();
											}
										}
										((Activity) c).finish();

										((Activity) c)
										.overridePendingTransition(R.anim.zoom,
												R.anim.zoomout);
									}
								} else {
									Toast.makeText(c, obj.getString("msg"), Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(c, obj.getString("msg"), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (JSONException e) {
							// A malformed response is only printed; the list and the stored school
							// stay as they were.
							e.printStackTrace();
						}
					}
				});
	}

}
