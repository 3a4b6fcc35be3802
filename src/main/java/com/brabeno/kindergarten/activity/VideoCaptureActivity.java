/*
 * Screen for paying a school's video fee. It starts in one of two modes. If the launching intent
 * carries a non-empty "school_name", the prices, dates and pay_id come from its extras. Otherwise
 * getPrice loads them from the server. The open flag picks either price or open_price, and payType
 * records which of the three payment rows was chosen. Submitting either pays at once against the
 * intent's pay_id, or first calls pay so the server can return a pay_id. The third row leads
 * through editCardPay to cardPay, and a status of 2 is confirmed through isCardPay and sent again.
 * A successful card payment broadcasts "close_weixin_dialog", which MyReceiver answers by
 * finishing the activity.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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
import com.brabeno.kindergarten.spiner.AbstractSpinerAdapter;
import com.brabeno.kindergarten.spiner.CustemObject;
import com.brabeno.kindergarten.spiner.CustemSpinerAdapter;
import com.brabeno.kindergarten.spiner.SpinerPopWindow;
import com.brabeno.kindergarten.util.DateUtil;
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;
import com.brabeno.kindergarten.util.WeiXinPay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 视频缴费
 */
public class VideoCaptureActivity extends BaseActivity implements View.OnClickListener, AbstractSpinerAdapter.IOnItemSelectListener {


    private TextView tv_school_name, tv_date, tv_total;
    private Button btn_submit;
    private RelativeLayout rlyt_pay_1, rlyt_pay_2, rlyt_pay_3, rlyt_type;
    private ImageView pay_1, pay_2, img_type;
    private LinearLayout llyt_pay;
    private RadioButton rb1;
    private TextView tv_spinner;
    /**
     * Set in initData and used by every toast, dialog and network callback, so it must be set
     * before initView or any request runs.
     */
    private Context context;
    private UserInfo mUserInfo;
    /**
     * open is 1 when open_price is the amount charged and 0 for the plain price. payType is 0, 1
     * or 2 for the first, second or third payment row, and pay's success callback reads it to
     * choose how to pay.
     */
    private int open = 1, payType = 0;
    /**
     * Prices stay as the strings received. They are shown with a leading "￥" and passed on
     * unchanged as the payment amount. A non-empty school_name marks intent mode in both initView
     * and onClick.
     */
    private String price = "", open_price = "",school_name="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    /**
     * initData must run before initView, because initView reads school_name, context and
     * mUserInfo. filter registers the receiver that onDestroy later unregisters.
     */
    public void init() {
        initData();
        initView();
        //基础数据
        setupViews();


        filter();
    }

    public void initData() {
        context = this;
        mUserInfo = UserInfo.getDefaultInstant(this);
        school_name=getIntent().getStringExtra("school_name");
    }

