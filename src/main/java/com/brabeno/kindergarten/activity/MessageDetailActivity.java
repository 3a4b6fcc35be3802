/*
 * Shows a paged list of messages fetched by POST from a remote message API, for the identity and
 * author_id passed in the launching intent. initView builds a pull-to-refresh list, wires
 * pull-down to reload from the first page and pull-up to fetch the next page of ten, then requests
 * the first page. message sends the request, and its callback passes a status-1 response to
 * setData, which parses the result array and either replaces or appends adapter rows. Every
 * outcome ends the matching pull gesture, stamps the last-updated label and shows the empty view
 * only when the adapter holds no rows.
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
import com.brabeno.kindergarten.adapter.MessageDetailAdapter;
import com.brabeno.kindergarten.entity.MessageInfo;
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

public class MessageDetailActivity extends BaseActivity {
	private  UserInfo mUserInfo;
	private Context context;
	private PullToRefreshListView mPullListView;
	private LinearLayout mLl_parent;
	private ListView lv_all;
	private MessageDetailAdapter adapter;
	private LinearLayout rlyt_no_list;
	/**
	 * Pattern gives month-day hour:minute text for the last-updated label.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Zero-based page index shared by both pull gestures; the start offset sent is current * 10,
	 * so page 2 requests start "20".
	 */
	private int current = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		setView(R.layout.activity_message);
		initView();
	}

	private void initView() {
		context = this;
		mUserInfo = UserInfo.getDefaultInstant(this);

		rlyt_no_list = (LinearLayout) findViewById(R.id.rlyt_no_list);
		mLl_parent = (LinearLayout) findViewById(R.id.ll_parent);
		// The pull list is built in code and added to the ll_parent container rather than declared
		// in the layout.
		mPullListView = new PullToRefreshListView(this);
		mLl_parent.addView(mPullListView);
		mPullListView.setPullLoadEnabled(true);
		// Paging happens only on an explicit pull-up, not automatically when scrolling reaches the
		// end.
		mPullListView.setScrollLoadEnabled(false);
		lv_all = mPullListView.getRefreshableView();
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				current = 0;
				message(mUserInfo.getToken(), current + "", "10",getIntent().getStringExtra("identity"),getIntent().getStringExtra("author_id"),false);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Incremented before the request; the failure and parse-error paths decrement it
				// so the next pull-up retries the same page.
				current++;
				message(mUserInfo.getToken(), current * 10 + "", "10",getIntent().getStringExtra("identity"),getIntent().getStringExtra("author_id"),true);
			}
		});
		adapter = new MessageDetailAdapter(this);
		lv_all.setAdapter(adapter);

		// The first load runs as a refresh: start is "0", so the loading dialog shows and setData
		// clears the adapter before filling it.
		message(mUserInfo.getToken(), current + "", "10",getIntent().getStringExtra("identity"),getIntent().getStringExtra("author_id"),false);
	}

	/**
	 * Start and number are sent as string body parameters with a fixed action of "2"; isLoadMore
	 * picks which pull gesture to complete and whether setData appends or replaces rows.
	 */
	public void message(String token, String start, String number, String identity, String author_id,final boolean isLoadMore) {
		final HttpUtils httpUtils = new HttpUtils();
		RequestParams requestParams = new RequestParams();
		requestParams.addBodyParameter("token", token);
		requestParams.addBodyParameter("identity", identity);
		requestParams.addBodyParameter("author_id", author_id);
		requestParams.addBodyParameter("start", start);
		requestParams.addBodyParameter("number", number);
		requestParams.addBodyParameter("action", "2");
		Log.e("MESSAGE", "https://kankan.example/app/UserApi/message?action=2"+"&identity="+identity+"&author_id="+author_id);
		// A new dialog is made on each call but shown only for start "0", which means the initial
		// load and pull-down refreshes; every callback path dismisses it.
		final Dialog dialog = OutView.loading(context);
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://kankan.example/app/UserApi/message", requestParams,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						if("0".equals(start)&&!dialog.isShowing()) {
							dialog.show();
						}
						super.onStart();
					}

					@Override
					public void onFailure(HttpException exception, String s) {
						// The toast text means that the connection to the server failed.
						Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
						if(isLoadMore) {
							current--;
							mPullListView.onPullUpRefreshComplete();
						}else {
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						dialog.dismiss();

						// Decided from rows already held, so a failed request leaves earlier rows
						// on screen.
						if(adapter.list.size() > 0) {
							rlyt_no_list.setVisibility(View.GONE);
						} else {
							rlyt_no_list.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Hidden up front; each branch below, or setData, sets it again from the
						// adapter size.
						rlyt_no_list.setVisibility(View.GONE);
						String result = responseInfo.result;
						Log.e("MESSAGE", result + "---------");
						JSONObject json;
						try {
							json = new JSONObject(result);
							if (!json.isNull("status")) {
								// Status 1 means the "result" field holds the JSON array string
								// handed to setData.
								if(json.getInt("status") == 1) {
										/*分析数据*/
									setData(json.getString("result"), isLoadMore);
								} else {
									if(adapter.list.size() > 0) {
										rlyt_no_list.setVisibility(View.GONE);
									} else {
										rlyt_no_list.setVisibility(View.VISIBLE);
									}
									if(isLoadMore) {
										mPullListView.onPullUpRefreshComplete();
									}else {
										mPullListView.onPullDownRefreshComplete();
									}
									setLastUpdateTime();

									Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
								}
							} else {
								if(adapter.list.size() > 0) {
									rlyt_no_list.setVisibility(View.GONE);
								} else {
									rlyt_no_list.setVisibility(View.VISIBLE);
								}
								if(isLoadMore) {
									mPullListView.onPullUpRefreshComplete();
								}else {
									mPullListView.onPullDownRefreshComplete();
								}
								setLastUpdateTime();
								Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if(isLoadMore) {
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
	 * Each array element must carry all six keys, otherwise JSONException propagates to the
	 * caller's catch. On a refresh the adapter is cleared first, so an empty array empties the
	 * list and shows the empty view; on load-more an empty array leaves the rows unchanged.
	 */
	private void setData( String message, boolean isLoadMore) throws JSONException {
		List<MessageInfo> list = new ArrayList<MessageInfo>();
		JSONArray arr = new JSONArray(message);
		if(arr.length() > 0) {
			for(int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				MessageInfo mess = new MessageInfo();
				mess.setId(obj.getString("id"));
				mess.setDate(obj.getString("create_time"));
				mess.setContent(obj.getString("content"));
				mess.setTitle(obj.getString("title"));
				mess.setUrl(obj.getString("url"));
				mess.setType(obj.getString("type"));
				list.add(mess);
			}
		}
		if(isLoadMore) {
			mPullListView.onPullUpRefreshComplete();
		}else {
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}
		adapter.appendList(list);
		setLastUpdateTime();

		if(adapter.list.size() > 0) {
			rlyt_no_list.setVisibility(View.GONE);
		} else {
			rlyt_no_list.setVisibility(View.VISIBLE);
		}
	}

	private void setLastUpdateTime() {
		// Labels the list with the time this request finished, not the time it was sent.
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// Zero yields an empty label; the only caller passes the current time.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the Umeng analytics session for this screen, paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
