/*
 * Signs a user in with a phone number and password against a remote login endpoint, then routes to
 * the main screen or to a school-picking screen. onCreate starts the push agent and captures its
 * registration id, and every later login request sends that id as deviceid. Tapping login checks
 * both fields and posts them with the app version. The JSON reply either stores the profile in
 * UserInfo and moves on, opens an SMS-code dialog whose retry posts the login again with the code,
 * or shows the server message. The visitor entry comes back through onActivityResult and is routed
 * by the same rule.
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.brabeno.kindergarten.R;
import com.brabeno.kindergarten.sharedPreferences.SettingInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.DensityUtil;

import net.sourceforge.simcpux.MD5Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	
	private Context context;
	private EditText et_username;
	private EditText et_pwd;
	private Button login;
	private TextView tv_forget_psw;
	private TextView tv_tourists;
	private UserInfo mUserInfo;
	private SettingInfo mSettingInfo;
	/**
	 * Starts empty and is set once in onCreate; an empty value is still sent as deviceid.
	 */
	private String device_token = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
		PushAgent.getInstance(this).onAppStart();
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
            	//注册推送服务成功
            	Log.e("initPush", "onSuccess");
            }
            
            @Override
            public void onFailure(String s, String s1) {
            	//注册推送服务时发生错误
				Log.e("initPush", "onFailure");
            }
        });
        
        // This is read right after register is requested, so it holds whatever id the agent has at
        // this moment; the onSuccess callback does not update it.
        device_token = PushAgent.getInstance(this).getRegistrationId();
        init();
	}
	
	/**
	 * initData must run before initView, because initView reads the saved user name from
	 * mUserInfo.
	 */
	public void init() {
		initData();
		initView();
		
		TextView tvTip = (TextView) findViewById(R.id.tv_tips);    // 找到TextView控件
	    tvTip.setText(Html.fromHtml("<a href='http://www.kindergarten-app.example/Privacy_policy.html'>隐私政策</a>"
	                                +" | "+"<a href='http://www.kindergarten-app.example/Privacy_policy.html'>服务协议</a>"));
	    tvTip.setMovementMethod(LinkMovementMethod.getInstance());    //设置超链接可以打开网页
	}

	public void initData() {
		context = LoginActivity.this;
		mUserInfo = UserInfo.getDefaultInstant(this);
        mSettingInfo = SettingInfo.getDefaultInstant(context);
	}

	private void initView() {
		tv_forget_psw = (TextView) findViewById(R.id.tv_forget_psw);
		tv_forget_psw.setOnClickListener(this);
		
		tv_tourists = (TextView) findViewById(R.id.tv_tourists);
		tv_tourists.setOnClickListener(this);
		
		et_username = (EditText) findViewById(R.id.et_username);
		// Prefills the phone field from the last successful login; a null or empty saved name
		// leaves the field as laid out.
		if(mUserInfo.getUserName() != null && !"".equals(mUserInfo.getUserName())) {
			et_username.setText(mUserInfo.getUserName());
		} 
		et_pwd = (EditText) findViewById(R.id.et_pw);
		
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Password recovery reuses RegisterActivity with type 2 and expects no result back, unlike
		// the visitor entry below.
		case R.id.tv_forget_psw://忘记密码
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            intent.putExtra("type","2");
            startActivity(intent);
            overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;
		case R.id.login://登录
			// TextUtils.isEmpty treats null and zero-length text alike; whitespace-only input
			// passes and is sent as typed.
			if (TextUtils.isEmpty(et_username.getText())) {
                Toast.makeText(context, "登录手机号不能为空", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(et_pwd.getText())) {
                Toast.makeText(context, "登录密码不能为空", Toast.LENGTH_SHORT).show();
            }else {
            	// The empty code makes login omit the code parameter; only the verification dialog
            	// supplies a real one.
            	login(et_username.getText().toString(), et_pwd.getText().toString(), device_token,"");
            }
			break;
		case R.id.tv_tourists://游客入口
			Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
            registerIntent.putExtra("type","1");
            // Request code 100 is matched in onActivityResult, where a result code of 200 ends
            // this screen.
            startActivityForResult(registerIntent, 100);
            overridePendingTransition(R.anim.zoomin, R.anim.zoom);
			break;

		default:
			break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or result code, for example the user backing out of RegisterActivity,
		// leaves this screen open.
		if(requestCode == 100 && resultCode == 200) {
			if("no".equals(data.getStringExtra("flag"))) {
				mUserInfo.setIdentity_State(0);
			}
			Intent intent = new Intent();
			// Flag choose_school goes straight to MainActivity; any other flag, including no or a
			// missing extra, goes to AddSchoolActivity with flag choose_school.
			if("choose_school".equals(data.getStringExtra("flag"))) {
				intent.setClass(LoginActivity.this, MainActivity.class);
			} else {
				intent.setClass(LoginActivity.this, AddSchoolActivity.class);
				intent.putExtra("flag", "choose_school");
			}
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.zoom, R.anim.zoomout);
		}
	}
	
	/**
	 * Returns the installed version name, or an empty string if the lookup throws; login prefixes
	 * it with V, so 1.2 is sent as V1.2 and a failed lookup as V.
	 */
	public String getAppVersionName() {//软件版本名
		String versionName = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Posts the form asynchronously and handles the reply on the callback. The code field is added
	 * only when it is non-empty, so the first attempt sends none and the dialog's retry sends the
	 * typed code.
	 */
	public void login(final String username, final String password, final String deviceid, String code) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        params.addBodyParameter("deviceid", deviceid);
        params.addBodyParameter("version_name", "V"+ getAppVersionName());
        params.addBodyParameter("type", "android");
        
        if(!"".equals(code)) {
        	params.addBodyParameter("code", code);
        }

        Log.e("Login_Url", "https://api.kindergarten-app.example/app/UserApi/userLogin?username="+username+"&deviceid="+deviceid);
        
		http.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten-app.example/app/UserApi/userLogin", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// Disabling the button while the request is in flight stops repeated taps from
				// sending parallel logins.
				login.setClickable(false);
				super.onStart();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String response = responseInfo.result;
				Log.e("Login:::", response + "---------");
				JSONObject json;
				try {
					json = new JSONObject(response);
					if(!json.isNull("status")) {
						// Status 1 is success and status 2 asks for an SMS code; any other status,
						// or a missing status, only shows msg.
						if(json.getInt("status") == 1) {
							JSONObject result = new JSONObject(json.getString("result"));
							// Without a token nothing is stored and no navigation happens, though
							// the msg toast below still shows.
							if(!result.isNull("token")) {
								// The reply must carry every key read here, because each getString
								// throws JSONException on a missing key and ends this branch part
								// way.
								mUserInfo.setUserName(username);
								mUserInfo.setPassWord(password);
								mUserInfo.setToken(result.getString("token"));
								mUserInfo.setNickName(result.getString("username"));
								mUserInfo.setHeadUrl(result.getString("path"));
								mUserInfo.setCurrentSchoolId(result.getString("school_id"));
								mUserInfo.setCurrentSchoolName(result.getString("school_name"));
								mUserInfo.setCurrentSchoolState(result.getString("school_state"));
								mUserInfo.setID(result.getString("id"));
								mUserInfo.setServicePhone(result.getString("servicephone"));
								mUserInfo.setIsFirstType("android");
								
								
								// Notification settings default to 1 only when they are unset, so
								// a choice made earlier survives a new login.
								if(mSettingInfo.getNetworkStatus() == null || mSettingInfo.getNetworkStatus().equals("")) {
									mSettingInfo.setNetworkStatus("1");
								}
								if(mSettingInfo.getMessageStatus() == null || mSettingInfo.getMessageStatus().equals("")) {
									mSettingInfo.setMessageStatus("1");
								}
								
								int identity = result.getInt("identity");
								mUserInfo.setIdentity_State(identity);
								
								Intent intent = new Intent();
								// A non-empty school_id means the account already has a school and
								// goes to MainActivity; an empty one goes to AddSchoolActivity,
								// the same rule onActivityResult applies.
								if(result.getString("school_id") != null && !"".equals(result.getString("school_id"))) {
									intent.setClass(LoginActivity.this, MainActivity.class);
								} else {
									intent.setClass(LoginActivity.this, AddSchoolActivity.class);
									intent.putExtra("flag", "choose_school");
								}
								startActivity(intent);
								finish();
								overridePendingTransition(R.anim.zoom, R.anim.zoomout);
							}
							Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
						} else if(json.getInt("status") == 2) {
							// Opens the code dialog titled with the server message, for the phone
							// number just submitted.
							dialogVerifyCode(context, json.getString("msg"), username);
						} else {
							Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					// Re-enables the button once a reply has been parsed, whatever its status.
					login.setClickable(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
				login.setClickable(true);
			}
		});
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
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// Returning true consumes Back, so the default handling does not also run after
            	// this animated finish.
            	finish();
            	overridePendingTransition(R.anim.zoom, R.anim.zoomout);
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Builds a two-step dialog, first a confirm row and then a row to request and enter an SMS
     * code, and returns it already showing unless the activity is finishing.
     */
    public Dialog dialogVerifyCode(final Context context, String title, final String phone) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_reset, null);
        TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        
        final LinearLayout llyt_btn = (LinearLayout) view.findViewById(R.id.llyt_btn);
        final LinearLayout llyt_send = (LinearLayout) view.findViewById(R.id.llyt_send);
        
        final TextView tv_send = (TextView) view.findViewById(R.id.tv_send);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        titleView.setText(title);
        
        // Confirming swaps the confirm row for the code-entry row; nothing is sent until tv_send
        // is tapped.
        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	llyt_btn.setVisibility(View.GONE);
            	llyt_send.setVisibility(View.VISIBLE);
            }
        });
        
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode(tv_send, phone);
            }
        });
        
        view.findViewById(R.id.tv_send_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(edit.getText())) {
                    Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                }else {
                	// Reads the phone and password again from the screen's fields and calls login
                	// with the typed code; the dialog is not dismissed here, and a successful
                	// login finishes the activity.
                	login(et_username.getText().toString(), et_pwd.getText().toString(), device_token, edit.getText().toString());
                }
            }
        });
        
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view);
        
        // The context is cast to Activity to read the display size, so callers must pass an
        // Activity.
        Activity activity = (Activity) context;
        Display d = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // The width is the display width minus dip2px(context, 80); if that call returns 240 on a
        // 1080-pixel display, the dialog is 840 pixels wide.
        p.width = d.getWidth() - DensityUtil.dip2px(context, 80);
        dialog.getWindow().setAttributes(p);
        
        if (context instanceof Activity && !activity.isFinishing()) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
        return dialog;
    }

	/**
	 * Asks the server to send a verification code to username, with action 1 and a ticket from
	 * MD5Utils.registerTicket on the same name; btn mirrors the request state.
	 */
	public void sendCode(final TextView btn, final String username) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
        params.addBodyParameter("username", username);
        params.addBodyParameter("action", "1");
        params.addBodyParameter("ticket", MD5Utils.registerTicket(username));

        Log.e("USER_REGISTER", "https://api.kindergarten-app.example/app/UserApi/userForget?username="+username+"&action=1");
        
		http.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten-app.example/app/UserApi/userForget", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				btn.setClickable(false);
				// Alpha 75 of 255 dims the disabled button; 254 later restores it to nearly
				// opaque.
				btn.getBackground().setAlpha(75);
				super.onStart();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String response = responseInfo.result;
				Log.e("Login:::", response + "---------");
				JSONObject json;
				try {
					json = new JSONObject(response);
					if(!json.isNull("status")) {
						// Only a status other than 1 restores and re-enables the button; after a
						// status 1 reply it stays dimmed and unclickable while the dialog lives.
						if(json.getInt("status") != 1) {
							btn.setText("获取验证码");
							btn.getBackground().setAlpha(254);
							btn.setClickable(true);
						}
					}
					
                    // The server message is shown for every parsed reply, success or not.
                    Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				btn.setText("获取验证码");
				btn.getBackground().setAlpha(254);
				btn.setClickable(true);
				Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
