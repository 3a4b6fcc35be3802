/*
 * Settings screen with two switches, a cache-clearing entry, a version check and logout. The
 * switches store "1" or "0" in SettingInfo, and the message switch also turns the push agent on or
 * off. Clearing and logout each ask for confirmation in a dialog built from the dialog_tip layout.
 * The version check posts the user token, compares the server's version_id with the installed
 * versionCode, and offers a download when the server's version is newer. Every dialog here is
 * sized to the screen width minus 80dp and is shown only while the activity is not finishing.
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengCallback;
import com.brabeno.kindergarten.R;
import com.brabeno.kindergarten.manager.MyApplication;
import com.brabeno.kindergarten.sharedPreferences.SettingInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.ui.SwitchButton;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.DeteleDialog;
import com.brabeno.kindergarten.util.GetFileSizeUtil;
import com.brabeno.kindergarten.util.OutView;
import com.brabeno.kindergarten.util.Tools;
import com.brabeno.kindergarten.util.UpdateManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private SwitchButton segmentbutton_1;
	private SwitchButton segmentbutton_2;
	private Button btn_exit_login;

	private RelativeLayout relative_clear;
	private RelativeLayout relative_version;

	private TextView tv_clear_info;
	private TextView tv_tv_version_info;

	private SettingInfo mSettingInfo;
	private UserInfo mUserInfo;

	/**
	 * The image loader's own cache folder, resolved in onCreate and deleted when the user confirms
	 * clearing.
	 */
	File cacheDir;

	private Context context;

	/**
	 * Stored as the strings "1" and "0", which initView reads back with equals("1").
	 */
	SwitchButton.OnCheckedChangeListener onCheck_1 = new SwitchButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChange(boolean isChecked) {
			if (isChecked) {
				mSettingInfo.setNetworkStatus("1");
			} else {
				mSettingInfo.setNetworkStatus("0");
			}
		}
	};

	/**
	 * Besides saving the flag, this enables or disables the push agent. Only the disable callbacks
	 * log their outcome.
	 */
	SwitchButton.OnCheckedChangeListener onCheck_2 = new SwitchButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChange(boolean isChecked) {
			if (isChecked) {
				mSettingInfo.setMessageStatus("1");
				MyApplication.getInstance().getPushAgent().enable(new IUmengCallback() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(String arg0, String arg1) {
					}
				});
			} else {
				mSettingInfo.setMessageStatus("0");
				MyApplication.getInstance().getPushAgent().disable(new IUmengCallback() {

					@Override
					public void onSuccess() {
						Log.e("disable", "onSuccess");
					}

					@Override
					public void onFailure(String arg0, String arg1) {
						Log.e("disable", "onFailure");
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("设置");
		setView(R.layout.activity_setting);

		cacheDir = StorageUtils.getOwnCacheDirectory(this, "imageloader/Cache");
		initView();
	}

	private void initView() {
		context = this;
		mUserInfo = UserInfo.getDefaultInstant(this);
		mSettingInfo = SettingInfo.getDefaultInstant(context);
		segmentbutton_1 = (SwitchButton) findViewById(R.id.segmentbutton_1);
		segmentbutton_2 = (SwitchButton) findViewById(R.id.segmentbutton_2);

		// The saved states are applied before the listeners are attached, so restoring them cannot
		// write settings or toggle push.
		if (mSettingInfo.getNetworkStatus().equals("1")) {
			segmentbutton_1.setChecked(true);
		} else {
			segmentbutton_1.setChecked(false);
		}
		if (mSettingInfo.getMessageStatus().equals("1")) {
			segmentbutton_2.setChecked(true);
		} else {
			segmentbutton_2.setChecked(false);
		}

		segmentbutton_1.setOnCheckedChangeListener(onCheck_1);
		segmentbutton_2.setOnCheckedChangeListener(onCheck_2);

		btn_exit_login = (Button) findViewById(R.id.btn_exit_login);
		btn_exit_login.setOnClickListener(this);

		// An empty token means no one is logged in, so the logout button is hidden.
		if ("".equals(mUserInfo.getToken())) {
			btn_exit_login.setVisibility(View.GONE);
		} else {
			btn_exit_login.setVisibility(View.VISIBLE);
		}

		tv_clear_info = (TextView) findViewById(R.id.tv_clear_info);
		// The size label is computed from imageloader/Cache under the external storage root and
		// formatted by GetFileSizeUtil.
		String cache_path = Environment.getExternalStorageDirectory() + "/" + "imageloader" + "/" + "Cache";
		String size = GetFileSizeUtil.getAutoFileOrFilesSize(cache_path);

		tv_clear_info.setText(size);

		relative_clear = (RelativeLayout) findViewById(R.id.relative_clear);
		relative_version = (RelativeLayout) findViewById(R.id.relative_version);

		relative_clear.setOnClickListener(this);
		relative_version.setOnClickListener(this);

		tv_tv_version_info = (TextView) findViewById(R.id.tv_tv_version_info);
		tv_tv_version_info.setText("V" + getAppVersionName());
	}

	public void showWiFiDialog() {
		DeteleDialog.Builder builder = new DeteleDialog.Builder(this);
		// Either button only dismisses this dialog; nothing is saved.
		builder.setMessage("土豪，确定要任性下去？");
		builder.setPositiveButton("任性", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("算了", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	public void showMsgDialog() {
		DeteleDialog.Builder builder = new DeteleDialog.Builder(this);
		// As with showWiFiDialog, both buttons just close the dialog.
		builder.setMessage("你确定要关闭我这么帅的app推送功能？");
		builder.setPositiveButton("确定加肯定", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("帅就算了", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.relative_version:
			update();
			break;

		case R.id.btn_exit_login:
			logout(this);
			break;

		case R.id.relative_clear:
			isClear(context);
			break;
		}
	}

	/*** 清除缓存 ***/
	public Dialog isClear(Context context) {
		// Builds the confirmation dialog for clearing the cache. Cancel only closes it.
		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText("是否清除缓存");

		view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//删除ImageLoader缓存文件
				Tools.deleteFile(cacheDir);
				// The label is set straight to "0B" rather than measured again.
				tv_clear_info.setText("0B");
				ImageLoader.getInstance().clearDiscCache();
				Toast.makeText(context, "清理完毕", Toast.LENGTH_SHORT).show();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(view);

		Activity activity = ((Activity) context);
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams att = dialog.getWindow().getAttributes();
		// Leaves a margin beside the dialog: on a 1080 px screen where dip2px gives 240 px, the
		// dialog is 840 px wide.
		att.width = display.getWidth() - DensityUtil.dip2px(context, 80);
		dialog.getWindow().setAttributes(att);

		// Shows the dialog only for a live Activity, and never twice.
		if (!(context instanceof Activity)) {
		} else if (activity.isFinishing()) {
		} else if (!dialog.isShowing()) {
			dialog.show();
		}

		return dialog;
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

	/*** 退出登录 ***/
	public Dialog logout(Context context) {
		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText("是否退出帐号");

		view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Logging out clears the token and other stored account fields, resets the school
				// name to its default text and sets the red count to 0.
				mUserInfo.setToken("");
				mUserInfo.setPassWord("");
				mUserInfo.setNickName("");
				mUserInfo.setHeadUrl("");
				mUserInfo.setCurrentSchoolName("幼儿园");
				mUserInfo.setCurrentSchoolId("");
				mUserInfo.setCurrentSchoolState("");
				mUserInfo.setServicePhone("");
				mUserInfo.setIsFirstType("");
				mUserInfo.setRedCount(0);
				Intent mIntent = new Intent();
				// Broadcasts the "main_exit" action so any receiver registered for it can react,
				// then closes this screen.
				mIntent.setAction("main_exit");
				sendBroadcast(mIntent);
				finish();
			}
		});

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setContentView(view);

		Activity activity = ((Activity) context);
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams att = dialog.getWindow().getAttributes();
		att.width = display.getWidth() - DensityUtil.dip2px(context, 80);
		dialog.getWindow().setAttributes(att);

		if (!(context instanceof Activity)) {
		} else if (activity.isFinishing()) {
		} else if (!dialog.isShowing()) {
			dialog.show();
		}

		return dialog;
	}

	/*** 更新 ***/
	public void update() {
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// The server receives the current token; an empty token is sent as is when logged out.
		params.addBodyParameter("token", mUserInfo.getToken());
		final Dialog loading = OutView.loading(context);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://app.example/app/UserApi/version", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException e, String arg1) {
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				loading.dismiss();
			}

			@Override
			public void onStart() {
				// The loading dialog opens when the request starts and is dismissed in both
				// onFailure and onSuccess.
				loading.show();
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> mResponseInfo) {
				loading.dismiss();
				String json = mResponseInfo.result;
				Log.e("update:::", json + "-------");
				try {
					JSONObject mObject = new JSONObject(json);
					// "result" holds a nested object. getString returns its JSON text, which is
					// parsed again here.
					String resultObjectString = mObject.getString("result");
					JSONObject mObject_result = new JSONObject(resultObjectString);

					// If version_id is null or empty, versionCode stays 0.0, so no installed
					// version is lower and the "latest version" toast appears. For example,
					// installed 12 against server "13" gives 12 < 13.0, so the update dialog
					// opens.
					double versionCode = 0.0;
					String intro = "";

					if (!mObject_result.isNull("version_id")) {
						if (null != mObject_result.getString("version_id") && !"".equals(mObject_result.getString("version_id"))) {
							versionCode = mObject_result.getDouble("version_id");
						}
					}

					if (!mObject_result.isNull("intro")) {
						intro = mObject_result.getString("intro");
					}

					if (getAppVersion() < versionCode) {
						// A missing "apk" field throws JSONException here, which is only printed,
						// so no dialog appears.
						showNoticeDialog(context, mObject_result.getString("apk"), intro);
					} else {
						Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/*** 显示新版本更新的对话框 ***/
	public Dialog showNoticeDialog(Context context, final String apkPath, String intro) {
		// Touching outside does not close this dialog, but the back key does. Confirm hands
		// apkPath, appended to a fixed host prefix, to UpdateManager for download.
		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_update_notice, null);
		TextView tv_nitice = (TextView) view.findViewById(R.id.message);
		tv_nitice.setText(intro);
		view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdateManager mUpdateManager = new UpdateManager(context, "http://app.example" + apkPath);
				mUpdateManager.showDownloadDialog();
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setContentView(view);

		Activity activity = ((Activity) context);
		Display display = activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams att = dialog.getWindow().getAttributes();
		att.width = display.getWidth() - DensityUtil.dip2px(context, 80);
		dialog.getWindow().setAttributes(att);

		if (!(context instanceof Activity)) {
		} else if (activity.isFinishing()) {
		} else {
			dialog.show();
		}
		return dialog;
	}

	/*** 获取版本号 ***/
	public int getAppVersion() {
		try {
			// Returns the installed versionCode, or 0 if the package lookup fails.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/*** 获取版本名 ***/
	public String getAppVersionName() {
		try {
			// Falls back to "", so the version label then reads just "V".
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
