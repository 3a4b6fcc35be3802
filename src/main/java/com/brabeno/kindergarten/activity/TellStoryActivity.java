/*
 * Shows a pull-to-refresh list of stories for the user's current school, fetched ten at a time by
 * POST. initWidget builds the list and wires its two listeners: pull-down reloads from offset 0
 * and pull-up asks for the next page. It then loads the first page. story sends the request, and
 * its callback either passes the result array to setData or just ends the refresh animation.
 * setData turns entries into TellStoryInfo items, clears the adapter only on a reload, appends the
 * new items and shows or hides the empty view. The page counter current is shared by the listeners
 * and every request.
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
import com.brabeno.kindergarten.adapter.TellStoryAdapter;
import com.brabeno.kindergarten.entity.TellStoryInfo;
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

public class TellStoryActivity extends BaseActivity {

	private PullToRefreshListView mPullListView;
	
	private TellStoryAdapter adapter;
	
	/**
	 * Zero-based page index. The request offset is current times ten, so after two pull-ups
	 * current is 2 and start is "20".
	 */
	private int current = 0;
	
	private UserInfo mUserInfo;
	
	private ListView listview;
	
	private Context context;
	
	/**
	 * Month-day and hour:minute pattern used for the list's last-updated label.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	private LinearLayout mLl_parent;
	
	/**
	 * Placeholder view, shown whenever the adapter holds no items after a request finishes.
	 */
	private LinearLayout rlyt_no_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init();
	}

	public void init() {
		// initDate must run first, because initWidget calls story at once, and story reads
		// mUserInfo and passes context to the loading dialog.
		initDate();
		initWidget();
	}
	
	public void initDate() {
		context = TellStoryActivity.this;
		mUserInfo = UserInfo.getDefaultInstant(TellStoryActivity.this);
	}

	public void initWidget() {
		setTitle("宝宝听听");
		setView(R.layout.activity_tell_story);
		rlyt_no_list = (LinearLayout)findViewById(R.id.rlyt_no_list);
		mLl_parent = (LinearLayout) findViewById(R.id.ll_parent);
		// The refreshable list is built in code and added to the ll_parent container, not inflated
		// from the layout.
		mPullListView = new PullToRefreshListView(TellStoryActivity.this);
		mLl_parent.addView(mPullListView);
		// Turns on pull-up, so onPullUpToRefresh fires to fetch the next page.
		mPullListView.setPullLoadEnabled(true);
		listview = mPullListView.getRefreshableView();
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down resets paging to the first page. Passing false makes setData
						// replace the list rather than append to it.
						current = 0;
						story(mUserInfo.getToken(), "" + (current),
								"10", mUserInfo.getCurrentSchoolId(), false);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The counter moves before the request is made, so the offset points at
						// the next block of ten.
						current = current + 1;
						story(mUserInfo.getToken(), ""
								+ (current * 10), "10",
								mUserInfo.getCurrentSchoolId(), true);
					}
				});
		adapter = new TellStoryAdapter(TellStoryActivity.this, listview);
		listview.setAdapter(adapter);
		// The first load on creation uses start "0", which is also the only case that shows the
		// loading dialog.
		story(mUserInfo.getToken(), "" + current,
				"10", mUserInfo.getCurrentSchoolId(), false);
	}
	
	public void story(String token,String start,String number,String school_id,final boolean isLoadMore) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("start", start);
		params.addBodyParameter("number", number);
		params.addBodyParameter("school_id", school_id);
		final String STORY = "https://api.example/app/UserApi/story";
		Log.e("STORY", STORY+"?school_id="+school_id+"&start="+start+"&number="+number);
		// A new dialog is made for every request. Only onStart can show it, while the failure path
		// and the parsed-success paths dismiss it.
		final Dialog dialog = OutView.loading(context);
		httpUtils.send(HttpRequest.HttpMethod.POST, STORY, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
						if(isLoadMore){
							mPullListView.onPullUpRefreshComplete();
						}else{
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						dialog.dismiss();
						// On failure the list keeps what it held, so the placeholder depends only
						// on whether earlier pages left items.
						if (adapter.list.size() > 0) {
							rlyt_no_list.setVisibility(View.GONE);
						}else{
							rlyt_no_list.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// Hidden up front. The branches below, or setData, set it again from the
						// adapter's contents.
						rlyt_no_list.setVisibility(View.GONE);
						String jsonInfo = arg0.result;
						Log.e("STORY:::", jsonInfo+"---------");
						try {
							JSONObject jsonObject = new JSONObject(jsonInfo);
							// isNull is true both for a missing key and for a JSON null, and
							// either case is handled as an error that toasts the server's msg.
							if (!jsonObject.isNull("status")) {
								// Only status 1 counts as success. Its result string is parsed as
								// a JSON array; any other status just ends the refresh.
								if (jsonObject.getInt("status") == 1) {
									setData(jsonObject.getString("result"),isLoadMore);
								}else{
									if (adapter.list.size() > 0) {
										rlyt_no_list.setVisibility(View.GONE);
									}else{
										rlyt_no_list.setVisibility(View.VISIBLE);
									}
									if(isLoadMore){
										mPullListView.onPullUpRefreshComplete();
									}else{
										mPullListView.onPullDownRefreshComplete();
									}
									setLastUpdateTime();
								}
							}else{
								if(isLoadMore){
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
						}
					}

					@Override
					public void onStart() {
						// The dialog appears only for loads from offset 0 (the first load and
						// pull-down). Page loads rely on the pull footer instead.
						if ("0".equals(start)) {
							if (!dialog.isShowing()) {
								dialog.show();
							}
						}
						super.onStart();
					}

				});
	
	}
	
	public void setData(String json,boolean isLoadMore) throws JSONException {
		List<TellStoryInfo> stories = new ArrayList<TellStoryInfo>();
		JSONArray array = new JSONArray(json);
		if (array.length() > 0) {
			for(int i=0;i<array.length();i++){
				JSONObject object = array.getJSONObject(i);
				TellStoryInfo tellStoryInfo = new TellStoryInfo();
				// Maps title, image_path and path into each item. A missing key makes getString
				// throw JSONException, which reaches the catch in story's callback.
				tellStoryInfo.setName(object.getString("title"));
				tellStoryInfo.setImg_url(object.getString("image_path"));
				tellStoryInfo.setVoice_url(object.getString("path"));
				stories.add(tellStoryInfo);
			}
		}
		if(isLoadMore){
			mPullListView.onPullUpRefreshComplete();
		}else{
			// Clearing only on a reload makes pull-down replace the list while pull-up appends to
			// it. For example, 10 items plus a page of 4 gives 14, but a reload of 4 gives 4.
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}
		adapter.appendList(stories);
		setLastUpdateTime();
		// Checked after appending. An empty reload shows the placeholder, while an empty extra
		// page keeps it hidden if earlier items remain.
		if (adapter.list.size() > 0) {
			rlyt_no_list.setVisibility(View.GONE);
		}else{
			rlyt_no_list.setVisibility(View.VISIBLE);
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
    
    private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label. Callers here pass the current time.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
	
	@Override
	protected void onDestroy() {
		// The adapter's closeVoice runs before super.onDestroy, while the adapter is still
		// reachable.
		adapter.closeVoice();
		super.onDestroy();
	}
}
