/*
 * Lets the user pay for video access at a school by one of three methods and closes itself once
 * payment finishes. The presence of the "school_name" extra picks the mode. With that extra, the
 * price and pay_id come from the intent. Without it, the price is fetched from onlyBuy with action
 * "1", and submitting first calls onlyBuy with action "2" to obtain a pay_id. The value of payType
 * then routes to PayUtil, WeiXinPay, or the card dialogs: editCardPay leads to cardPay, which may
 * lead to isCardPay and then cardPay again with type "1". A receiver registered in init for
 * "close_weixin_dialog" finishes the activity with result 200, and a successful card payment sends
 * exactly that broadcast.
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.brabeno.kindergarten.activity.wxapi.WXPayEntryActivity;
import com.brabeno.kindergarten.alipay.pay.PayUtil;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;
import com.brabeno.kindergarten.util.WeiXinPay;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenCameraActivity extends BaseActivity {
    private Context context;
    private UserInfo mUserInfo;

    private TextView tv_spinner, tv_total;

    private RelativeLayout rlyt_pay_1, rlyt_pay_2, rlyt_pay_3;
    private ImageView pay_1, pay_2;

    /**
     * Shown on both price labels and passed to every payment call. It stays empty until it is read
     * from the intent or the getPrice response arrives.
     */
    private String open_price = "";

    /**
     * Changed only by taps on the three payment rows and read when paying; 0 is the default.
     */
    private int payType = 0;  //0 支付宝   1 微信   2 充值卡

    /**
     * Registered in filter() during init and unregistered in onDestroy.
     */
    private MyReceiver myReceiver;

    /**
     * Null when the intent has no "school_name" extra; a null or empty value selects the
     * fetch-from-server mode everywhere below.
     */
    private String school_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {

        initData();
        initView();
        filter();

    }

    public void initData() {
        context = this;
        mUserInfo = UserInfo.getDefaultInstant(this);
        school_name = getIntent().getStringExtra("school_name");
    }

    private void initView() {
        setTitle("视频缴费");
        setView(R.layout.activity_video_open);
        TextView tv_school_name = (TextView) findViewById(R.id.tv_school_name);
        tv_spinner = (TextView) findViewById(R.id.tv_spinner);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_spinner.setOnClickListener(this);

        rlyt_pay_1 = (RelativeLayout) findViewById(R.id.rlyt_pay_1);
        rlyt_pay_2 = (RelativeLayout) findViewById(R.id.rlyt_pay_2);
        rlyt_pay_1.setOnClickListener(this);
        rlyt_pay_2.setOnClickListener(this);

        rlyt_pay_3 = (RelativeLayout) findViewById(R.id.rlyt_pay_3);
        rlyt_pay_3.setOnClickListener(this);

        pay_1 = (ImageView) findViewById(R.id.pay_1);
        pay_2 = (ImageView) findViewById(R.id.pay_2);

        findViewById(R.id.btn_submit).setOnClickListener(this);

        // In intent mode, the price and later the pay_id are taken from extras, so no price
        // request is sent.
        if (school_name != null && !"".equals(school_name)) {
            tv_school_name.setText(school_name + "视频缴费");
            open_price = getIntent().getStringExtra("price");
            tv_spinner.setText("￥" + open_price);
            tv_total.setText("￥" + open_price);
        } else {
            tv_school_name.setText(mUserInfo.getCurrentSchoolName() + "视频缴费");
            // The price request is asynchronous; until it returns, open_price is "".
            getPrice(mUserInfo.getToken(), "1", mUserInfo.getCurrentSchoolId());
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_submit:
                // In intent mode the payment starts at once with the pay_id extra: payType 0 goes
                // to PayUtil and every other value to WeiXinPay. In server mode, pay() must first
                // get a pay_id.
                if (school_name != null && !"".equals(school_name)) {
                    if (payType == 0) {
                        // This static flag is set to true before each PayUtil or WeiXinPay
                        // payment; a successful card payment resets it to false.
                        WXPayEntryActivity.IS_ONLINE_TYPE = true;
                        new PayUtil(context).pay("开通拍照和录像", "开通拍照和录像", open_price, getIntent().getStringExtra("pay_id"));  //支付宝支付
                    } else {
                        WXPayEntryActivity.IS_ONLINE_TYPE = true;
                        new WeiXinPay(context).pay("开通拍照和录像", open_price, getIntent().getStringExtra("pay_id"));    //微信支付
                    }
                } else {
                    pay(mUserInfo.getToken(), "2", mUserInfo.getCurrentSchoolId());
                }
                break;
            case R.id.rlyt_pay_1:
                pay_1.setImageResource(R.drawable.img_checked);
                pay_2.setImageResource(R.drawable.img_unchecked);
                payType = 0;
                break;
            case R.id.rlyt_pay_2:
                pay_2.setImageResource(R.drawable.img_checked);
                pay_1.setImageResource(R.drawable.img_unchecked);
                payType = 1;
                break;
            // The card row starts the card flow immediately instead of waiting for submit. It sets
            // payType to 2 first so that pay()'s callback picks the card branch.
            case R.id.rlyt_pay_3:
                payType = 2;
                if (school_name != null && !"".equals(school_name)) {
                    editCardPay(getIntent().getStringExtra("pay_id"));
                } else {
                    pay(mUserInfo.getToken(), "2", mUserInfo.getCurrentSchoolId());
                }
                break;
        }
    }

    /**
     * Posts to onlyBuy with action "1" to fetch the price. The loading dialog is shown in onStart
     * and dismissed on both success and failure.
     */
    public void getPrice(String token, String action, String school_id) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("action", action);
        params.addBodyParameter("school_id", school_id);
        final Dialog loading = OutView.loading(context);
        Log.e("ONLY_BUY_VIDEO", "https://api.kindergarten-video.example/app/UserApi/onlyBuy?action=" + action
                + "&school_id=" + school_id
        );
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten-video.example/app/UserApi/onlyBuy", params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                loading.dismiss();
                String result = responseInfo.result;
                Log.e("getPrice:::", result + "---------");
                JSONObject jo;
                try {
                    jo = new JSONObject(result);
                    if (!jo.isNull("status")) {
                        int status = jo.getInt("status");
                        if (status == 1) {
                            // "result" is read as a string and parsed again as an object; its
                            // "price" field is kept as a string for display and payment.
                            JSONObject ob = new JSONObject(jo.getString("result"));
                            open_price = ob.getString("price");
                            tv_spinner.setText("￥" + open_price);
                            tv_total.setText("￥" + open_price);
                        } else {
                            Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT)
                        .show();
                loading.dismiss();
            }

            @Override
            public void onStart() {
                if (loading != null) {
                    loading.show();
                }
                super.onStart();
            }
        });
    }

    /**
     * Posts to onlyBuy with action "2" to obtain a pay_id, then dispatches on payType as it is
     * when the response arrives, not when the user tapped. For example, tapping the card row sets
     * payType to 2, so the reply opens editCardPay with the new pay_id.
     */
    public void pay(String token, String action, String school_id) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("action", action);
        params.addBodyParameter("school_id", school_id);
        final Dialog loading = OutView.loading(context);
        Log.e("ONLY_BUY_VIDEO", "https://api.kindergarten-video.example/app/UserApi/onlyBuy?action=" + action
                + "&school_id=" + school_id
        );
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten-video.example/app/UserApi/onlyBuy", params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                loading.dismiss();
                String result = responseInfo.result;
                Log.e("ONLY_BUY_VIDEO:::", result + "---------");
                JSONObject jo;
                try {
                    jo = new JSONObject(result);
                    if (!jo.isNull("status")) {
                        int status = jo.getInt("status");
                        if (status == 1) {
                            JSONObject ob = new JSONObject(jo.getString("result"));
                            // The payment amount is the open_price already shown, not a value from
                            // this response.
                            Log.e("pay_id::::", ob.getString("pay_id") + "----" + open_price);
                            if (payType == 0) {
                                WXPayEntryActivity.IS_ONLINE_TYPE = true;
                                new PayUtil(context).pay("开通拍照和录像", "开通拍照和录像", open_price, ob.getString("pay_id"));  //支付宝支付
                            } else if (payType == 1) {
                                WXPayEntryActivity.IS_ONLINE_TYPE = true;
                                new WeiXinPay(context).pay("开通拍照和录像", open_price, ob.getString("pay_id"));    //微信支付
                            } else if (payType == 2) {
                                editCardPay(ob.getString("pay_id"));
                            }
                        } else {
                            Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT)
                        .show();
                loading.dismiss();
            }

            @Override
            public void onStart() {
                if (loading != null) {
                    loading.show();
                }
                super.onStart();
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
    protected void onDestroy() {
        // filter() runs in init, so the receiver is normally set; the null check covers an
        // onDestroy before registration.
        if (null != myReceiver) {
            unregisterReceiver(myReceiver);
        }
        super.onDestroy();
    }

    public void filter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("close_weixin_dialog");
        myReceiver = new MyReceiver();
        registerReceiver(myReceiver, filter);
    }

    /**
     * Reacts to every "close_weixin_dialog" broadcast, whatever its "flag" extra. It is an inner
     * class so it can call this activity's setResult and finish.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intent1 = new Intent();
            // Result code 200 with an empty intent lets the calling activity tell that payment
            // completed.
            OpenCameraActivity.this.setResult(200, intent1);
            finish();
            overridePendingTransition(R.anim.zoom, R.anim.zoomout);
        }
    }

    /**
     * Builds a dialog asking for a card number and password; both must be non-empty before cardPay
     * is called with an empty type. The dialog closes as soon as the request is sent, before its
     * result is known.
     */
    public Dialog editCardPay(final String pay_id) {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_cardpay, null);

        final EditText edittext_1 = (EditText) view.findViewById(R.id.edittext_1);
        final EditText edittext_2 = (EditText) view.findViewById(R.id.edittext_2);

        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(edittext_1.getText())) {
                    Toast.makeText(context, "请输入充值卡卡号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(edittext_2.getText())) {
                    Toast.makeText(context, "请输入充值卡密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                cardPay(mUserInfo.getToken(), pay_id, edittext_1.getText().toString(), edittext_2.getText().toString(), "");
                dialog.dismiss();

            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view);

        Display m = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // The dialog is as wide as the screen minus 80dp. For example, on a 1080px-wide screen
        // where 80dp converts to 240px, it is 840px wide.
        p.width = m.getWidth() - DensityUtil.dip2px(context, 80);
        dialog.getWindow()
                .setAttributes(p);

        // The dialog is shown only while the activity is not finishing, which avoids showing a
        // window for an activity that is closing.
        if (context instanceof Activity && !((Activity) context).isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }

        return dialog;
    }


    /**
     * Submits a card payment for pay_id. The first attempt sends an empty type, and the confirmed
     * retry from isCardPay sends "1". Status 1 means paid, status 2 means the server wants
     * confirmation with the text in "msg", and any other status shows "msg".
     */
    public void cardPay(String token, final String pay_id, final String card_no, final String code, String type) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", token);
        params.addBodyParameter("pay_id", pay_id);
        params.addBodyParameter("card_no", card_no);
        params.addBodyParameter("code", code);
        params.addBodyParameter("type", type);

        final Dialog loading = OutView.loading(context);
        Log.e("CARD_PAY", "https://api.kindergarten-video.example/app/UserApi/card_pay?pay_id=" + pay_id
                + "&card_no=" + card_no + "&type=" + type
        );
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.kindergarten-video.example/app/UserApi/card_pay", params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                loading.dismiss();
                String result = responseInfo.result;
                Log.e("CARD_PAY:::", result + "---------");
                JSONObject jo;
                try {
                    jo = new JSONObject(result);
                    if (!jo.isNull("status")) {
                        int status = jo.getInt("status");
                        if (status == 1) {
                            Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                            // Marks the current school as paid in the stored user info before the
                            // activity closes.
                            UserInfo.getDefaultInstant(context).setCurrentSchoolState("pay");
                            WXPayEntryActivity.IS_ONLINE_TYPE = false;
                            Intent intent = new Intent();
                            intent.setAction("close_weixin_dialog");
                            intent.putExtra("flag", "refresh");
                            // This broadcast reaches this activity's own MyReceiver, which sets
                            // result 200 and finishes.
                            context.sendBroadcast(intent);


                        } else if (status == 2) {
                            // The same pay_id, card number and password are kept, so the user does
                            // not retype them when confirming.
                            isCardPay(jo.getString("msg"), pay_id, card_no, code);
                        } else {
                            Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(context, "服务器连接失败", Toast.LENGTH_SHORT)
                        .show();
                loading.dismiss();
            }

            @Override
            public void onStart() {
                if (loading != null) {
                    loading.show();
                }
                super.onStart();
            }
        });
    }


    /**
     * Shows the server's message with cancel and confirm buttons. Cancel only closes the dialog,
     * while confirm closes it and resends the same card with type "1". Its sizing and show guard
     * match editCardPay.
     */
    public Dialog isCardPay(final String txt, final String pay_id, final String card_no, final String code) {
        final Dialog dialog = new Dialog(context, R.style.MyDialog);
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_tip, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(txt);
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
                // If this retry again returns status 2, another confirmation dialog opens.
                cardPay(mUserInfo.getToken(), pay_id, card_no, code, "1");

            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view);

        Display m = ((Activity) context).getWindowManager()
                .getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        p.width = m.getWidth() - DensityUtil.dip2px(context, 80);
        dialog.getWindow()
                .setAttributes(p);

        if (context instanceof Activity && !((Activity) context).isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }

        return dialog;
    }
}
