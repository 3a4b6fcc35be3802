/*
 * Lets a teacher enter a homework name and content and post them, with the stored token and
 * current school id, to the user API. Submit first checks that both fields are non-empty.
 * sendHomework then sends a POST whose callbacks show a loading dialog, toast the server's msg,
 * and close the screen only when status is 1. Validation problems and network failures appear as
 * toasts, and the form stays open for another try.
 */
package com.brabeno.kindergarten.activity;

import android.app.Dialog;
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
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.OutView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 布置作业（老师）
 */
public class SendHomeWorkActivity extends BaseActivity {
	/**
	 * Held so the anonymous HTTP callbacks can build their toasts.
	 */
	private Context context;
	private UserInfo mUserInfo;
	private EditText et_name, et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mUserInfo = UserInfo.getDefaultInstant(this);
		setTitle("布置作业");
		setView(R.layout.activity_send_homework);
		et_name = (EditText) findViewById(R.id.et_name);
		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// super handles the back control; the submit check comes after.
		super.onClick(v);
		if (v.getId() == R.id.btn_submit) {
			// Whitespace-only input passes, because isEmpty only tests for zero length.
			if (TextUtils.isEmpty(et_name.getText())) {
				Toast.makeText(context, "请输入作业名称", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(et_content.getText())) {
				Toast.makeText(context, "请输入作业内容", Toast.LENGTH_SHORT).show();
				return;
			}
			sendHomework(mUserInfo.getToken(), mUserInfo.getCurrentSchoolId(), et_name.getText().toString(), et_content.getText().toString());
		}
	}

	public void sendHomework(String token, String school_id, String homework_name, String homework_content) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("action", "1");
		params.addBodyParameter("school_id", school_id);
		params.addBodyParameter("homework_name", homework_name);
		params.addBodyParameter("homework_content", homework_content);
		// Created here but shown in onStart, and dismissed in both onFailure and onSuccess, so it
		// closes whether the request fails or returns.
		final Dialog loading = OutView.loading(context);
		Log.e("SEND_HOMEWORK", "https://api.example/app/UserApi/result" + "?action=1&school_id=" + school_id + "&homework_name=" + homework_name);
		http.send(HttpRequest.HttpMethod.POST, "https://api.example/app/UserApi/result", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				loading.dismiss();
			}

			@Override
			public void onStart() {
				loading.show();
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Dismissed before parsing, so a malformed reply, which only prints a stack trace,
				// still closes the dialog.
				loading.dismiss();
				Log.e("SEND_HOMEWORK:::", responseInfo.result + "---------");
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// getString throws when msg is absent, which jumps to the catch and skips the
					// status check, so the screen stays open.
					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
					// isNull guards against an absent or JSON-null status; any value other than 1
					// keeps the form open.
					if (!json.isNull("status") && json.getInt("status") == 1) {
						finish();
						overridePendingTransition(R.anim.zoom, R.anim.zoomout);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
