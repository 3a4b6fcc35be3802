/*
 * Shows a pull-to-refresh list of articles fetched from the server in pages of 10. The intent's
 * title extra chooses which endpoint is called. initWidget builds the list and loads the first
 * page; a pull-down calls kids with start 0 and replaces the rows, and a pull-up calls it with the
 * next offset and appends. The kids callback either hands the reply's result array to setData or
 * just ends the refresh. Every reply or failure ends the active refresh and stamps the last-update
 * label.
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
import com.brabeno.kindergarten.adapter.ParentingSenseAdapter;
import com.brabeno.kindergarten.entity.ParentingSenseInfo;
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
 * @Description : 育儿常识 / 家教课堂列表
 */
public class ParentingSenseActivity extends BaseActivity {

	/**
	 * The inner ListView of mPullListView, taken from getRefreshableView; the adapter is attached
	 * to it.
	 */
	private ListView listview;

	private LinearLayout mLl_parent;
	private PullToRefreshListView mPullListView;

	private ParentingSenseAdapter adapter;

	/**
	 * Shown when the adapter holds no rows after a load ends, hidden otherwise.
	 */
	private LinearLayout rlyt_no_list; // 没有数据

	/**
	 * Supplies the token and current school id sent with every request.
	 */
	private UserInfo mUserInfo;

	/**
	 * Page index for paging. A pull-down resets it to 0, and each pull-up advances it by one page
	 * of 10 rows; a pull-up whose page does not load steps it back.
	 */
	private int current = 0;

	/**
	 * Formats the refresh label as month-day hour:minute, e.g. "03-07 14:05".
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Set to this in initDate; used for the loading dialog and toasts inside callbacks.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}

	/**
	 * @Description : 初始化
	 */
	public void init() {
		// initDate must run first, because initWidget's first kids call reads mUserInfo and kids
		// builds its dialog from context.
		initDate();
		initWidget();
	}

	/**
	 * @Description : 读取上下文数据
	 */
	public void initDate() {
		context = this;
		mUserInfo = UserInfo.getDefaultInstant(this);
	}

