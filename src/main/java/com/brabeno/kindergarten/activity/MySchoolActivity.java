/*
 * Lists the schools linked to the signed-in user in a pull-to-refresh list, ten per request, with
 * a header button that opens AddSchoolActivity. The first load, pull-down and any
 * manager_school_action broadcast all call showSchool for offset 0, while pull-up asks for the
 * next page. Replies with status 1 go to setData, which builds SchoolInfo rows and either replaces
 * or extends the adapter's list. The current page index is shared by the listeners and the request
 * callbacks, and the receiver registered in init stays registered until onDestroy.
 */
package com.brabeno.kindergarten.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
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
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.adapter.MySchoolAdapter;
import com.brabeno.kindergarten.entity.SchoolInfo;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySchoolActivity extends BaseActivity implements View.OnClickListener{

	private Context context;
	private UserInfo mUserInfo;
	private PullToRefreshListView mPullListView;
	private ListView lv_info;
	private LinearLayout mLl_parent;
	private ImageButton iv_add;
	private MySchoolAdapter adapter;
	private MyReceiver myReceiver;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	RelativeLayout progressBar;
	
	/**
	 * Zero-based page index; the offset sent is current*10.
	 */
	private int current=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		// Must run first: initView starts a request that reads mUserInfo, and the callbacks use
		// context for toasts.
		initData();
		setTitle("我的学校");
		// The layout has to be set before initView looks up its views.
		setView(R.layout.activity_my_school);
		setRigthImg(R.drawable.icon_add);
		initView();
		// The receiver is registered after the list and adapter exist, because its handler reloads
		// them.
		filter();
	}
	
	public void initData() {
		context = this;
		mUserInfo = UserInfo.getDefaultInstant(this);
	}
	
	/** 初始化界面 */
	private void initView(){
		iv_add=(ImageButton)findViewById(R.id.iv_add);
		iv_add.setOnClickListener(this);
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);
		mLl_parent=(LinearLayout)findViewById(R.id.ll_parent);
		mPullListView=new PullToRefreshListView(this);
		mLl_parent.addView(mPullListView);
		mPullListView.setPullLoadEnabled(true);
		lv_info = mPullListView.getRefreshableView();
		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				current=0;
				showSchool(mUserInfo.getToken(), "1","",""+current, "10", false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				current=current+1;
				// The index moves forward before the request; a network or parse failure moves it
				// back so the same page is retried.
				showSchool(mUserInfo.getToken(), "1","",""+current*10, "10", true);
			}
		});
		
		adapter = new MySchoolAdapter(this);
		lv_info.setAdapter(adapter);
		
		setLastUpdateTime();
		
		// Initial load of the first ten schools with action "1" and no school id.
		showSchool(mUserInfo.getToken(), "1","",""+current, "10", false);
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// Forwards to the base class first, then handles the add button by opening the add-school
		// screen.
		super.onClick(v);
		if(v.getId()==R.id.iv_add){
			Intent intent =new Intent(this,AddSchoolActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters only if filter ran, so an activity destroyed before init completed does not
		// unregister a receiver it never registered.
		if(myReceiver!=null){
			unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}

	
	public void filter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("manager_school_action");
		myReceiver = new MyReceiver();
		registerReceiver(myReceiver, filter);
	}
		
	public class MyReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any manager_school_action broadcast resets paging and reloads the first page, which
			// replaces the list.
			current=0;
			showSchool(mUserInfo.getToken(), "1","",""+current, "10", false);
		}

	}
	
	/**
	 * Posts token, action and paging values, and adds school_id only when it is non-empty. The
	 * progress bar is shown for every request and hidden on both success and failure, and every
	 * outcome finishes the matching refresh indicator.
	 */
	public void showSchool(String user_token,String action,String school_id,final String start,String number,final boolean isLoadMore){
		HttpUtils http=new HttpUtils();
		RequestParams params=new RequestParams();
		params.addBodyParameter("token", user_token);
		params.addBodyParameter("action", action);
		params.addBodyParameter("start", start);
		params.addBodyParameter("number", number);
		if(!"".equals(school_id)){
			params.addBodyParameter("school_id", school_id);
		}
		
		Log.e("MANAGER_SCHOOL","https://server.example/app/UserApi/directSchool?action="+action+"&school_id="+school_id);
		http.send(HttpRequest.HttpMethod.POST, "https://server.example/app/UserApi/directSchool", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(View.GONE);
				if (isLoadMore) {
					current--;
					mPullListView.onPullUpRefreshComplete();
				} else {
					mPullListView.onPullDownRefreshComplete();
				}
				setLastUpdateTime();
			}

			@Override
			public void onStart() {
				progressBar.setVisibility(View.VISIBLE);
				super.onStart();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				progressBar.setVisibility(View.GONE);
				String result=arg0.result;
				Log.e("MANAGER_SCHOOL:::", result+"---------");
				try {
					JSONObject json=new JSONObject(result);
					if (!json.isNull("status")) {
						int status=json.getInt("status");
						// Any status other than 1 is treated as the end of the data and shows a
						// fixed message; the page index is not stepped back here.
						if(status==1){
							setData(json.getString("result"),isLoadMore);
						}else {
							if (isLoadMore) {
								mPullListView.onPullUpRefreshComplete();
							} else {
								mPullListView.onPullDownRefreshComplete();
							}
							setLastUpdateTime();
							Toast.makeText(context, "没有更多数据", Toast.LENGTH_SHORT)
									.show();
						}
					}else{
						if (isLoadMore) {
							mPullListView.onPullUpRefreshComplete();
						} else {
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Only load-more failures undo the earlier increment; a refresh already has
					// current at 0.
					if (isLoadMore) {
						current--;
						mPullListView.onPullUpRefreshComplete();
					} else {
						mPullListView.onPullDownRefreshComplete();
					}
					setLastUpdateTime();
				}
			}
		});
	}
	
	private void setData(String result,boolean isLoadMore) throws JSONException{
		List<SchoolInfo> list = new ArrayList<SchoolInfo>();
		JSONArray ary=new JSONArray(result);
		if(ary.length()>0){
			for(int i=0;i<ary.length();i++){
				JSONObject json=ary.getJSONObject(i);
				SchoolInfo mSchoolInfo=new SchoolInfo();
				mSchoolInfo.setSchoolId(json.getString("school_id"));
				mSchoolInfo.setSchoolName(json.getString("name"));
				mSchoolInfo.setSchoolState(json.getString("state"));
				// A school is shown as selected only when selected is exactly the string "1"; any
				// other value, including 1 sent as a number, leaves it unchecked.
				if("1".equals(json.getString("selected"))){
					mSchoolInfo.setCheck(true);
				}else{
					mSchoolInfo.setCheck(false);
				}
				list.add(mSchoolInfo);
			}
		}
		if (isLoadMore) {
			mPullListView.onPullUpRefreshComplete();
		} else {
			// A refresh clears the old rows before appending, while load-more keeps them and
			// appends the new page.
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}
		adapter.appendList(list);
		setLastUpdateTime();
	}
	
}
