/*
 * Lets the user search for a school by keyword and join one. Pressing Enter in the search field,
 * or pulling down, requests the first page of ten results; pulling up requests the next page,
 * which is tracked by current. Parsed rows go into MySchoolAdapter, and tapping a row posts to the
 * add-school endpoint, which on success broadcasts manager_school_action and closes the screen.
 * The flag intent extra turns on a choose-school mode: it hides the back button and blocks leaving
 * by back key or swipe, and on success it saves the chosen school and opens MainActivity.
 */
package com.brabeno.kindergarten.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.tag.TagManager;
import com.brabeno.kindergarten.entity.SchoolInfo;
import com.brabeno.kindergarten.manager.MyApplication;
import com.brabeno.kindergarten.refresh.PullToRefreshBase;
import com.brabeno.kindergarten.refresh.PullToRefreshListView;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择学校
 * 
 * 
 */
public class AddSchoolActivity extends FragmentActivity implements
		View.OnClickListener {
	private EditText et_search;
	private ImageButton iv_back;
	private ImageButton iv_add;
	private PullToRefreshListView mPullListView;
	private ListView listview;
	private MySchoolAdapter adapter;
	private Context context;
	private UserInfo mUserInfo;
	private LinearLayout llyt_view;
	/**
	 * Zero-based page index for the search. The request offset is current times the page size of
	 * ten, and every new search resets it to 0.
	 */
	private int current = 0;

	/**
	 * Formats the pull-to-refresh "last updated" label as month-day hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private PushAgent mPushAgent;

	/**
	 * Read from the intent in initData. Only the value choose_school changes behaviour; null or
	 * any other value means normal mode.
	 */
	private String flag="";
	/**
	 * Name of the row last tapped, kept here so the add-school callback can store it together with
	 * the school id.
	 */
	private String school_name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_school);
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		Log.e("AddSchoolActivity", "=====================");
		init();
	}

	public void init() {
		// initData must run first, because initView reads flag and mUserInfo.
		initData();
		initView();
	}

	public void initData() {
		context = AddSchoolActivity.this;
		flag = getIntent().getStringExtra("flag");
		mUserInfo = UserInfo.getDefaultInstant(context);
	}

	
	private void initView() {
		iv_back = (ImageButton) findViewById(R.id.iv_back);
		// In choose-school mode the back button is hidden and gets no listener.
		if ("choose_school".equals(flag)) {
			iv_back.setVisibility(View.GONE);
		} else {
			iv_back.setVisibility(View.VISIBLE);
			iv_back.setOnClickListener(this);
		}

		iv_add = (ImageButton) findViewById(R.id.iv_add);
		iv_add.setOnClickListener(this);
		et_search = (EditText) findViewById(R.id.et_search);
		llyt_view = (LinearLayout) findViewById(R.id.llyt_view);
		et_search.setOnKeyListener(keyClick);
		// The list is built in code and placed inside llyt_view, so hiding llyt_view also hides
		// the results.
		mPullListView = new PullToRefreshListView(this);
		llyt_view.addView(mPullListView);
		mPullListView.setPullLoadEnabled(true);
		listview = mPullListView.getRefreshableView();
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down restarts at page 0, and its results replace the list.
						current = 0;
						search(
								mUserInfo.getToken(),
								current + "",
								"10",
								et_search.getText()
										+ "", false);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up advances the page before requesting it. For example, current
						// going from 1 to 2 requests start 20; search rolls current back if the
						// request fails.
						current++;
						search(
								mUserInfo.getToken(),
								(current * 10) + "",
								"10",
								et_search.getText()
										+ "", true);
					}
				});
		adapter = new MySchoolAdapter(this);
		listview.setAdapter(adapter);
		// Only logs this device's push tags; the list is used nowhere else.
		mPushAgent.getTagManager().getTags(new TagManager.TagListCallBack(){
			@Override
			public void onMessage(boolean arg0, List<String> tagList) {
				for (int i=0;i<tagList.size();i++){
					Log.e("tags",tagList.get(i));
				}
			}
		});
	}

	/**
	 * Posts a page request; start is the row offset and number the page size, both as strings.
	 * isLoadMore picks which refresh indicator to close and whether results are appended or
	 * replace the list.
	 */
	public void search(String token, final String start, String number,
			String keyword, final boolean isLoadMore) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams rp = new RequestParams();
		rp.addBodyParameter("token", token);
		rp.addBodyParameter("start", start);
		rp.addBodyParameter("number", number);
		rp.addBodyParameter("keyword",
				keyword);
		Log.e("SEARCH_SCHOOL", "https://api.nursery.example/app/UserApi/searchSchool"
				+ "?keyword=" +keyword+ "&start=" + start + "&number="+ number);
		// A new dialog is made per call, but onStart shows it only when start is "0", so loading
		// more rows runs without it.
		final Dialog dialog = OutView.loading(context);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"https://api.nursery.example/app/UserApi/searchSchool", rp,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						String json = result.result;
						Log.e("SEARCH_SCHOOL:::", json + "---------");
						try {
							JSONObject object = new JSONObject(json);
							// Status 1 hands the result array to setData. Any other status, or no
							// status, closes the indicator and shows the server's msg.
							if (!object.isNull("status")) {
								if (object.getInt("status") == 1) {
									setData(object.getString("result"), isLoadMore);
								} else {
									if (isLoadMore) {
										mPullListView.onPullUpRefreshComplete();
									} else {
										mPullListView
												.onPullDownRefreshComplete();
									}
									setLastUpdateTime();
									Toast.makeText(context, object.getString("msg"), Toast.LENGTH_SHORT)
									.show();
								}
							} else {
								if (isLoadMore) {
									mPullListView.onPullUpRefreshComplete();
								} else {
									mPullListView.onPullDownRefreshComplete();
								}
								setLastUpdateTime();
								Toast.makeText(context, object.getString("msg"), Toast.LENGTH_SHORT)
								.show();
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

					@Override
					public void onFailure(HttpException error, String errorMsg) {
						Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
						if (isLoadMore) {
							current--;
							mPullListView.onPullUpRefreshComplete();
						} else {
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						dialog.dismiss();
					}

					@Override
					public void onStart() {
						if("0".equals(start))
						{
							if (!dialog.isShowing()) {
								dialog.show();
							}
						}
						
						super.onStart();
					}
				});
	}

	/**
	 * Builds SchoolInfo items from each object's id and name. A non-empty array shows the list and
	 * hides the add button; an empty one leaves visibility as it was. A refresh clears the adapter
	 * first, and a load-more only appends.
	 */
	public void setData(String json, boolean isLoadMore) throws JSONException {
		List<SchoolInfo> infos = new ArrayList<SchoolInfo>();

		JSONArray result = new JSONArray(json);
		if (result.length() > 0) {
			llyt_view.setVisibility(View.VISIBLE);
			iv_add.setVisibility(View.GONE);
			for (int i = 0; i < result.length(); i++) {
				JSONObject object = result.getJSONObject(i);
				SchoolInfo schoolInfo = new SchoolInfo();
				schoolInfo.setSchoolId(object.getString("id"));
				schoolInfo.setSchoolName(object.getString("name"));
				infos.add(schoolInfo);
			}
		} 
		
		if (isLoadMore) {
			mPullListView.onPullUpRefreshComplete();
		} else {
			adapter.clear();
			mPullListView.onPullDownRefreshComplete();
		}
		// appendList skips an empty list but still notifies the view.
		adapter.appendList(infos);
		setLastUpdateTime();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// The first press collapses visible results and brings the add button back. Only when
			// no results are shown does it close the screen.
			if (llyt_view.isShown()) {
				adapter.clear();
				llyt_view.setVisibility(View.GONE);
				iv_add.setVisibility(View.VISIBLE);
			} else {
				finish();
				overridePendingTransition(R.anim.zoom, R.anim.zoomout);
			}
			break;
		case R.id.iv_add:
			Intent intent=new Intent();
			intent.setAction("refresh_school_search");
			sendBroadcast(intent);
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
	/** 回车查询 */
	View.OnKeyListener keyClick = new View.OnKeyListener() {
		// Only the key-down of Enter starts a fresh search and is consumed. Every other key event
		// returns false and reaches the field as usual.
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean issubmit = false;
			if (KeyEvent.KEYCODE_ENTER == keyCode
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				issubmit = true;
				current = 0;
				search(
						mUserInfo.getToken(),
						current + "",
						"10",
						et_search.getText()
								+ "", false);
			}
			return issubmit;
		}
	};

	/**
	 * Rows enter only through appendList and leave only through clear.
	 */
	public class MySchoolAdapter extends BaseAdapter {
		private List<SchoolInfo> list = null;
		private Context context;

		public MySchoolAdapter(Context context) {
			this.context = context;
			list = new ArrayList<SchoolInfo>();
		}

		@Override
		public int getCount() {
			if (list == null || list.size() <= 0) {
				return 0;
			} else {
				return list.size();
			}
		}

		public void clear() {
			list.clear();
			this.notifyDataSetChanged();
		}

		public void appendList(List<SchoolInfo> data) {
			if (data != null && data.size() > 0) {
				list.addAll(data);
			}
			this.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The ViewHolder is stored as the tag, so the child lookups run only when a row view
			// is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_school_count, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.vip = (TextView) convertView.findViewById(R.id.tv_vip);
				holder.img_check = (ImageView) convertView
						.findViewById(R.id.img_check);
				holder.relative_all = (RelativeLayout) convertView
						.findViewById(R.id.relative_all);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SchoolInfo info = (SchoolInfo) getItem(pos);
			holder.name.setText(info.getSchoolName());
			holder.vip.setVisibility(View.GONE);
			holder.img_check.setVisibility(View.GONE);
			holder.relative_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Reads the row at the captured position when it is tapped and keeps its name
					// for the callback. It then requests the add with action 3 and no city.
					String school_id = list.get(pos).getSchoolId();
					school_name = list.get(pos).getSchoolName();
					school(mUserInfo.getToken(), "3", "", school_id);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			private TextView vip;
			private TextView name;
			private ImageView img_check;
			private RelativeLayout relative_all;
		}
	}

	/**
	 * Posts token, action and school_id; city_id appears only in the log. On status 1 it
	 * broadcasts manager_school_action and finishes; in choose-school mode it first saves the id
	 * and school_name as current and starts MainActivity. Other replies only show msg.
	 */
	public void school(String token, String action, String city_id,
			String school_id) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams rp = new RequestParams();
		rp.addBodyParameter("token", token);
		rp.addBodyParameter("action", action);
		rp.addBodyParameter("school_id", school_id);
		Log.e("ADD_SCHOOL", "https://api.nursery.example/app/UserApi/addSchool"
				+ "?city_id=" + city_id + "&school_id="
				+ school_id);
		final Dialog dialog = OutView.loading(context);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"https://api.nursery.example/app/UserApi/addSchool", rp,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> result) {
						String json = result.result;
						Log.e("ADD_SCHOOL:::", json + "---------");
						try {
							JSONObject object = new JSONObject(json);
							if (!object.isNull("status")) {
								if (object.getInt("status") == 1) {
									if ("choose_school".equals(flag)) {
										mUserInfo.setCurrentSchoolId(school_id);
										mUserInfo.setCurrentSchoolName(school_name);
										startActivity(new Intent(context, MainActivity.class));
									}
									Intent intent=new Intent();
									intent.setAction("manager_school_action");
									sendBroadcast(intent); 
									finish();
									Toast.makeText(context, object.getString("msg"),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, object.getString("msg"),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(context, object.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}

					@Override
					public void onStart() {
						// Unlike search, every add request shows the dialog.
						if (!dialog.isShowing()) {
							dialog.show();
						}
						super.onStart();
					}
				});
	}

	/**
	 * Minimum horizontal speed for swipe-to-close, in pixels per second, matching
	 * computeCurrentVelocity(1000).
	 */
	private static final int XSPEED_MIN = 200;
	/**
	 * Minimum horizontal travel for the swipe: 150 dp converted to pixels.
	 */
	private static final int XDISTANCE_MIN = DensityUtil.dip2px(
			MyApplication.getInstance(), 150);
	private float xDown;
	private float xMove;
	private VelocityTracker mVelocityTracker;

	/**
	 * Creates the tracker lazily on the first event of a gesture, then feeds it every event.
	 */
	private void createVelocityTracker(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
	}

	private void recycleVelocityTracker() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
	}

	/**
	 * The speed is taken as absolute, so direction comes only from the distance check.
	 */
	private int getScrollVelocity() {
		mVelocityTracker.computeCurrentVelocity(1000);
		int velocity = (int) mVelocityTracker.getXVelocity();
		return Math.abs(velocity);
	}

	@SuppressLint("Recycle")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch passes here before any child view, so the swipe also works over the list.
		// The event still goes on to super.
		createVelocityTracker(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = ev.getRawX();
			break;
		case MotionEvent.ACTION_MOVE:
			xMove = ev.getRawX();
			int distanceX = (int) (xMove - xDown);
			int xSpeed = getScrollVelocity();
			// Closes the screen on a rightward drag beyond XDISTANCE_MIN and faster than
			// XSPEED_MIN, for example more than 150 dp right at 300 px/s. A leftward drag never
			// closes it, because distanceX is then negative.
			if (distanceX > XDISTANCE_MIN && xSpeed > XSPEED_MIN && !"choose_school".equals(flag)) {
				finish();
				overridePendingTransition(R.anim.zoom, R.anim.zoomout);
			}
			break;
		case MotionEvent.ACTION_UP:
			recycleVelocityTracker();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	// 返回键：先收起搜索结果，选校模式下不允许退出
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back-key branch returns true, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (llyt_view.isShown()) {
				adapter.clear();
				llyt_view.setVisibility(View.GONE);
				iv_add.setVisibility(View.VISIBLE);
				return true;
			}
			if ("choose_school".equals(flag)) {
				Toast.makeText(context, "请选择学校", Toast.LENGTH_SHORT).show();
				return true;
			}else{
				finish();
				overridePendingTransition(R.anim.zoom, R.anim.zoomout);
				return true;
			}
			
		
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Called after every finished request, whether it succeeded or failed.
	 */
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label.
		if (0 == time)
			return "";
		return mDateFormat.format(new Date(time));
	}

}
