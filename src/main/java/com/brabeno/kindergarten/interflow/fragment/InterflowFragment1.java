/*
 * Shows a paged, pull-to-refresh expandable list of questions for the user's current school, with
 * each question as a group and its answers as the group's children. initView builds the list and
 * sends the first request, and the refresh listener then drives answer, which posts one page
 * request. On success, answer hands the result string to setData, which rebuilds or extends the
 * adapter. The field current holds the zero-based page index shared by the listener and the
 * callbacks. It is stepped back when a load-more request fails or is refused, so the same page is
 * requested again.
 */
package com.brabeno.kindergarten.interflow.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.adapter.ExpandableListViewAdapter;
import com.brabeno.kindergarten.entity.ProblemInfo;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshExpandableListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.OutView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class InterflowFragment1 extends Fragment{
	private View rootView;
	private UserInfo mUserInfo;
	private LinearLayout mLl_parent;//根部局
	/**
	 * Formats the last-updated label as month-day hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Zero-based page index; the request offset is current times the page size of 10.
	 */
	private int current = 0;
	private PullToRefreshExpandableListView mPullListView;
	private ExpandableListView lv_info;
	private ExpandableListViewAdapter adapter;
	private LinearLayout rlyt_no_list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is kept when the view is recreated, so initView and its first request
		// run only once per fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_other_question, null);
			initView();
		}
		// A cached view may still be inside its old container, and a view can have only one
		// parent, so it must be detached before the framework adds it again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	private void initView() {
		mUserInfo = UserInfo.getDefaultInstant(getActivity());
		mLl_parent = (LinearLayout)rootView.findViewById(R.id.ll_parent);
		rlyt_no_list = (LinearLayout) rootView.findViewById(R.id.rlyt_no_list);
		// The pull-to-refresh list is built in code and added to the layout's root container
		// rather than inflated from XML.
		mPullListView = new PullToRefreshExpandableListView(getActivity());
		mLl_parent.addView(mPullListView);
		// Pulling up at the end of the list loads the next page; scrolling to the end by itself
		// does not.
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);


		lv_info = mPullListView.getRefreshableView();
		lv_info.setDivider(getResources().getDrawable(R.color.touming));  
		lv_info.setGroupIndicator(null);
		lv_info.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() { 
			@Override
			public boolean onGroupClick(ExpandableListView listView, View v,
										int groupPosition, long id) {
				// While the adapter has no groups, the click is consumed so nothing tries to
				// expand; otherwise returning false leaves expand and collapse to the default
				// handling.
				if (adapter.group_list.isEmpty()) {
					return true;
				}
				System.out.println("B");
				return false;
			}
		});

		lv_info.setOnChildClickListener(new ExpandableListView.OnChildClickListener() { 
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
										int groupPosition, int childPosition, long id) {
				return false;
			}
		});

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// A pull-down restarts from the first page and is sent as a non-load-more request,
				// so setData clears the old rows first.
				current = 0;
				answer(mUserInfo.getToken(),current+"","10",mUserInfo.getCurrentSchoolId(),false);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// The index is advanced before the request: when current goes from 1 to 2, the
				// offset sent is 20, which asks for items 20 to 29.
				current++;
				answer(mUserInfo.getToken(),(current*10)+"","10",mUserInfo.getCurrentSchoolId(),true);
			}
		});

		adapter = new ExpandableListViewAdapter(getActivity());
		lv_info.setAdapter(adapter);


		setLastUpdateTime();
		// The first load uses offset 0, the same as a pull-down refresh.
		answer(mUserInfo.getToken(),current+"","10",mUserInfo.getCurrentSchoolId(),false);
	}
	/**
	 * Posts one page request: start is the item offset and number is the page size, both as
	 * strings. isLoadMore decides which refresh indicator to close and whether the results replace
	 * or extend the list.
	 */
	public void answer(String token,final String start,String number,String school_id, final boolean isLoadMore){
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token",token);	
		params.addBodyParameter("start",start);
		params.addBodyParameter("number",number);
		params.addBodyParameter("school_id",school_id);
		params.addBodyParameter("action", "2");
		Log.e("PROBLEM", "https://api.school-app.example/app/UserApi/userProblem"+"?token=***"+"&school_id="+school_id+"&start="+start+"&number="+number+"&action=2");
		final Dialog dialog = OutView.loading(getActivity());
		http.send(HttpRequest.HttpMethod.POST, "https://api.school-app.example/app/UserApi/userProblem", params, new RequestCallBack<String>() 
		{
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (getActivity()!=null) {
					Toast.makeText(getActivity(), "服务器连接失败", Toast.LENGTH_SHORT).show();
				}
				// Stepping current back undoes the increment made by the pull-up, so the next
				// pull-up requests the same offset.
				if(isLoadMore){
					current--;
					mPullListView.onPullUpRefreshComplete();
				}else{
					mPullListView.onPullDownRefreshComplete();
				}
				setLastUpdateTime();
				dialog.dismiss();
				// The empty placeholder is shown only when no rows remain from earlier loads.
				if(adapter.list.size()>0){
					rlyt_no_list.setVisibility(View.GONE);
				}else{
					rlyt_no_list.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onStart() {
				// The blocking loading dialog appears only for offset "0", so load-more pages show
				// only the pull-up indicator.
				if ("0".equals(start)) {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				}
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				rlyt_no_list.setVisibility(View.GONE);
				String result = responseInfo.result;
				Log.e("PROBLEM:::",result+"---------");
				try {
					JSONObject obj = new JSONObject(result);
					if (!obj.isNull("status")) {
						// Status 1 means the result field holds the question array. Any other
						// status keeps the current rows, undoes a load-more step and shows the
						// server's msg.
						if(obj.getInt("status")==1)
						{
							setData(obj.getString("result"),isLoadMore);
						}else{
							if(isLoadMore){
								current--;
								mPullListView.onPullUpRefreshComplete();
							}else{
								mPullListView.onPullDownRefreshComplete();

							}
							if(adapter.list.size()>0){
								rlyt_no_list.setVisibility(View.GONE);
							}else{
								rlyt_no_list.setVisibility(View.VISIBLE);
							}
							setLastUpdateTime();
							Toast.makeText(getActivity(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
						}

					}else{
						if(isLoadMore){
							current--;
							mPullListView.onPullUpRefreshComplete();
						}else{
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						Toast.makeText(getActivity(), obj.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					if(isLoadMore){
						mPullListView.onPullUpRefreshComplete();
					}else{
						mPullListView.onPullDownRefreshComplete();
					}
					setLastUpdateTime();
					dialog.dismiss();
					if(adapter.list.size()>0){
						rlyt_no_list.setVisibility(View.GONE);
					}else{
						rlyt_no_list.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	/**
	 * Parses the question array into two parallel lists: temp_child gets one entry per question,
	 * and temp_group gets that question's answer list at the same index, or an empty list if it
	 * has none. For two questions where only the second has three answers, temp_child has 2 items
	 * and temp_group holds lists of sizes 0 and 3. A JSONException from any missing field stops
	 * the whole page before the adapter is touched.
	 */
	public void setData(String data,boolean isLoadMore) throws JSONException {
		List<List<ProblemInfo>> temp_group = new ArrayList<List<ProblemInfo>>();
		List<ProblemInfo> temp_child = new ArrayList<ProblemInfo>();
		JSONArray array = new JSONArray(data);
		if (array.length() > 0) {
			for(int i = 0;i<array.length();i++){
				JSONObject item = array.getJSONObject(i);
				ProblemInfo problemInfo = new ProblemInfo();
				problemInfo.setId(item.getString("id"));
				problemInfo.setUserName(item.getString("username"));
				problemInfo.setUserPhoto(item.getString("user_path"));
				problemInfo.setProblemContent(item.getString("content"));
				problemInfo.setProblemTime(item.getString("create_time"));
				problemInfo.setProblemImage(item.getString("image_path"));
				problemInfo.setLevel(item.getString("state"));
				problemInfo.setAnswer_no(item.getString("answer_no"));
				temp_child.add(problemInfo);
				List<ProblemInfo> temp_group_child = new ArrayList<ProblemInfo>();
				// Answers are parsed only when the field is present, is not JSON null and is not
				// an empty string.
				if (!item.isNull("answer")&& !("".equals(item.getString("answer")))) {
					// getJSONArray throws JSONException when the value is not an array, which
					// abandons the whole page.
					if (item.getJSONArray("answer")!=null) {
						JSONArray answerArray = new JSONArray(item.getString("answer"));
						if (answerArray.length() > 0) {
							for(int j = 0; j<answerArray.length();j++){
								JSONObject answerObj = answerArray.getJSONObject(j);
								ProblemInfo answerInfo = new ProblemInfo();
								answerInfo.setTeacherName(answerObj.getString("username"));
								answerInfo.setTeacherphoto(answerObj.getString("user_path"));
								answerInfo.setAnswerContent(answerObj.getString("content"));
								answerInfo.setAnswerImage(answerObj.getString("image_path"));
								answerInfo.setAnswerTime(answerObj.getString("create_time"));
								temp_group_child.add(answerInfo);
							}
						}
					}
				}


				temp_group.add(temp_group_child);

			}

		}
		// Load-more appends after the existing rows, while a refresh clears the adapter first so
		// the new page replaces everything.
		if(isLoadMore){
			mPullListView.onPullUpRefreshComplete();
		}else{
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}
		adapter.appendList(temp_group,temp_child);
		if(adapter.list.size()>0){
			rlyt_no_list.setVisibility(View.GONE);
		}else{
			rlyt_no_list.setVisibility(View.VISIBLE);
		}
		setLastUpdateTime();
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero timestamp gives an empty label.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
}
