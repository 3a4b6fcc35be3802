/*
 * Loads a class's fee items, shows them, and forwards the total and the joined price IDs to
 * OnlineNextFour. initView posts action "2" through order(); on status 1, setData fills the
 * adapter and stores total and a comma-joined price_id. onClick then passes both on with class_id.
 * If submit is pressed before the response arrives, the initial empty strings are forwarded.
 */
package com.brabeno.kindergarten.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.adapter.PriceListAdapter;
import com.brabeno.kindergarten.entity.PriceListInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.OutView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineNextThree extends BaseActivity implements View.OnClickListener {

	private Context context;
	private UserInfo mUserInfo;

	private ListView listview;
	private PriceListAdapter adapter;

	private String total = ""; // 总费用，单位：元
	/**
	 * Built by setData by appending to its current value, which is empty on the single call made
	 * from initView.
	 */
	private String price_id = ""; // 收费项目ID，逗号分隔

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		initData();
		initView();
	}

	public void initData() {
		this.context = this;

		mUserInfo = UserInfo.getDefaultInstant(this);
	}

	private void initView() {
		this.setTitle("在线报名");
		this.setView(R.layout.activity_online_next_three);

		findViewById(R.id.btn_submit).setOnClickListener(this);

		listview = (ListView) findViewById(R.id.listview);
		adapter = new PriceListAdapter(context);
		listview.setAdapter(adapter);

		// The request starts only after the layout and adapter exist, so setData can fill the
		// adapter when the response arrives.
		order(mUserInfo.getToken(), "2", mUserInfo.getCurrentSchoolId(), getIntent().getStringExtra("class_id"));
	}

	public void order(String token, String action, String school_id, String class_id) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("action", action);
		params.addBodyParameter("school_id", school_id);
		params.addBodyParameter("class_id", class_id);
		final Dialog loading = OutView.loading(context);
		Log.e("ONLINE_ORDER", "https://api.example/app/UserApi/addorder" + "?action=" + action + "&school_id=" + school_id + "&class_id=" + class_id);
		http.send(HttpRequest.HttpMethod.POST, "https://api.example/app/UserApi/addorder", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				loading.dismiss();
			}

			@Override
			public void onStart() {
				if (loading != null) {
					loading.show();
				}
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				loading.dismiss();
				String strData = responseInfo.result;
				Log.e("ONLINE_ORDER:::", strData + "---------");
				JSONObject json;
				try {
					json = new JSONObject(strData);
					if (!json.isNull("status")) {
						if (json.getInt("status") == 1) {
							if (!json.isNull("result")) {

								setData(json.getString("result"));
							}

						} else {
							Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} else {
						// A response without status still reads msg, so a reply that has no msg
						// throws and falls into the catch below.
						Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// setData can throw midway after appending some IDs, so both values are reset
					// rather than forwarding partial state.
					total = "";
					price_id = "";
					Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void setData(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		total = json.getString("total_prices");
		JSONArray array = new JSONArray(json.getString("list"));
		List<PriceListInfo> list = new ArrayList<PriceListInfo>();
		if (array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				PriceListInfo info = new PriceListInfo();
				info.setName(jo.getString("name"));
				info.setDetail(jo.getString("info"));
				info.setPrice("￥" + jo.getString("price"));
				list.add(info);
				// A comma follows every ID except the last; for example, IDs 3, 7 and 9 give
				// "3,7,9".
				if (i != array.length() - 1) {

					price_id = price_id + jo.getString("id") + ",";
				} else {
					price_id = price_id + jo.getString("id");
				}
			}
		}
		// The old rows are cleared first, and the total label is passed alongside the list.
		adapter.clear();
		adapter.appendList(list, "总价：￥" + total);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_submit) {
			// No student_name is passed, so OnlineNextFour treats this as a new order and creates
			// it with action "4".
			Intent intent = new Intent(this, OnlineNextFour.class);
			intent.putExtra("class_id", getIntent().getStringExtra("class_id"));
			intent.putExtra("total", total);
			intent.putExtra("price_id", price_id);
			startActivity(intent);
			overridePendingTransition(R.anim.zoomin, R.anim.zoom);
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
}
