/*
 * Shows a pull-to-refresh list of score entries for one student, fetched ten at a time by POST
 * from a remote score endpoint. onCreate runs init, which loads the stored user info before
 * building the view, because initView fires the first request with the user's token. A pull-down
 * resets the page counter and replaces the list, while a pull-up advances it and appends. The
 * request callbacks close the matching refresh indicator, stamp the update time, dismiss the
 * loading dialog and, on most paths, show or hide the empty-list panel from the adapter's size.
 * The field current is shared across these callbacks as the last page requested.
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
import com.brabeno.kindergarten.adapter.ScoreAdapter;
import com.brabeno.kindergarten.entity.ScoreInfo;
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
 * 成绩查询
 */
public class ScoreQueryActivity extends BaseActivity {

	private PullToRefreshListView mPullListView;
	private LinearLayout rlyt_no_list;
	private LinearLayout mLl_parent;
	private ListView lv_all;
	private ScoreAdapter adapter;
	/**
	 * Page index: a load-more request sends start = current * 10, so current 2 asks for offset
	 * "20". A pull-down resets it to 0.
	 */
	private int current = 0;
	/**
	 * Formats the last-updated label as month-day hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private UserInfo mUserInfo;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		// Must precede initView, which reads mUserInfo for the token of the first request.
		initData();
		setTitle("成绩查询");
		setView(R.layout.activity_score_query);
		initView();
	}

	public void initData() {
		context = this;
		mUserInfo = UserInfo.getDefaultInstant(this);
	}

	private void initView() {
		mLl_parent = (LinearLayout) findViewById(R.id.ll_parent);
		rlyt_no_list = (LinearLayout) findViewById(R.id.rlyt_no_list);

		mPullListView = new PullToRefreshListView(this);
		// The refresh list is built in code and added to the parent layout rather than inflated.
		mLl_parent.addView(mPullListView);
		mPullListView.setPullLoadEnabled(true);
		// More items load only on an explicit pull-up, not when scrolling reaches the end.
		mPullListView.setScrollLoadEnabled(false);

		lv_all = mPullListView.getRefreshableView();

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				current = 0;
				queryScore(mUserInfo.getToken(), "" + current, "10",
						getIntent().getStringExtra("school_id"),
						getIntent().getStringExtra("student_id"), "2", false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Incremented before the request; onFailure and the JSON-error path decrement it
				// so the next pull-up asks for the same page again.
				current++;
				queryScore(mUserInfo.getToken(), "" + current * 10, "10",
						getIntent().getStringExtra("school_id"),
						getIntent().getStringExtra("student_id"), "2", true);
			}
		});
		adapter = new ScoreAdapter(this);
		lv_all.setAdapter(adapter);
		setLastUpdateTime();
		// The first load sends the same parameters as a pull-down: start "0", 10 items, not
		// appending.
		queryScore(mUserInfo.getToken(), "" + current, "10",
				getIntent().getStringExtra("school_id"),
				getIntent().getStringExtra("student_id"), "2", false);
	}

	/**
	 * start is final because onStart reads it to decide on the dialog. isLoadMore chooses which
	 * refresh indicator to close and whether setData appends or replaces.
	 */
	public void queryScore(String token, final String start, String number,
			String school_id, String student_id, String action,
			final boolean isLoadMore) {
		HttpUtils http = new HttpUtils();
		RequestParams requestParams = new RequestParams();
		requestParams.addBodyParameter("token", token);
		requestParams.addBodyParameter("start", start);
		requestParams.addBodyParameter("number", number);
		requestParams.addBodyParameter("school_id", school_id);
		requestParams.addBodyParameter("student_id", student_id);
		requestParams.addBodyParameter("action", action);
		// A new dialog is made per request, but onStart shows it only for start "0". Each path
		// that ends the request dismisses it.
		final Dialog dialog = OutView.loading(context);
		Log.e("QUERY_SCORE", "https://api.kindergarten.example/app/UserApi/score" + "?token=***" + "&school_id="
				+ school_id + "&student_id=" + student_id + "&action=" + action);
		http.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten.example/app/UserApi/score", requestParams,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT)
								.show();

						// 数据加载完毕
						if (isLoadMore) {
							// Undoes the increment from onPullUpToRefresh so the failed page is
							// retried.
							current--;
							mPullListView.onPullUpRefreshComplete();
						} else {
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						dialog.dismiss();

						if (adapter.list.size() > 0) {
							rlyt_no_list.setVisibility(View.GONE);
						} else {
							rlyt_no_list.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onStart() {
						// Only first-page loads (the initial one and pull-downs) block with the
						// dialog. Later pages rely on the pull-up footer.
						if ("0".equals(start)) {
							if (!dialog.isShowing()) {
								dialog.show();
							}
						}
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// Hidden first; setData or the branches below set it again from the
						// adapter's size.
						rlyt_no_list.setVisibility(View.GONE);
						String result = arg0.result;
						Log.e("QUERY_RESULT:::", result + "---------");

						try {
							JSONObject json = new JSONObject(result);
							// status 1 parses the result array. Any other status keeps the current
							// items. A missing status toasts msg; getString throws if msg is
							// absent, which lands in the catch.
							if (!json.isNull("status")) {
								if (json.getInt("status") == 1) {
									setData(json.getString("result"), isLoadMore);// 获取数据
								} else {
									if (adapter.list.size() > 0) {
										rlyt_no_list.setVisibility(View.GONE);
									} else {
										rlyt_no_list
												.setVisibility(View.VISIBLE);
									}

									// 数据加载完毕
									if (isLoadMore) {
										mPullListView.onPullUpRefreshComplete();
									} else {
										mPullListView
												.onPullDownRefreshComplete();
									}
									setLastUpdateTime();
								}
							} else {
								// 数据加载完毕
								if (isLoadMore) {
									mPullListView.onPullUpRefreshComplete();
								} else {
									mPullListView.onPullDownRefreshComplete();
								}
								setLastUpdateTime();

								Toast.makeText(context, json.getString("msg"),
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

	/**
	 * Builds every ScoreInfo before changing the adapter, so a bad item discards the whole page.
	 * On a pull-down, an empty array clears the list and shows the empty panel.
	 */
	public void setData(String json, boolean isLoadMore) throws JSONException {
		JSONArray array = new JSONArray(json);
		List<ScoreInfo> list = new ArrayList<ScoreInfo>();
		if (array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				ScoreInfo scoreInfo = new ScoreInfo();
				scoreInfo.setUrl(object.getString("url"));
				scoreInfo.setName(object.getString("name"));
				scoreInfo.setCreate_time(object.getString("time"));
				list.add(scoreInfo);
			}
		}
		if (isLoadMore) {
			mPullListView.onPullUpRefreshComplete();
		} else {
			// Cleared only when reloading from the first page, so a pull-down replaces the items
			// instead of duplicating them.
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

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// Zero means no time and gives an empty label. setLastUpdateTime always passes the current
		// time.
		if (0L == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session calls are paired between onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
