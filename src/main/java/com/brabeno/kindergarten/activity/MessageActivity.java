/*
 * Shows the current school's message list with pull-down refresh and pull-up paging. initView
 * builds the pull-to-refresh list in code, attaches MessageAdapter and fetches the first page.
 * Every later fetch goes through message, which posts the paging window and sends the JSON reply
 * either to setData or to the empty-state view. The field current is the page index that the
 * refresh listener and the failure paths share, and each completion path closes the matching pull
 * animation and stamps the last-updated label.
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
import com.brabeno.kindergarten.R;
import com.brabeno.kindergarten.adapter.MessageAdapter;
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

public class MessageActivity extends BaseActivity{
	
	private LinearLayout rlyt_no_list;
	private PullToRefreshListView mPullListView;
	private MessageAdapter adapter;
	private ListView lv_all;
	/**
	 * Page index; the request's start offset is 10 times this value, with 10 rows per page.
	 */
	private int current = 0;
	/**
	 * Month-day hour:minute pattern, used only for the last-updated label.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private LinearLayout mLl_parent;
	private Context context;
	private UserInfo mUserInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("消息");
        setView(R.layout.activity_message);
        initView();
    }
    
    private void initView() {
    	context = MessageActivity.this;
    	mUserInfo = UserInfo.getDefaultInstant(this);
    	rlyt_no_list = (LinearLayout) findViewById(R.id.rlyt_no_list);
    	 
    	mLl_parent = (LinearLayout) findViewById(R.id.ll_parent);
    	// The list view is created in code and added to ll_parent rather than inflated from the
    	// layout.
    	mPullListView = new PullToRefreshListView(this);
		mLl_parent.addView(mPullListView);
		
		// Scroll-to-end loading is off, so the next page loads only on an explicit pull-up
		// gesture.
		mPullListView.setPullLoadEnabled(true);
		mPullListView.setScrollLoadEnabled(false);
		lv_all = mPullListView.getRefreshableView();
		
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down always restarts from page 0 and replaces the list.
				current = 0;
				message(mUserInfo.getToken(), current+"", "10", mUserInfo.getCurrentSchoolId(), "1", false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The index is incremented before the offset is computed: from page 1, current
				// becomes 2 and start is sent as 20.
				current++;
				message(mUserInfo.getToken(), 10*current+"", "10", mUserInfo.getCurrentSchoolId(), "1", true);
			}
		});
    	
        adapter = new MessageAdapter(this, rlyt_no_list);
        lv_all.setAdapter(adapter);
        // The first fetch is a refresh with current at 0, so its start is 0 and the loading dialog
        // shows.
        message(mUserInfo.getToken(), current+"", "10", mUserInfo.getCurrentSchoolId(), "1", false);
    }
    
	/**
	 * Posts one page request; start and number go out as form strings, and isLoadMore decides
	 * whether the reply appends or replaces and which pull animation is closed.
	 */
	public void message(String token, final String start, String number, final String school_id, String action, final boolean isLoadMore) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("start", start);
        params.addBodyParameter("number", number);
        params.addBodyParameter("school_id", school_id);
        params.addBodyParameter("action", action);
        
        Log.e("MESSAGE", "https://api.kindergarten-app.example/app/UserApi/message?action="+action+
        		"&school_id="+school_id+"&start="+start+"&number="+number);
        
        // A loading dialog is built on every call, but onStart shows it only for start 0; each
        // completion path dismisses it.
        final Dialog dialog = OutView.loading(context);
        
		http.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten-app.example/app/UserApi/message", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if("0".equals(start)) {
					if(!dialog.isShowing())
						dialog.show();
				}
				super.onStart();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Hidden first; each branch below shows it again only when the adapter still has
				// no rows.
				rlyt_no_list.setVisibility(View.GONE);
				String response = responseInfo.result;
				Log.e("MESSAGE", response + "---------");
				JSONObject json;
				try {
					json = new JSONObject(response);
					if(!json.isNull("status")) {
						if(json.getInt("status") == 1) {
							setData(json.getString("result"), isLoadMore);
						} else {
							// A status other than 1 keeps the current rows, shows the placeholder
							// only if there are none, and toasts the server msg.
							if(adapter.list.size() > 0) {
								rlyt_no_list.setVisibility(View.GONE);
							} else {
								rlyt_no_list.setVisibility(View.VISIBLE);
							}
							
							if (isLoadMore) {
								mPullListView.onPullUpRefreshComplete();
							} else {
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
						if (isLoadMore) {
							mPullListView.onPullUpRefreshComplete();
						} else {
							mPullListView.onPullDownRefreshComplete();
						}
						setLastUpdateTime();
						Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					
					dialog.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure, including one thrown inside setData, rolls back the page
					// index on load-more so the next pull-up asks for the same page again.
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
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				if (isLoadMore) {
					// Same rollback as a parse failure: a failed pull-up from page 1 returns
					// current from 2 to 1, so the next pull-up sends start 20 again.
					current--;
					mPullListView.onPullUpRefreshComplete();
				} else {
					mPullListView.onPullDownRefreshComplete();
				}
				setLastUpdateTime();
				dialog.dismiss();
				if(adapter.list.size() > 0) {
					rlyt_no_list.setVisibility(View.GONE);
				} else {
					rlyt_no_list.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Parses result as a JSON array of message objects, and each listed key must be present or
	 * getString throws before anything is added. A refresh clears the adapter before appending
	 * while a load-more only appends; an empty array still closes the pull animation and updates
	 * the placeholder.
	 */
	private void setData(String result, boolean isLoadMore) throws JSONException {
		List<MessageInfo> list = new ArrayList<MessageInfo>();
		JSONArray ja = new JSONArray(result);
		if(ja.length() > 0) {
			for(int i=0; i<ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				MessageInfo info = new MessageInfo();
				
				info.setId(jo.getString("id"));
				info.setName(jo.getString("name"));
				info.setDate(jo.getString("create_time"));
				info.setContent(jo.getString("content"));
				info.setImage(jo.getString("path"));
				info.setType(jo.getString("type"));
				info.setAuthor_id(jo.getString("author_id"));
				info.setIdentity(jo.getString("identity"));
				info.setTitle(jo.getString("title"));
				info.setUrl(jo.getString("url"));
				
				list.add(info);
			}
		} 
		
		if (isLoadMore) {
			mPullListView.onPullUpRefreshComplete();
		} else {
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
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	
	private String formatDateTime(long time) {
		// A zero time yields an empty label; setLastUpdateTime always passes the current clock.
		if (0 == time) return "";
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
}