    /**
     * Binds the views and wires every clickable row to onClick. It then fills the price, total and
     * date fields either from the intent or through getPrice.
     */
    private void initView() {
        setTitle("在线缴费");
        setView(R.layout.activity_video_capture);

        tv_school_name = (TextView) findViewById(R.id.tv_school_name);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        rlyt_type = (RelativeLayout) findViewById(R.id.rlyt_type);
        rlyt_type.setOnClickListener(this);
        img_type = (ImageView) findViewById(R.id.img_type);

        llyt_pay = (LinearLayout) findViewById(R.id.llyt_pay);
        rlyt_pay_1 = (RelativeLayout) findViewById(R.id.rlyt_pay_1);
        rlyt_pay_2 = (RelativeLayout) findViewById(R.id.rlyt_pay_2);
        rlyt_pay_1.setOnClickListener(this);
        rlyt_pay_2.setOnClickListener(this);
        rlyt_pay_3 = (RelativeLayout) findViewById(R.id.rlyt_pay_3);
        rlyt_pay_3.setOnClickListener(this);
        pay_1 = (ImageView) findViewById(R.id.pay_1);
        pay_2 = (ImageView) findViewById(R.id.pay_2);


        tv_spinner = (TextView) findViewById(R.id.tv_spinner);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_total = (TextView) findViewById(R.id.tv_total);

        tv_spinner.setOnClickListener(this);

        // Intent mode makes no request: the prices, dates and is_open all come from extras. The
        // else branch fills the same views once getPrice's callback runs.
        if (school_name != null && !"".equals(school_name)) {

            tv_school_name.setText(school_name+"视频缴费");

            open_price = getIntent().getStringExtra("open_price");
            price = getIntent().getStringExtra("price");
            tv_spinner.setText("￥" + price);
            tv_total.setText("￥" + open_price);
            // Equal prices leave nothing to choose, so open starts at 0. For example, price "100"
            // with open_price "150" starts at open 1, and the total shows ￥150.
            if (price.equals(open_price)) {
                open = 0;
                img_type.setBackgroundResource(R.drawable.img_unchecked);
            } else {
                open = 1;
                img_type.setBackgroundResource(R.drawable.img_checked);
            }

            String start_time = getIntent().getStringExtra("start_time");
            String end_time = getIntent().getStringExtra("end_time");
            tv_date.setText(DateUtil.longToStringNoTime(start_time) + " 至 " + DateUtil.longToStringNoTime(end_time));
            // setOnClickListener earlier made the row clickable, so it is turned off here. In
            // intent mode, taps on rlyt_type therefore never toggle open.
            rlyt_type.setClickable(false);

            // Any is_open other than "1" hides the choice and forces open to 0, so the plain price
            // is charged.
            if("1".equals(getIntent().getStringExtra("is_open"))){
                rlyt_type.setVisibility(View.VISIBLE);
            }else{
                rlyt_type.setVisibility(View.GONE);
                open=0;
            }
        } else {
            tv_school_name.setText(mUserInfo.getCurrentSchoolName() + "视频缴费");
            // Asks the buyMonitor endpoint with action "1" for the price data. pay uses the same
            // endpoint with action "2".
            getPrice(mUserInfo.getToken(), "1", mUserInfo.getCurrentSchoolId());
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            // The first two rows act as an exclusive pair. They only swap the check images and set
            // payType; payment starts at btn_submit.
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
            // The third row pays at once instead of waiting for submit. payType is set before
            // calling pay because pay's success callback reads it to open the card dialog with the
            // server's pay_id.
            case R.id.rlyt_pay_3:
                payType = 2;
                if (school_name != null && !"".equals(school_name)) {
                    editCardPay(getIntent().getStringExtra("pay_id"));
                } else {
                    pay(mUserInfo.getToken(), "2", mUserInfo.getCurrentSchoolId(), open);
                }
                break;

            case R.id.btn_submit:
                if (school_name != null && !"".equals(school_name)) {
                    // The amount follows open. For example, open 1 with open_price "150" and price
                    // "100" charges "150".
                    String money = open == 1 ? open_price : price;
                    Log.e("price::::", open_price + "------" + price);
                    // payType 0 goes to PayUtil, and the else branch goes to WeiXinPay. Both set
                    // the static WXPayEntryActivity.IS_ONLINE_TYPE to true first, and cardPay
                    // resets it to false on success.
                    if (payType == 0) {
                        WXPayEntryActivity.IS_ONLINE_TYPE = true;
                        new PayUtil(context).pay("视频缴费", "视频缴费", money, getIntent().getStringExtra("pay_id"));
                    } else {
                        WXPayEntryActivity.IS_ONLINE_TYPE = true;
                        new WeiXinPay(context).pay("视频缴费", money, getIntent().getStringExtra("pay_id"));
                    }
                } else {
                    // Without intent data the server must create the order first. The actual
                    // payment call happens inside pay's success callback.
                    pay(mUserInfo.getToken(), "2", mUserInfo.getCurrentSchoolId(), open);
                }

                break;
            // Flips open and shows the matching total. For example, from open 1 the total switches
            // to ￥price and the image to unchecked.
            case R.id.rlyt_type:
                if (open == 1) {
                    tv_total.setText("￥" + price);
                    img_type.setBackgroundResource(R.drawable.img_unchecked);
                    open = 0;
                } else {
                    tv_total.setText("￥" + open_price);
                    img_type.setBackgroundResource(R.drawable.img_checked);
                    open = 1;
                }
                break;
            default:
                break;
        }

    }