	/**
	 * @Description : 初始化view
	 */
	public void initWidget() {
		// The same title extra later decides in kids which endpoint is requested.
		setTitle(getIntent().getStringExtra("title"));
		setView(R.layout.activity_parenting_sense);

		mLl_parent = (LinearLayout) findViewById(R.id.llyt);
		rlyt_no_list = (LinearLayout) findViewById(R.id.rlyt_no_list);

		// 下拉刷新
		mPullListView = new PullToRefreshListView(this);
		// The pull-to-refresh list is created in code and placed inside the llyt container from
		// the layout.
		mLl_parent.addView(mPullListView);
		mPullListView.setPullLoadEnabled(true);

		listview = mPullListView.getRefreshableView();

		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Restarting at offset 0 makes setData clear the adapter instead of appending.
				current = 0;
				kids(mUserInfo.getToken(), current + "", "10", mUserInfo.getCurrentSchoolId(), "1", false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The offset is page times 10: the third pull-up after a reset sets current to 3
				// and requests start "30".
				++current;
				kids(mUserInfo.getToken(), (current * 10) + "", "10", mUserInfo.getCurrentSchoolId(), "1", true);
			}
		});

		adapter = new ParentingSenseAdapter(this);
		listview.setAdapter(adapter);

		// First load uses start "0", so it shows the blocking loading dialog.
		kids(mUserInfo.getToken(), current + "", "10", mUserInfo.getCurrentSchoolId(), "1", false);
	}

	/**
	 * @Description : 获取育儿常识及家教课堂
	 */
	public void kids(String token, final String start, String number, String school_id, String action, final boolean isLoadMore) {
		// start is a row offset and number the page size, both sent as strings in the POST body.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("start", start);
		params.addBodyParameter("number", number);
		params.addBodyParameter("school_id", school_id);
		params.addBodyParameter("action", action);

		String url;
		// A title equal to this string selects one endpoint; any other title, including a missing
		// one, selects the other.
		if ("育儿常识".equals(getIntent().getStringExtra("title"))) {
			url = "https://app.example/app/UserApi/kids";
		} else {
			url = "https://app.example/app/UserApi/education";
		}
		Log.e("KIDS", url + "?action=" + action + "&school_id=" + school_id + "&start=" + start + "&number=" + number);

		// A dialog is created for each request but shown only for offset 0; each callback path
		// dismisses it.
		final Dialog dialog = OutView.loading(context);

		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// Only first-page loads (initial or pull-down) block with a dialog; pull-ups show
				// just the list's footer.
				if ("0".equals(start)) {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				}
				super.onStart();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				if (isLoadMore) {
					// Undoes the pull-up's increment so the next pull-up asks for the same offset
					// again.
					--current;
					mPullListView.onPullUpRefreshComplete();
				} else {
					mPullListView.onPullDownRefreshComplete();
				}
				setLastUpdateTime();
				dialog.dismiss();

				// Rows already loaded stay on failure; the empty view appears only if nothing had
				// been loaded.
				if (adapter.list.size() > 0) {
					rlyt_no_list.setVisibility(View.GONE);
				} else {
					rlyt_no_list.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				rlyt_no_list.setVisibility(View.GONE);

				String result = responseInfo.result;
				Log.e("KIDS:::", result + "---------");
				JSONObject object;
				try {
					object = new JSONObject(result);

					// A reply with no status shows the server's msg. A status other than 1 leaves
					// the list unchanged, ends the refresh and steps a pull-up's page back.
					if (!object.isNull("status")) {
						if (object.getInt("status") == 1) {
							// The "result" field holds the row array as text; a JSONException
							// while parsing it reaches the catch below.
							ParentingSenseActivity.this.setData(object.getString("result"), isLoadMore);
						} else {
							if (adapter.list.size() > 0) {
								rlyt_no_list.setVisibility(View.GONE);
							} else {
								rlyt_no_list.setVisibility(View.VISIBLE);
							}

							if (isLoadMore) {
								--current;
								mPullListView.onPullUpRefreshComplete();
							} else {
								mPullListView.onPullDownRefreshComplete();
							}
							setLastUpdateTime();
						}
					} else {
						if (isLoadMore) {
							mPullListView.onPullUpRefreshComplete();
						} else {
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						Toast.makeText(context, object.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					// An unparsable reply or missing field gets the same rollback as a failed
					// request, but without a toast.
					if (isLoadMore) {
						--current;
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
	 * @Description : 获取数据后，编辑列表
	 */
	private void setData(String json, boolean isLoadMore) throws JSONException {

		// Rows are built in a separate list first, so a JSONException partway through leaves the
		// adapter untouched.
		List<ParentingSenseInfo> mList = new ArrayList<ParentingSenseInfo>();
		JSONArray array = new JSONArray(json);

		if (array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);

				ParentingSenseInfo info = new ParentingSenseInfo();
				// Each element needs id, title, create_time and image_path; getString throws if
				// any is absent.
				info.setId(obj.getString("id"));
				info.setName(obj.getString("title"));
				info.setTime(obj.getString("create_time"));
				info.setUrl(obj.getString("image_path"));

				mList.add(info);
			}
		}

		if (isLoadMore) {
			mPullListView.onPullUpRefreshComplete();
		} else {
			// Clearing happens only on a refresh, so an empty array for offset 0 empties the list
			// and shows the empty view.
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}
		adapter.appendList(mList);
		setLastUpdateTime();

		if (adapter.list.size() > 0) {
			rlyt_no_list.setVisibility(View.GONE);
		} else {
			rlyt_no_list.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stamps the device's current time, not any time from the server reply.
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A time of 0 yields an empty label; setLastUpdateTime always passes the current time.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
