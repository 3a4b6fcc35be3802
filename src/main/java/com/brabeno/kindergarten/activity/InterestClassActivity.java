/*
 * Shows a paged list of interest-class entries fetched from a server for the user's current
 * school, with pull-down to reload from the first page and pull-up to append the next one. Each
 * fetch posts the token, a start offset, a page size of 10 and the school id, and the callback
 * hands the JSON "result" array to setData. setData clears the adapter on a reload or appends on
 * load-more. The shared field current holds the page index, and each outcome path ends the
 * matching pull gesture, stamps the last-update label and dismisses the loading dialog.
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
import com.brabeno.kindergarten.adapter.InterestClassAdapter;
import com.brabeno.kindergarten.entity.InterestClassInfo;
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

public class InterestClassActivity extends BaseActivity {

	private Context context;

	private LinearLayout mLl_parent;
	private PullToRefreshListView mPullListView;
	private ListView listview;

	private InterestClassAdapter adapter;

	private LinearLayout rlyt_no_list;

	/**
	 * A page index, not an offset: load-more sends current * 10 as the start, so page 2 sends
	 * "20". It is stepped back on a network failure or parse error, so the next pull-up asks for
	 * the same page again.
	 */
	private int current = 0;// 加载的数据在第几页

	private UserInfo mUserInfo;

	/**
	 * Month-day and 24-hour time, used only for the pull-to-refresh "last updated" label.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		// Must run before initWidget, whose first fetch reads context and mUserInfo.
		initDate();
		initWidget();
	}

	public void initDate() {
		context = this;
		// UserInfo实例化
		mUserInfo = UserInfo.getDefaultInstant(this);
	}

	public void initWidget() {
		this.setTitle("兴趣班介绍");
		this.setView(R.layout.activity_parenting_sense);
		mLl_parent = (LinearLayout) this.findViewById(R.id.llyt);
		rlyt_no_list = (LinearLayout) this.findViewById(R.id.rlyt_no_list);

		// The pull-to-refresh list is built in code and added to the layout's container instead of
		// being inflated.
		mPullListView = new PullToRefreshListView(this);
		mLl_parent.addView(mPullListView);

		mPullListView.setPullLoadEnabled(true); // 开启上拉加载
		listview = mPullListView.getRefreshableView();

		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					// 下拉刷新数据
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Back to page 0, so start is "0" and isLoadMore is false, which makes
						// setData replace the rows.
						current = 0;
						interest(mUserInfo.getToken(), current + "", "10",
								mUserInfo.getCurrentSchoolId(), false);
					}

					// 上拉加载更多
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Advance the page before the request; with current 1 the start sent is
						// "10".
						current++;
						interest(mUserInfo.getToken(), (current * 10) + "", "10",
								mUserInfo.getCurrentSchoolId(), true);
					}
				});

		adapter = new InterestClassAdapter(this);

		listview.setAdapter(adapter);

		// First load with start "0", which also lets onStart show the loading dialog.
		interest(mUserInfo.getToken(), current + "", "10",
				mUserInfo.getCurrentSchoolId(), false);
	}

	// 获取数据
	public void interest(String token, String start, String number,
			String school_id, final boolean isLoadMore) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("start", start);
		params.addBodyParameter("number", number);
		params.addBodyParameter("school_id", school_id);
		// A new dialog is made for each request. It is shown only for first-page requests and
		// dismissed on each outcome path.
		final Dialog dialog = OutView.loading(context);
		// Built only for logging; the request itself posts the same values as body parameters to
		// the bare endpoint.
		String url = "https://kindergarten.example/app/UserApi/interest"
				+ "?start=" + start + "&school_id=" + school_id + "&number="
				+ number;
		Log.e("INTEREST", url);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"https://kindergarten.example/app/UserApi/interest", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException e, String msg) {
						Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT)
								.show();
						// Roll back the page so a failed load-more can be retried without skipping
						// a page.
						if (isLoadMore) {
							current--;
							mPullListView.onPullUpRefreshComplete();
						} else {
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						dialog.dismiss();

						// The empty placeholder appears only when no rows are loaded, so a failed
						// load-more keeps earlier rows on screen.
						if (adapter.list.size() > 0) {
							rlyt_no_list.setVisibility(View.GONE);
						} else {
							rlyt_no_list.setVisibility(View.VISIBLE);
						}

					}

					@Override
					public void onStart() {
						// Load-more requests never start at "0", so they run without the blocking
						// dialog.
						if ("0".equals(start) && !dialog.isShowing()) {
							dialog.show();
						}
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Hidden up front; the non-1 status branch and setData show it again if
						// the adapter is empty.
						rlyt_no_list.setVisibility(View.GONE);
						String result = responseInfo.result;
						Log.e("INTEREST:::", result + "---------");
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							int status;
							// A status of 1 means success, and "result" then holds a JSON array
							// string.
							if (!jsonObject.isNull("status")) {
								status = jsonObject.getInt("status");
								if (status == 1) {
									setData(jsonObject.getString("result"),
											isLoadMore);
								} else {
									if (adapter.list.size() > 0) {
										rlyt_no_list.setVisibility(View.GONE);
									} else {
										rlyt_no_list.setVisibility(View.VISIBLE);
									}
									if (isLoadMore) {
										mPullListView.onPullUpRefreshComplete();
									} else {
										mPullListView
												.onPullDownRefreshComplete();
									}
									setLastUpdateTime();
								}
							} else {
								// With no status field, the server's "msg" text is shown as a
								// toast.
								if (isLoadMore) {
									mPullListView.onPullUpRefreshComplete();
								} else {
									mPullListView.onPullDownRefreshComplete();
								}
								setLastUpdateTime();
								Toast.makeText(context,
										jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}

							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if (isLoadMore) {
								current--;
								mPullListView.onPullUpRefreshComplete();
							} else {
								mPullListView.onPullDownRefreshComplete();
							}
							setLastUpdateTime();
							dialog.dismiss();
						}
					}
				});
	}

	// 解析数据
	public void setData(String string, boolean isLoadMore)
			throws JSONException {
		// Each element must have title, content and url, because getString throws on a missing
		// key. image_path is optional.
		JSONArray jsonArray = new JSONArray(string);
		List<InterestClassInfo> list = new ArrayList<InterestClassInfo>();
		InterestClassInfo info;
		JSONObject object;
		if (jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				object = jsonArray.getJSONObject(i);
				info = new InterestClassInfo();
				info.setName(object.getString("title"));
				info.setDetail(object.getString("content"));
				info.setUrl(object.getString("url"));
				// A null or empty image_path leaves the info without an image list.
				if (!object.isNull("image_path")
						&& !"".equals(object.getString("image_path"))) {
					List<String> url_list = new ArrayList<String>();
					String url_list_str = object.getString("image_path");
					// "a.jpg,b.jpg" gives two entries, and a value with no comma gives one.
					if (url_list_str.contains(",")) {
						String[] url_list_array = url_list_str.split(",");
						for (int j = 0; j < url_list_array.length; j++) {
							url_list.add(url_list_array[j]);
						}
					} else {
						url_list.add(url_list_str);
					}
					info.setUrl_list(url_list);
				}
				list.add(info);
			}
		}

		if (isLoadMore) {
			mPullListView.onPullUpRefreshComplete();
		} else {
			// On a reload the old rows are cleared first, so the new page replaces them. An empty
			// array on load-more adds nothing.
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}

		adapter.appendList(list);
		setLastUpdateTime();
		if (adapter.list.size() > 0) {
			rlyt_no_list.setVisibility(View.GONE);
		} else {
			rlyt_no_list.setVisibility(View.VISIBLE);
		}
	}

	// 友盟统计
	public void onResume() {
		super.onResume();
		// Analytics session tracking; it is paired with onPause.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	/**
	 * 格式化时间
	 */
	private String formatDateTime(long time) {
		// A zero time gives an empty label; setLastUpdateTime always passes the current time.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}
}
