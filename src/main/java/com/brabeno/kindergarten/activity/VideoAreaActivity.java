/*
 * Shows a pull-to-refresh grid of cameras for the user's current school, loaded ten at a time by
 * POST, together with the date until which video access is valid. init sets up the user data, the
 * title, and the grid (whose setup loads the first page). It then registers a receiver that either
 * reloads from the start or closes the screen. setData stores end_time and flag in dead_time and
 * toActivityState, and onClick later reads them to choose which screen the add button opens.
 * onActivityResult reloads after a camera-open result and reports watch times to the server. The
 * page counter current is shared by the listeners, the receiver and the failure paths.
 */
package com.brabeno.kindergarten.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.adapter.VideoAdapter;
import com.brabeno.kindergarten.entity.VideoInfo;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshGridView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.DateUtil;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAreaActivity extends BaseActivity {
	private PullToRefreshGridView mPullListView;

	private VideoAdapter adapter;

	/**
	 * Zero-based page index. The request offset is current times ten, so current 1 asks for start
	 * "10".
	 */
	private int current = 0;

	private UserInfo mUserInfo;

	private GridView gv_info;

	private Context context;

	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	private LinearLayout mLl_parent;

	private LinearLayout rlyt_no_list;
	
	private TextView tv_date;
	
	/**
	 * Access end time in seconds, from the server's end_time. It is compared with milliseconds
	 * after being multiplied by 1000, and it stays 0 until the first successful load.
	 */
	private long dead_time;
	
	/**
	 * Holds the last result's flag. It stays empty until a page loads, so neither "0" nor "1"
	 * matches before then.
	 */
	private String toActivityState = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();

	}

	public void init() {
		initDate();
		initView();
		initAdapter();
		// The receiver is registered here, so myReceiver is set for the null-checked unregister in
		// onDestroy.
		filter();
	}
	public void initDate() {
		context = this;
		mUserInfo = UserInfo.getDefaultInstant(VideoAreaActivity.this);
	}

	private void initView() {
		setTitle("视频区");
		setView(R.layout.activity_video_area);
		tv_date = (TextView)findViewById(R.id.tv_date);
	}

	private void initAdapter() {
		mLl_parent = (LinearLayout) findViewById(R.id.llyt);
		rlyt_no_list = (LinearLayout) findViewById(R.id.rlyt_no_list);
		mPullListView = new PullToRefreshGridView(context);
		mLl_parent.addView(mPullListView);
		// Turns on pull-up, so onPullUpToRefresh fetches the next page.
		mPullListView.setPullLoadEnabled(true);
		gv_info = mPullListView.getRefreshableView();
		gv_info.setSelector(R.color.touming);
		gv_info.setHorizontalSpacing(DensityUtil.dip2px(context, 5));
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						current = 0;
						video(mUserInfo.getToken(), "" + (current),
								"10", mUserInfo.getCurrentSchoolId(),"1", false);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Moves to the next page before requesting it. A failed load-more moves it
						// back again.
						current = current + 1;
						video(mUserInfo.getToken(), ""
								+ (current * 10), "10",
								mUserInfo.getCurrentSchoolId(),"1", true);
					}

				});
		adapter = new VideoAdapter(VideoAreaActivity.this);
		gv_info.setAdapter(adapter);
		// The first page is requested here, with start "0", so the loading dialog appears.
		video(mUserInfo.getToken(), "" + current,
				"10", mUserInfo.getCurrentSchoolId(),"1", false);
	}
	
	public void video(String token,String start,String number,String school_id,String action,final boolean isMove) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("start", start);
		params.addBodyParameter("number", number);
		params.addBodyParameter("school_id", school_id);
		params.addBodyParameter("action", action);
		final String STORY = "https://api.example/app/UserApi/Monitor";
		Log.d("GET_VIDEO_LIST", STORY+"?action="+action+"&school_id="+school_id+"&start="+start+"&number="+number);
		// The dialog is shown only by onStart, for offset 0. The outcome branches below dismiss
		// it.
		final Dialog dialog = OutView.loading(context);
		httpUtils.send(HttpRequest.HttpMethod.POST, STORY, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
						if(isMove){
							// Undoes the pull-up increment so the next pull-up asks for the same
							// offset again. For example, current goes 1 to 2 for start "20", the
							// request fails, current returns to 1, and the next pull-up retries
							// "20".
							current--;
							mPullListView.onPullUpRefreshComplete();
						}else{
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						// This path also checks for a null list, because a failure can arrive
						// before any data has filled the adapter.
						if (adapter.list != null && adapter.list.size() > 0) {
							rlyt_no_list.setVisibility(View.GONE);
						}else{
							rlyt_no_list.setVisibility(View.VISIBLE);
						}
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						rlyt_no_list.setVisibility(View.GONE);
						String jsonInfo = arg0.result;
						Log.d("GET_VIDEO_LIST:::", jsonInfo+"---------");
						try {
							JSONObject jsonObject = new JSONObject(jsonInfo);
							if (!jsonObject.isNull("status")) {
								// Only status 1 passes the result, a JSON object, on to setData.
								// Other statuses end the refresh and toast the server's msg.
								if (jsonObject.getInt("status") == 1) {
									String list = jsonObject.getString("result");
									setData(list,isMove);
								}else{
									if (adapter.list.size() > 0) {
										rlyt_no_list.setVisibility(View.GONE);
									}else{
										rlyt_no_list.setVisibility(View.VISIBLE);
									}
									if(isMove){
										mPullListView.onPullUpRefreshComplete();
									}else{
										mPullListView.onPullDownRefreshComplete();
									}
									setLastUpdateTime();
									Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
								}
							}else{
								if(isMove){
									mPullListView.onPullUpRefreshComplete();
								}else{
									mPullListView.onPullDownRefreshComplete();
								}
								setLastUpdateTime();
								Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if(isMove){
								// A parse error in setData lands here, and the paging step is
								// rolled back the same way as on a network failure.
								current--;
								mPullListView.onPullUpRefreshComplete();
							}else{
								mPullListView.onPullDownRefreshComplete();
							}
							setLastUpdateTime();
							dialog.dismiss();
						}
					}

					@Override
					public void onStart() {
						// The dialog shows only for loads from offset 0 (the first load, pull-down
						// and reloads), so paging relies on the pull footer alone.
						if ("0".equals(start)) {
							if (!dialog.isShowing()) {
								dialog.show();
							}
						}
						super.onStart();
					}

				});
	
	}
	
	private void setData(String list,boolean isMore) throws JSONException {
		List<VideoInfo> list2 = new ArrayList<VideoInfo>();
		JSONObject object_0 = new JSONObject(list);
		// Long.parseLong reads end_time as a whole number of seconds. The date label is formatted
		// from the same string.
		dead_time = Long.parseLong(object_0.getString("end_time"));
		tv_date.setText("视频授权有效期至"+DateUtil.longToStringNoTime(object_0.getString("end_time")));
		toActivityState = object_0.getString("flag");
		// The right-hand text is hidden only while access is still valid and flag is "1". For
		// example, with end_time 100 the limit is 100000 ms, and once the clock passes it the
		// label comes back.
		if (System.currentTimeMillis()<(dead_time*1000)&&"1".equals(toActivityState)) {
			setRightTextGone();
		}else{
			setRigthText("购买");
		}
		// The cameras come from the list field, given as a string holding a JSON array. Each entry
		// supplies id, cameraname and picurl.
		JSONArray array = new JSONArray(object_0.getString("list"));
		if (array.length() > 0) {
			for(int i=0;i<array.length();i++){
				JSONObject object = array.getJSONObject(i);
				VideoInfo videoInfo = new VideoInfo();
				videoInfo.setId(object.getString("id"));
				videoInfo.setName(object.getString("cameraname"));
				videoInfo.setImageUrl(object.getString("picurl"));
				list2.add(videoInfo);
			}
		}
		if(isMore){
			mPullListView.onPullUpRefreshComplete();
		}else{
			// Clears only on a reload, so pull-down replaces the grid while pull-up appends the
			// new page.
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}
		// The adapter receives is_open together with the items on every page.
		adapter.appendList(list2,object_0.getString("is_open"));
		if (adapter.list.size() > 0) {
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
		// A zero time gives an empty label. Callers here always pass the current time.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_add:
			// Only a school in state "pay" whose flag is "0" and whose access has not expired
			// opens OpenCameraActivity for request 100. Every other case opens
			// VideoCaptureActivity. Before any load, dead_time is 0, so any current time counts as
			// expired.
			if(mUserInfo.getCurrentSchoolState().equals("pay")){
				if ("0".equals(toActivityState)) {
					if (System.currentTimeMillis()>(dead_time*1000)) {
						startActivity(new Intent(VideoAreaActivity.this, VideoCaptureActivity.class));
					}else{
						Intent intent = new Intent(context, OpenCameraActivity.class);
						startActivityForResult(intent, 100);
						// The zoom animations apply to the OpenCameraActivity launch only.
						overridePendingTransition(R.anim.zoomin, R.anim.zoom);
					}
				}else{
					startActivity(new Intent(VideoAreaActivity.this, VideoCaptureActivity.class));
				}
			}else{
				startActivity(new Intent(VideoAreaActivity.this, VideoCaptureActivity.class));
			}
			break;

		default:
			break;
		}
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
	
	/**
	 * 注册广播
	 */
	private MyReceiver myReceiver;

	@Override
	protected void onDestroy() {
		// Unregistering only when a receiver was set keeps unregisterReceiver from being called
		// with null.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}

	public void filter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("close_weixin_dialog");
		myReceiver = new MyReceiver();
		registerReceiver(myReceiver, intentFilter);
	}

	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A "refresh" flag reloads from offset 0. Any other value, or no flag at all, closes
			// this screen.
			if("refresh".equals(intent.getStringExtra("flag"))){
				current = 0;
				video(mUserInfo.getToken(), "" + current, "10", mUserInfo.getCurrentSchoolId(),"1", false);
			}else{
				finish();
			}
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 200 from the OpenCameraActivity request reloads the grid from the first page.
		if (requestCode==100&&resultCode==200) {
			current = 0;
			video(mUserInfo.getToken(), "" + current, "10", mUserInfo.getCurrentSchoolId(),"1", false);
		}
		if (requestCode==300&&resultCode==400) {	//	播放时间回调
			// The video id and the start and end times come back as string extras and are
			// forwarded unchanged.
			String videoId = data.getStringExtra("video_id");
			String startTime = data.getStringExtra("start_time");
			String endTime = data.getStringExtra("end_time");
			sendTime2Back(mUserInfo.getToken(),videoId,startTime,endTime);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 发送时间给后台
	 */
	public void sendTime2Back(String token,String video_id,String start_time,String end_time){
		// The watch record is sent without a loading dialog. The reply is only logged and a
		// failure is ignored, so this screen's state never depends on it.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("id", video_id);
		params.addBodyParameter("start_time", start_time);
		params.addBodyParameter("end_time", end_time);
		String url = "https://api.example/app/UserApi/record_watch";
		Log.e("RECORD_WATCH", url+"?id="+video_id+"&start_time="+start_time+"&end_time="+end_time);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				Log.e("RECORD_WATCH::::", arg0.result+"----------------");
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}
		});
	}
}
