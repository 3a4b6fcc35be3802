/*
 * Runs a phone-number sign-up screen that also serves as a password-reset screen, chosen by the
 * "type" extra the launching intent carries. Typed input is checked locally, then posted with
 * HttpUtils to a register or a forget endpoint, and the JSON reply's "status" and "msg" decide
 * what happens next. On a successful sign-up the returned profile is stored in the shared
 * UserInfo, and a result intent goes back to the caller. The code button is greyed out while a
 * request runs, and a broadcast receiver registered in init re-enables it or shows the countdown
 * text it is sent.
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.brabeno.kindergarten.service.MyService;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

import net.sourceforge.simcpux.MD5Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity and click handler for every button on the screen; the HTTP callbacks and the inner
 * receiver change these same view fields on the main thread.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    private Context context;
    private UserInfo mUserInfo;
    private EditText et_username;
    private EditText et_code;
    private EditText et_pwd;
    private EditText et_pw_two;
    private Button btn_send_code;
    private Button register;
    /**
     * Mode chosen by the launching intent: "1" means sign up and "2" means reset the password; any
     * other value leaves both the endpoint and the submit action unset.
     */
    private String type = "";
    /**
     * Push registration id, read once in onCreate right after registration is requested; the
     * success callback does not update it, so register sends whatever value was read then.
     */
    private String device_token = "";
    /**
     * Kept so onDestroy can unregister the same receiver that filter registered.
     */
    private MyReceiver myReceiver;
    /**
     * Agreement checkbox; it only blocks submission in sign-up mode, since reset mode hides its
     * layout.
     */
    private CheckBox h5Radio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        PushAgent.getInstance(this).onAppStart();
        PushAgent.getInstance(RegisterActivity.this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) { Log.e("initPush", "onSuccess"); }
            @Override
            public void onFailure(String s, String s1) { Log.e("initPush", "onFailure"); }
        });
        // The value is read immediately rather than in onSuccess, so it comes from the push
        // agent's state at this moment.
        device_token = PushAgent.getInstance(RegisterActivity.this).getRegistrationId();// 获取token
        init();
    }

    /**
     * The order matters: initData sets context before any toast uses it, and initView must bind
     * register and et_pwd before getIntentInfo changes their text, or those calls would hit null
     * fields.
     */
    public void init() {
        initData();
        initView();
        getIntentInfo();
        filter();
        TextView h5Text = findViewById(R.id.h5Text);
        // Renders the agreement links as HTML anchors; without the LinkMovementMethod on the next
        // line the links would show but not respond to taps.
        h5Text.setText(Html.fromHtml("<a href='http://www.kindergarten-site.example/UserAgreement.html'>许可协议</a> | <a href='http://www.kindergarten-site.example/Privacy_policy.html'>服务协议 | 隐私政策</a>"));
        h5Text.setMovementMethod(LinkMovementMethod.getInstance());
        h5Radio = findViewById(R.id.h5Radio);
    }
    private void h5(){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", "服务协议及隐私协议");
        intent.putExtra("url", "http://www.kindergarten-site.example/UserAgreement.html");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public void initData() {
        context = this;
        mUserInfo = UserInfo.getDefaultInstant(RegisterActivity.this);
    }

    /**
     * Precondition: the intent must carry a "type" extra, because getStringExtra returns null when
     * it is absent and the equals call below would then throw.
     */
    private void getIntentInfo() {
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        if (type.equals("1")) {
            register.setText("注册");
        } else if (type.equals("2")) {
            register.setText("重置密码");
            et_pwd.setHint("请输入新密码");
            findViewById(R.id.h5Layout).setVisibility(View.GONE);
        }
        // Alpha runs from 0 to 255; 254 is the near-opaque "enabled" look, and 75 is the dimmed
        // look used while a request is running.
        register.getBackground().setAlpha(254);
        register.setClickable(true);
    }

    private void initView() {
        findViewById(R.id.tv_back).setOnClickListener(this);
        btn_send_code = (Button) findViewById(R.id.btn_send_code);
        btn_send_code.setOnClickListener(this);
        et_username = (EditText) findViewById(R.id.et_username);
        et_code = (EditText) findViewById(R.id.et_code);
        et_pwd = (EditText) findViewById(R.id.et_pw);
        et_pw_two = (EditText) findViewById(R.id.et_pw_two);
        register = (Button) findViewById(R.id.register);
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both branches check the phone number the same way before doing anything on the network;
        // the register branch then also checks the code, both passwords and whether they match.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                // Plays the same zoom exit animation as the hardware back key in onKeyDown, so
                // both ways out look alike.
                overridePendingTransition(R.anim.zoom, R.anim.zoomout);
                break;
            case R.id.btn_send_code:
                if (TextUtils.isEmpty(et_username.getText())) {
                    Toast.makeText(context, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    String phone = et_username.getText().toString().trim();
                    if (!phone.isEmpty() && !"".equals(phone)) {
                        // matches needs the whole string to fit: a 1 followed by exactly ten
                        // digits, so "13800138000" passes, while "1380013800" (ten digits) and
                        // "23800138000" fail.
                        if (!phone.matches("[1]\\d{10}")) {
                            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Action "1" marks a request for a code; the submit calls below send action "2".
                sendCode(et_username.getText().toString().trim(), "1");
                break;
            case R.id.register:
                if (TextUtils.isEmpty(et_username.getText())) {
                    Toast.makeText(context, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    String phone = et_username.getText().toString().trim();
                    if (!phone.isEmpty() && !"".equals(phone)) {
                        if (!phone.matches("[1]\\d{10}")) {
                            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (TextUtils.isEmpty(et_code.getText())) {
                    Toast.makeText(context, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_pwd.getText())) {
                    Toast.makeText(context, "登录密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_pw_two.getText())) {
                    Toast.makeText(context, "确认密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!et_pwd.getText().toString().equals(et_pw_two.getText().toString())) {
                    Toast.makeText(context, "两次密码不相同", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only sign-up requires the agreement box to be ticked; reset mode goes straight
                // to forgetPsw.
                if (type.equals("1")) {
                    if(!h5Radio.isChecked()){
                        Toast.makeText(context, "阅读并同意协议后才可以注册", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    register(et_username.getText().toString(), et_pwd.getText().toString(), et_pw_two.getText().toString(), et_code.getText().toString(), "2", device_token);
                } else if (type.equals("2")) {
                    forgetPsw(et_username.getText().toString(), et_pwd.getText().toString(), et_pw_two.getText().toString(), et_code.getText().toString(), "2");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the number and a ticket built from it by MD5Utils.registerTicket to the register or
     * forget endpoint, chosen by type, so the same button works in both modes.
     */
    public void sendCode(String mobile, String action) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("username", mobile);
        params.addBodyParameter("action", action);
        params.addBodyParameter("ticket", MD5Utils.registerTicket(mobile));
        String url = "";
        if (type.equals("1")) {
            url = "https://api.kindergarten-site.example/app/UserApi/userRegistNew";
        } else if (type.equals("2")) {
            url = "https://api.kindergarten-site.example/app/UserApi/userForget";
        }
        // Logs the target and the number only; the ticket is not included in the logged line.
        Log.e("USER_REGISTER", url + "?username=" + mobile + "&action=" + action);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // A transport failure stops MyService and puts the button back to its "get code"
                // state, undoing what onStart did.
                stopService(new Intent(RegisterActivity.this, MyService.class));
                btn_send_code.setText("获取验证码");
                btn_send_code.getBackground().setAlpha(254);
                btn_send_code.setClickable(true);
                Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
            }

            // Runs before the request goes out: the button is locked and dimmed and MyService is
            // started, and only a failure or a non-1 status reverses this.
            @Override public void onStart() {
                btn_send_code.setClickable(false);
                btn_send_code.getBackground().setAlpha(75);
                startService(new Intent(RegisterActivity.this, MyService.class));
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                String json = arg0.result;
                Log.e("Login:::", json + "---------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // The button is reset only when "status" is present and not 1, for example
                    // status 0; a missing status leaves the button locked and the service running.
                    if (!jsonObject.isNull("status") && jsonObject.getInt("status") != 1) {
                        stopService(new Intent(RegisterActivity.this, MyService.class));
                        btn_send_code.setText("获取验证码");
                        btn_send_code.getBackground().setAlpha(254);
                        btn_send_code.setClickable(true);
                    }
                    // The server's "msg" is shown whether the request worked or not; if "msg" is
                    // missing, getString throws and the catch below just prints the trace.
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @return 当前应用的版本号
     */
    public String getAppVersionName() {
        // Returns an empty string if the package lookup throws, so register then sends "V" alone
        // instead of, say, "V1.2.0".
        String versionName = "";
        try {
            PackageInfo pi =getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Submits the sign-up form along with the device id, app version and platform; on success it
     * saves the returned profile and hands a result back to the caller.
     */
    public void register(final String phone, String psw, String psw2, String code,
                         String action, String device_token) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("username", phone);
        params.addBodyParameter("password", psw);
        params.addBodyParameter("password2", psw2);
        params.addBodyParameter("code", code);
        params.addBodyParameter("action", action);
        params.addBodyParameter("deviceid", device_token);// 友盟推送的
        params.addBodyParameter("version_name", "V" + getAppVersionName());//版本号
        params.addBodyParameter("type", "android");
        params.addBodyParameter("ticket", MD5Utils.registerTicket(phone));
        Log.e("USER_REGISTER", "https://api.kindergarten-site.example/app/UserApi/userRegistNew" + "?username=" + phone
                + "&code=" + code
                + "&action=" + action + "&deviceid=" + device_token);
        http.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten-site.example/app/UserApi/userRegistNew", params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
                register.getBackground().setAlpha(254);
                register.setClickable(true);
            }

            @Override
            public void onStart() {
                // Locks the submit button for as long as the request runs; onFailure and a non-1
                // status unlock it again.
                register.getBackground().setAlpha(75);
                register.setClickable(false);
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                String json = arg0.result;
                Log.e("Login:::", json + "---------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // "result" arrives as a string holding JSON, so it is parsed a second time;
                    // the profile is saved only when that inner object has a "token".
                    if (!jsonObject.isNull("status") && jsonObject.getInt("status") == 1) {
                        JSONObject result = new JSONObject(jsonObject.getString("result"));
                        if (!result.isNull("token")) {
                            // Every getString here throws JSONException if the key is missing,
                            // which drops into the catch below; any setters called before that
                            // point have already written their values.
                            mUserInfo.setUserName(phone);
                            mUserInfo.setPassWord(psw);
                            mUserInfo.setToken(result.getString("token"));
                            mUserInfo.setNickName(result.getString("username"));
                            mUserInfo.setHeadUrl(result.getString("path"));
                            mUserInfo.setCurrentSchoolId(result.getString("school_id"));
                            mUserInfo.setCurrentSchoolName(result.getString("school_name"));
                            mUserInfo.setCurrentSchoolState(result.getString("school_state"));
                            mUserInfo.setID(result.getString("id"));
                            mUserInfo.setServicePhone(result.getString("servicephone"));
                            mUserInfo.setIsFirstType("android");

                            String identity = result.getString("identity");//身份标识
                            Intent intent = new Intent();
                            // Both checks write the same "flag" key, so a non-empty school_id
                            // overrides "no": identity "0" with school_id "5" yields
                            // "choose_school".
                            if ("0".equals(identity)) {
                                intent.putExtra("flag", "no");
                            }
                            if (result.getString("school_id") != null && !"".equals(result.getString("school_id"))) {// 说明已经选择了学校
                                intent.putExtra("flag", "choose_school");
                            }

                            // Result code 200 is what the caller sees after a successful sign-up;
                            // the intent may carry no flag at all when identity is not "0" and no
                            // school is set.
                            setResult(200, intent);
                            finish();
                            overridePendingTransition(R.anim.zoom, R.anim.zoomout);
                        }
                        Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        register.getBackground().setAlpha(254);
                        register.setClickable(true);
                        Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the new password twice with the code; a status of 1 closes the screen, and any other
     * status unlocks the button so the user can try again.
     */
    public void forgetPsw(final String phone, String psw, String psw2, String code,
                          String action) {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("username", phone);
        params.addBodyParameter("password", psw);
        params.addBodyParameter("password2", psw2);
        params.addBodyParameter("code", code);
        params.addBodyParameter("action", action);
        Log.e("FORGET_PSW", "https://api.kindergarten-site.example/app/UserApi/userForget" + "?username=" + phone
                + "&code=" + code
                + "&action=" + action);
        http.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten-site.example/app/UserApi/userForget", params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT).show();
                register.getBackground().setAlpha(254);
                register.setClickable(true);
            }

            @Override
            public void onStart() {
                register.getBackground().setAlpha(75);
                register.setClickable(false);
                super.onStart();
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                String json = arg0.result;
                Log.e("forget_psw:::", json + "---------");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Nothing is written to UserInfo here; a successful reset only closes the
                    // screen, leaving login to the caller.
                    if (!jsonObject.isNull("status") && jsonObject.getInt("status") == 1) {
                        finish();
                        overridePendingTransition(R.anim.zoom, R.anim.zoomout);
                    } else {
                        register.getBackground().setAlpha(254);
                        register.setClickable(true);
                    }
                    // The message is shown after finish has been called; the toast still appears
                    // because it is shown through the application context's window, not this
                    // activity's.
                    Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override 
    public void onResume() {
        super.onResume();//友盟统计
        // Pairs with the onPause call below so the analytics session covers only the time this
        // screen is in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();//友盟统计
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onDestroy() {
        // The receiver is registered in init through filter; unregistering it here keeps it from
        // outliving the activity and touching views that have been destroyed.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
        super.onDestroy();
    }

    /**
     * Listens for the app-level "tick_time" action; registration is dynamic, so broadcasts arrive
     * only while the activity is alive.
     */
    public void filter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tick_time");
        myReceiver = new MyReceiver();
        registerReceiver(myReceiver, filter);
    }

    /**
     * A "flag" of "on" shows "重新获取 " plus the "time" extra and keeps the button locked; any other
     * value, including a missing flag, restores the clickable "get code" state.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String flag = intent.getStringExtra("flag");
            if ("on".equals(flag)) {
                btn_send_code.getBackground().setAlpha(75);
                btn_send_code.setText("重新获取 " + intent.getStringExtra("time"));
                btn_send_code.setClickable(false);
            } else {
                btn_send_code.setText("获取验证码");
                btn_send_code.getBackground().setAlpha(254);
                btn_send_code.setClickable(true);
            }
        }
    }
    /**
     * Handles back itself so it can play the zoom animation; returning true stops the default back
     * handling from running as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 回退键关闭界面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.zoom, R.anim.zoomout);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
