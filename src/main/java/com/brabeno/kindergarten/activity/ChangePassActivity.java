/*
 * Lets a signed-in user change their password. The submit click checks the three fields locally
 * and then posts the token with the old password, the new password and the confirmation to the
 * change-password endpoint. The server's reply decides whether the screen closes, and its msg is
 * always shown.
 */
package com.brabeno.kindergarten.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 * 
 * 
 */
public class ChangePassActivity extends BaseActivity {
	private Context context;
	private EditText et_old_pass;
	private EditText et_new_pass;
	private EditText et_new_passs;
	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		// initData runs first, so the title and the layout are set before initView looks up the
		// fields.
		initData();
		initView();
	}

	public void initData() {
		context = ChangePassActivity.this;
		mUserInfo = UserInfo.getDefaultInstant(this);
		setTitle("修改密码");
		setView(R.layout.activity_change_pass);
	}

	private void initView() {
		et_old_pass = (EditText) findViewById(R.id.et_old_pass);
		et_new_pass = (EditText) findViewById(R.id.et_new_pass);
		et_new_passs = (EditText) findViewById(R.id.et_new_passs);
		// The activity itself handles the click in onClick.
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// Checks run in order: old password, new password and confirmation must be non-empty,
			// then the two new entries must match. The first failure shows a toast and returns,
			// which skips super.onClick.
			if (TextUtils.isEmpty(et_old_pass.getText())) {
				Toast.makeText(context, "登录密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(et_new_pass.getText())) {
				Toast.makeText(context, "新密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (TextUtils.isEmpty(et_new_passs.getText())) {
				Toast.makeText(context, "确认新密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if(!et_new_pass.getText().toString().equals(et_new_passs.getText().toString())){
				Toast.makeText(context, "两次密码不相同", Toast.LENGTH_SHORT).show();
				return;
			}else {
				// The confirmation is sent as well, as newpass2.
				changePsw(mUserInfo.getToken(),et_old_pass.getText().toString(),et_new_pass.getText().toString(),et_new_passs.getText().toString());
			}
			break;
		}
		// Reached after a valid submit and for any other clicked view.
		super.onClick(v);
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
	 * No loading dialog is shown, and nothing stops a second submit while a request is pending.
	 */
	public void changePsw(String token, String oldpass, String newpass,
			String newpass2) {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams rp = new RequestParams();
		rp.addBodyParameter("token", token);
		rp.addBodyParameter("oldpass", oldpass);
		rp.addBodyParameter("newpass", newpass);
		rp.addBodyParameter("newpass2", newpass2);
		Log.e("CHANGE_PSW", "https://api.nursery.example/app/UserApi/changePass");
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"https://api.nursery.example/app/UserApi/changePass", rp,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						String json = result.result;
						Log.e("change_psw:::", json + "---------");
						try {
							JSONObject object = new JSONObject(json);
							if (!object.isNull("status")) {
								// Only status 1 closes the screen; msg is shown in every parsed
								// reply.
								if (object.getInt("status") == 1) {
									ChangePassActivity.this.finish();
								}
								Toast.makeText(context, object.getString("msg"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, object.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A reply that isn't valid JSON is only logged, with no message to the
							// user.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
					}
				});
	}
}
