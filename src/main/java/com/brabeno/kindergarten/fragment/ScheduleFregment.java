/*
 * Shows one week's class schedule in a list. onAttach caches the activity and UserInfo, onCreate
 * reads week, class and school ids from the arguments, and onCreateView inflates once, builds the
 * adapter and calls schedule. schedule POSTs the request and, when status is 1, passes the result
 * string to setData, which converts it to row maps and replaces the adapter contents. Each path
 * that ends the request hides the progress view and shows the empty-state view only when the
 * adapter holds no rows.
 */
package com.brabeno.kindergarten.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.adapter.FragmentScheduleAdapter;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周课程
 * 
 */
public class ScheduleFregment extends Fragment{
	private View view = null;
	private Activity activity;
	private RelativeLayout progressBar;
	private LinearLayout rlyt_no_list;
	private FragmentScheduleAdapter mFragmentScheduleAdapter;
	private UserInfo mUserInfo;
	private ListView listview;
	
	private String week_number, class_id, school_id;
	
	/**
	 * The callbacks touch progressBar, rlyt_no_list and mFragmentScheduleAdapter, so this must
	 * only be called after onCreateView has bound them.
	 */
	public void schedule(String token, String week_number, String school_id, String class_id) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("school_id", school_id);
		params.addBodyParameter("class_id", class_id);
		params.addBodyParameter("week", week_number);
		params.addBodyParameter("action", "2");
		// The query string is only for the log; the request itself carries the values as POST body
		// parameters.
		Log.e("WEEKLY_SCHEDULE", "https://api.preschool-app.example/app/UserApi/schedule?"
				+ "school_id=" + school_id + "&class_id=" + class_id
				+ "&week=" + week_number);
		http.send(HttpRequest.HttpMethod.POST,
				"https://api.preschool-app.example/app/UserApi/schedule", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						progressBar.setVisibility(View.VISIBLE);
						super.onStart();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// The callback can arrive after the fragment is detached, when getActivity
						// returns null and there is no context for a Toast.
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "服务器连接失败", Toast.LENGTH_SHORT).show();
						}
						progressBar.setVisibility(View.GONE);
						// A failed reload keeps rows already in the adapter, so the empty view is
						// shown only when nothing was loaded before.
						if(mFragmentScheduleAdapter.list.size() > 0){
							rlyt_no_list.setVisibility(View.GONE);
						}else{
							rlyt_no_list.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Hidden first; the non-1 status and parse-error branches show it again if
						// the adapter is empty.
						rlyt_no_list.setVisibility(View.GONE);
						 String result = responseInfo.result;
						 Log.e("WEEKLY_SCHEDULE:::", result + "---------");  
						 try {
							JSONObject jsonObject = new JSONObject(result);
							// isNull is true both for a missing key and an explicit JSON null; in
							// that case the server's msg is shown, and a missing msg throws into
							// the catch below.
							if(!jsonObject.isNull("status")){
								int status=jsonObject.getInt("status");
								if(status == 1){
									// setData's own JSONException lands in the same catch, which
									// resets the progress and empty views.
									setData(jsonObject.getString("result"));
								}else{
									if(mFragmentScheduleAdapter.list.size() > 0){
										rlyt_no_list.setVisibility(View.GONE);
									}else{
										rlyt_no_list.setVisibility(View.VISIBLE);
									}
									progressBar.setVisibility(View.GONE);
								}
							}else{
								progressBar.setVisibility(View.GONE);
								Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if(mFragmentScheduleAdapter.list.size() > 0){
								rlyt_no_list.setVisibility(View.GONE);
							}else{
								rlyt_no_list.setVisibility(View.VISIBLE);
							}
							progressBar.setVisibility(View.GONE);
						}
					}
				});
	}
	
	
	/**
	 * Expects a JSON array string; each element becomes one row map, and a missing key throws and
	 * aborts the whole list. Example:
	 * {"time":"am","name":"N","start_time":"08:30","end_time":"09:10","course":"C","username":"U"}
	 * gives day 上午 and time "08:30-09:10"; any time value other than "am" gives 下午.
	 */
	public void setData(String schedule) throws JSONException{
		List<HashMap<String , String>> list = new ArrayList<HashMap<String,String>>();
		JSONArray array = new JSONArray(schedule);
		if(array.length() > 0){
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				HashMap<String, String> hashMap = new HashMap<String, String>();
				if("am".equals(jsonObject.getString("time"))){
					hashMap.put("day", "上午");
				}else{
					hashMap.put("day", "下午");
				}
				hashMap.put("task", jsonObject.getString("name"));
				hashMap.put("time", jsonObject.getString("start_time") + "-" + jsonObject.getString("end_time"));
				hashMap.put("subject", jsonObject.getString("course"));
				hashMap.put("teacher", jsonObject.getString("username"));
				list.add(hashMap);
			}
		}
		// Clearing before appending makes each response replace the list; an empty array leaves it
		// empty and shows the empty view below.
		mFragmentScheduleAdapter.clear();
		mFragmentScheduleAdapter.appendList(list);
		progressBar.setVisibility(View.GONE);
		if(mFragmentScheduleAdapter.list.size() > 0){
			rlyt_no_list.setVisibility(View.GONE);
		}else{
			rlyt_no_list.setVisibility(View.VISIBLE);
		}
	} 
	
	
	@Override
	public void onAttach(Activity activity) {
		// Stored for onCreateView, which builds the adapter with it.
		this.activity = activity;
		mUserInfo = UserInfo.getDefaultInstant(activity);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 这个在传递页面的时间来接收
		Bundle mBundle = getArguments();
		// Without arguments the week defaults to "0" and the ids to empty strings; with arguments
		// a missing key yields null.
		this.week_number = (mBundle != null) ? mBundle
				.getString("week_number") : "0";
		this.class_id = (mBundle != null) ? mBundle
				.getString("class_id") : "";
		this.school_id = (mBundle != null) ? mBundle
				.getString("school_id") : "";
		Log.e("week_number:::::", this.week_number+"");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The request runs only when the view is first built; returning to the fragment reuses the
		// view and does not fetch again.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_schedule, null);
			progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
			listview = (ListView) view.findViewById(R.id.listview);
			rlyt_no_list = (LinearLayout) view.findViewById(R.id.rlyt_no_list);
			mFragmentScheduleAdapter = new FragmentScheduleAdapter(activity);
			listview.setAdapter(mFragmentScheduleAdapter);
			schedule(mUserInfo.getToken(), week_number, school_id, class_id);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the cached view from its container so the next onCreateView can return it and
		// have it attached again.
		if (view != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

}