    private AbstractSpinerAdapter mAdapter;
    private SpinerPopWindow mSpinerPopWindow;
    private List<CustemObject> nameList = new ArrayList<CustemObject>();
    private List<String> list = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    /**
     * Fills nameList with three fixed labels and hands it to the popup through the adapter, with
     * position 0 as the initial selection. This activity is registered as the item listener, so
     * onItemClick receives the chosen position.
     */
    private void setupViews() {
        String[] listName = new String[]{"全学期￥100", "3年￥300", "6年￥500"};
        CustemObject object;
        // The bound 3 matches the three entries of listName.
        for (int i = 0; i < 3; i++) {
            object = new CustemObject();
            object.data = listName[i];
            nameList.add(object);
        }
        mAdapter = new CustemSpinerAdapter(this);
        mAdapter.refreshData(nameList, 0);
        mSpinerPopWindow = new SpinerPopWindow(this);
        mSpinerPopWindow.setAdatper(mAdapter);
        mSpinerPopWindow.setItemListener(this);
    }

    private void showSpinWindow() {
        // Gives the dropdown the same width as tv_spinner before showing it anchored beneath that
        // view.
        mSpinerPopWindow.setWidth(tv_spinner.getWidth());
        mSpinerPopWindow.showAsDropDown(tv_spinner);
    }

    private void setHero(int pos) {
        // Positions outside nameList are ignored. A valid one puts that entry's toString() into
        // tv_spinner.
        if (pos >= 0 && pos < nameList.size()) {
            CustemObject value = nameList.get(pos);
            tv_spinner.setText(value.toString());
        }
    }

    @Override
    public void onItemClick(int pos) {
        //设置数据到主界面显示
        setHero(pos);
    }

    /**
     * Umeng session tracking, paired with MobclickAgent.onPause in onPause.
     */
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
     * Posts token, action and school_id. On status 1 it fills price, open_price, is_open and the
     * date range; any other status shows the server's msg. The loading dialog is shown in onStart
     * and dismissed in both onFailure and onSuccess.
     */
    public void getPrice(String token, String action, String school_id) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("token", token);
        requestParams.addBodyParameter("action", action);
        requestParams.addBodyParameter("school_id", school_id);

        final Dialog loading = OutView.loading(context);
        Log.e("getPrice", "https://video.school.example/app/UserApi/buyMonitor" + "?action=" + action + "&school_id=" + school_id + "&open=" + open);

