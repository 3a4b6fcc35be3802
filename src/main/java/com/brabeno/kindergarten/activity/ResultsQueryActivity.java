/*
 * Shows one student's homework results in a pull-to-refresh list, ten items per page, fetched from
 * a POST endpoint. The first load and every pull-down send offset 0 and replace the list, while
 * each pull-up moves the page index `current` forward, sends an offset of `current*10` and
 * appends. The request callback parses the JSON reply, hands successful arrays to `setData`, and
 * on every outcome ends the list's refresh state, stamps the last-updated label and dismisses the
 * loading dialog. The empty-list placeholder is shown whenever the adapter holds no items.
 */
package com.brabeno.kindergarten.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.adapter.HomeworkAdapter;
import com.brabeno.kindergarten.entity.HomeworkInfo;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.OutView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业查询
 */
public class ResultsQueryActivity extends BaseActivity{
	/**
	 * Set once in initData and used by the request callbacks for toasts and the loading dialog.
	 */
	private Context context;
	private HomeworkAdapter adapter;
	private ListView lv_all;
	private LinearLayout mLl_parent,rlyt_no_list;
	private PullToRefreshListView mPullListView;
	/**
	 * Zero-based page index; the request offset is current*10.
	 */
	private int current = 0;
	private UserInfo mUserInfo;
	/**
	 * Formats the refresh header's last-updated text as month-day hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init(){
		initData();
		setTitle("作业查询");
		setView(R.layout.activity_results_query);
		initView();
	}

	public void initData(){
		context = this;
		mUserInfo = UserInfo.getDefaultInstant(this);
	}
	
	/**
	 * The pull-to-refresh list is built in code and added to ll_parent, then listeners are wired
	 * and the first page is requested.
	 */
	private void initView() {
		mLl_parent=(LinearLayout)findViewById(R.id.ll_parent);
		rlyt_no_list=(LinearLayout)findViewById(R.id.rlyt_no_list);
		mPullListView = new PullToRefreshListView(this);
		mLl_parent.addView(mPullListView);
        // Pull-up loading is on but scroll-to-bottom loading is off, so more pages load only on an
        // explicit pull.
        mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);  // 是否滚动到底自动加载
		lv_all= mPullListView.getRefreshableView(); 
		// Set a listener to be invoked when the list should be refreshed.
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh always restarts from the first page, so the result replaces the list.
				current = 0;
				queryResult(mUserInfo.getToken(), current+"", "10",getIntent().getStringExtra("school_id"), getIntent().getStringExtra("student_id"), "2",false);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Advances before the call, e.g. current 0 becomes 1 and start is "10"; the
				// failure and parse-error paths step it back.
				current++;
				queryResult(mUserInfo.getToken(), current*10+"", "10",getIntent().getStringExtra("school_id"), getIntent().getStringExtra("student_id"), "2",true);
			}
		});
		 adapter=new HomeworkAdapter(this);
		 lv_all.setAdapter(adapter);
		 // The header gets a timestamp even before the first reply arrives.
		 setLastUpdateTime();
		 // The first load is the same request a pull-down sends, with offset 0 and a replaced
		 // list.
		 queryResult(mUserInfo.getToken(), current+"", "10",getIntent().getStringExtra("school_id"), getIntent().getStringExtra("student_id"), "2",false);
	}
	/**
	 * @param token token
	 * @param start 起始偏移量
	 * @param number 每页数量
	 * @param school_id 学校id
	 * @param student_id 学生id
	 * @param action 查询类型
	 * @param isLoadMore 是否是加载更多
	 */
	public void queryResult(String token,String start,String number,String school_id,String student_id,String action,final boolean isLoadMore){
		// A new HttpUtils and parameter set are built for each call, and school_id and student_id
		// come from the launching Intent.
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("start", start);
		params.addBodyParameter("number", number);
		params.addBodyParameter("school_id", school_id);
		params.addBodyParameter("student_id", student_id);
		params.addBodyParameter("action", action);
		// The dialog is created per request, shown only from onStart for offset "0", and dismissed
		// in each outcome below.
		final Dialog dialog=OutView.loading(context);
		Log.e("QUERY_RESULT", "https://api.example/app/UserApi/result"+"?start="+start+"&number="+number+"&school_id="+school_id+"&student_id="+student_id+"&action="+action);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.example/app/UserApi/result", params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				// A failed load-more rolls the page index back so the next pull asks for the same
				// offset again.
				if (isLoadMore) {
					current--;
					mPullListView.onPullUpRefreshComplete();
				}else {
					mPullListView.onPullDownRefreshComplete();
				}
				setLastUpdateTime();
				dialog.dismiss();
				// The placeholder is visible only when the adapter has no items, so a failed
				// load-more keeps the existing rows.
				if (adapter.list.size()>0) {
					rlyt_no_list.setVisibility(View.GONE);
				}else {
					rlyt_no_list.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onStart() {
				// Only a first-page request blocks with the dialog; a load-more relies on the list
				// footer's own indicator.
				if ("0".equals(start)) {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				}
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				// Hidden first; setData or the error branches decide whether it comes back.
				rlyt_no_list.setVisibility(View.GONE);
				String result=arg0.result;
				Log.e("QUERY_RESULT:::", result+"---------");
				try {
					JSONObject json=new JSONObject(result);
					// With status 1 the result array is shown, any other status keeps the current
					// rows, and a missing status shows the server's msg.
					if (!json.isNull("status")) {
						int status=json.getInt("status");
						if (status==1) {	//成功
							setData(json.getString("result"), isLoadMore);
						}else {	//失败
							if (adapter.list.size()>0) {
								rlyt_no_list.setVisibility(View.GONE);
							}else {
								rlyt_no_list.setVisibility(View.VISIBLE);
							}
							if (isLoadMore) {
								mPullListView.onPullUpRefreshComplete();
							}else {
								mPullListView.onPullDownRefreshComplete();
							}
							setLastUpdateTime();
						}
					}else {
						if (isLoadMore) {
							mPullListView.onPullUpRefreshComplete();
						}else {
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						// If msg is also absent, getString throws and the catch block below ends
						// the refresh.
						Toast.makeText(context, json.getString("msg") , Toast.LENGTH_SHORT).show();
					}
					// Reached only when no JSONException was thrown; otherwise the catch block
					// dismisses the dialog.
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error on load-more rolls the page back, as the failure path does.
					if (isLoadMore) {
						current--;
						mPullListView.onPullUpRefreshComplete();
					}else {
						mPullListView.onPullDownRefreshComplete();
					}
					setLastUpdateTime();
					dialog.dismiss();
				}
			}
		});
	}
	/**
	 * 设置数据
	 * @param result json数据
	 * @param isLoadMore 是否是加载更多
	 * @throws JSONException
	 */
	public void setData(String result,boolean isLoadMore) throws JSONException{
		// Throws JSONException on a result that is not an array, which the caller's catch handles.
		JSONArray jsonArray=new JSONArray(result);
		List<HomeworkInfo> list=new ArrayList<HomeworkInfo>();
		if (jsonArray.length()>0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				HomeworkInfo info = new HomeworkInfo();
				// Both the url and homework_content fields are filled from homework_content.
				info.setUrl(jsonObj.getString("homework_content"));
				info.setName(jsonObj.getString("homework_name"));
				info.setStudent_name(jsonObj.getString("student_name"));
				info.setTime(jsonObj.getString("create_time"));
				// Every item gets the same fixed image address.
				info.setImage("http://img.my.csdn.net/uploads/201407/26/1406383242_9576.jpg");
				info.setComment(jsonObj.getString("comment"));
				info.setHomework_content(jsonObj.getString("homework_content"));
				info.setScore(jsonObj.getString("score"));
				list.add(info);
			}
		}
		// Load-more appends to the rows already shown, while a refresh clears the adapter first so
		// the new first page replaces it; an empty array after a refresh leaves the adapter empty.
		if (isLoadMore) {
			mPullListView.onPullUpRefreshComplete();
		}else {
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}
		adapter.appendList(list);
		setLastUpdateTime();
		// Checked after appending, so an empty first page shows the placeholder.
		if (adapter.list.size()>0) {
			rlyt_no_list.setVisibility(View.GONE);
		}else {
			rlyt_no_list.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Uses the device clock at the moment the refresh ends, not a time from the server.
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label instead of a formatted epoch.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics library can time this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