        httpUtils.send(HttpRequest.HttpMethod.POST, "https://video.school.example/app/UserApi/buyMonitor", requestParams, new RequestCallBack<String>() {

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
            public void onSuccess(ResponseInfo<String> result) {
                loading.dismiss();

                String res = result.result;
                Log.e("getPrice:::", res + "---------");
                JSONObject jObject;
                try {
                    jObject = new JSONObject(res);
                    // A response without "status" only dismisses the dialog and changes nothing. A
                    // JSONException in parsing is printed and likewise leaves the fields as they
                    // were.
                    if (!jObject.isNull("status")) {
                        int status_code = jObject.getInt("status");

                        if (status_code == 1) {

                            // "result" arrives as a JSON-encoded string, read with getString and
                            // parsed a second time.
                            JSONObject jObject2 = new JSONObject(jObject.getString("result"));
                            // Same rule as intent mode: is_open other than "1" hides the choice
                            // row and sets open to 0.
                            if("1".equals(jObject2.getString("is_open"))){
                                rlyt_type.setVisibility(View.VISIBLE);
                            }else{
                                rlyt_type.setVisibility(View.GONE);
                                open=0;
                            }
                            // These assignments replace the initial empty strings. Until this
                            // callback succeeds, submitting would charge an empty amount string.
                            price = jObject2.getString("price");
                            open_price = jObject2.getString("open_price");
                            tv_spinner.setText("￥" + price);
                            tv_total.setText("￥" + open_price);
                            String start_time = jObject2.getString("start_time");
                            String end_time = jObject2.getString("end_time");
                            tv_date.setText(DateUtil.longToStringNoTime(start_time) + " 至 " + DateUtil.longToStringNoTime(end_time));
                        } else {
                            Toast.makeText(context, jObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }



    /**
     * The open parameter is what the server receives, while the success path reads the field
     * VideoCaptureActivity.this.open to pick the amount. Both call sites pass the field, so the
     * two match.
     */
    public void pay(String token, String action, String schoolId,int open) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("token", token);
        requestParams.addBodyParameter("action", action);
        requestParams.addBodyParameter("school_id", schoolId);
        requestParams.addBodyParameter("open", open + "");

        final Dialog loading = OutView.loading(context);
        Log.e("BUY_VIDEO", "https://video.school.example/app/UserApi/buyMonitor" + "?action=" + action + "&school_id=" + schoolId + "&open=" + open);

        httpUtils.send(HttpRequest.HttpMethod.POST, "https://video.school.example/app/UserApi/buyMonitor", requestParams, new RequestCallBack<String>() {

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
            public void onSuccess(ResponseInfo<String> result) {
                loading.dismiss();
                String res = result.result;
                Log.e("BUY_VIDEO:::", res + "---------");
                JSONObject jObject;
                try {
                    jObject = new JSONObject(res);
                    if (!jObject.isNull("status")) {
                        int status_code = jObject.getInt("status");

                        // On status 1 the nested "result" string is parsed for pay_id. payType
                        // then routes it to PayUtil (0), WeiXinPay (1) or the card dialog (2). Any
                        // other payType value does nothing.
                        if (status_code == 1) {
                            String money = VideoCaptureActivity.this.open == 1 ? open_price : price;
                            if (payType == 0) {
                                WXPayEntryActivity.IS_ONLINE_TYPE = true;
                                JSONObject jObject1 = new JSONObject(jObject.getString("result"));
                                new PayUtil(context).pay("视频缴费", "视频缴费", money, jObject1.getString("pay_id"));
                            } else if (payType == 1) {
                                WXPayEntryActivity.IS_ONLINE_TYPE = true;
                                JSONObject jObject1 = new JSONObject(jObject.getString("result"));
                                new WeiXinPay(context).pay("视频缴费", money, jObject1.getString("pay_id"));
                            } else if (payType == 2) {
                                JSONObject jObject1 = new JSONObject(jObject.getString("result"));
                                editCardPay(jObject1.getString("pay_id"));
                            }
                        } else {
                            // A non-1 status shows the server's msg. A missing status falls
                            // through silently.
                            Toast.makeText(context, jObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where filter never ran. Unregistering matches the
        // registerReceiver call in filter.
        if (myReceiver!=null) {
            unregisterReceiver(myReceiver);
        }
        super.onDestroy();
    }

    /**
     * Registers MyReceiver for "close_weixin_dialog", so a successful card payment broadcast
     * closes this screen.
     */
    public void filter() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("close_weixin_dialog");
        myReceiver = new MyReceiver();
        registerReceiver(myReceiver, ifilter);
    }

    /**
     * Builds a dialog asking for card number and password. Confirming passes them with pay_id to
     * cardPay, and the dialog is returned to the caller.
     */
    public Dialog editCardPay(final String pay_id) {


        final Dialog dialog = new Dialog(context, R.style.MyDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_cardpay, null);


        final EditText edittext_1 = (EditText) view.findViewById(R.id.edittext_1);
        final EditText edittext_2 = (EditText) view.findViewById(R.id.edittext_2);


        View tv_ok = view.findViewById(R.id.tv_ok);

        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Card number is checked before password. If either is empty, a toast explains
                // which one and the dialog stays open.
                if (TextUtils.isEmpty(edittext_1.getText())) {
                    Toast.makeText(context, "请输入充值卡卡号", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(edittext_2.getText())) {
                    Toast.makeText(context, "请输入充值卡密码", Toast.LENGTH_SHORT).show();
                } else {

                    // The first attempt sends an empty type. Only the confirmation in isCardPay
                    // resends with type "1".
                    cardPay(mUserInfo.getToken(), pay_id, edittext_1.getText().toString(), edittext_2.getText().toString(), "");

                    dialog.dismiss();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view);
        Display d = ((Activity) context).getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() - DensityUtil.dip2px(context, 80)); // 宽度设置为屏幕宽度减去80dp
        dialog.getWindow().setAttributes(p); // 设置生效
        // The dialog is shown only while the activity isn't finishing, since showing a dialog on a
        // finishing activity fails. The isShowing check avoids showing it twice.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
        return dialog;
    }

    /**
     * Posts the card details for pay_id. Status 1 means success, status 2 needs confirmation, and
     * anything else shows msg. A malformed response is only printed.
     */
    public void cardPay(String token, final String pay_id, final String card_no, final String code, final String type) {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("token", token);
        requestParams.addBodyParameter("pay_id", pay_id);
        requestParams.addBodyParameter("card_no", card_no);
        requestParams.addBodyParameter("code", code);
        requestParams.addBodyParameter("type", type);

        final Dialog loading = OutView.loading(context);
        Log.e("CARD_PAY", "https://video.school.example/app/UserApi/card_pay" + "?pay_id=" + pay_id + "&type=" + type);
        httpUtils.send(HttpRequest.HttpMethod.POST, "https://video.school.example/app/UserApi/card_pay", requestParams, new RequestCallBack<String>() {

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
            public void onSuccess(ResponseInfo<String> result) {

                loading.dismiss();
                String res = result.result;
                Log.e("CARD_PAY:::", res + "---------");
                JSONObject jObject;
                try {
                    jObject = new JSONObject(res);
                    if (!jObject.isNull("status")) {
                        int status_code = jObject.getInt("status");

                        if (status_code == 1) {
                            Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();

                            // On success the current school's state is stored as "pay" and the
                            // online flag is cleared. The broadcast carries flag "refresh", and
                            // this activity's own MyReceiver finishes it on receipt.
                            UserInfo.getDefaultInstant(context).setCurrentSchoolState("pay");
                            WXPayEntryActivity.IS_ONLINE_TYPE = false;
                            Intent intent = new Intent();
                            intent.setAction("close_weixin_dialog");
                            intent.putExtra("flag", "refresh");
                            context.sendBroadcast(intent);
                        } else if (status_code == 2) {

                            // Status 2 shows the server's msg in a confirmation dialog that keeps
                            // the same card number and code for the retry.
                            isCardPay(jObject.getString("msg"), pay_id, card_no, code);

                        } else {
                            Toast.makeText(context, jObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows text with cancel and confirm buttons. Cancel only dismisses, and confirm resends the
     * same card details with type "1". A further status 2 would open another confirmation.
     */
    public Dialog isCardPay(String text, final String pay_id, final String card_no, final String code) {


        final Dialog dialog = new Dialog(context, R.style.MyDialog);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);


        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(text);
        View tv_cancel = view.findViewById(R.id.tv_cancel);


        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The dialog is dismissed before the request starts, so cardPay's own loading
                // dialog replaces it on screen.
                dialog.dismiss();

                cardPay(mUserInfo.getToken(), pay_id, card_no, code, "1");
            }
        });


        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view);
        Display d = ((Activity) context).getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() - DensityUtil.dip2px(context, 80)); // 宽度设置为屏幕宽度减去80dp
        dialog.getWindow().setAttributes(p); // 设置生效
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
        return dialog;
    }

    private MyReceiver myReceiver;

    /**
     * Finishes the activity on any broadcast matching the filter. The intent and its extras are
     * ignored.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            finish();
        }
    }
}
