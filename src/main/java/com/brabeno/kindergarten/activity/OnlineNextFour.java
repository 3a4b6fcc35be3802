/*
 * Collects a student's name and a payment method for an enrollment order, then either pays an
 * existing order or creates one and pays it. When the launching intent carries a non-empty
 * student_name, the screen is locked to paid enrollment and the intent's pay_id is paid directly.
 * Otherwise order() posts action "4" with the intent's class_id and price_id, and on status 1 it
 * pays the pay_id returned in result. orderType and payType are shared between the click handler
 * and the async callbacks, which read them only when the response arrives. Card payment runs
 * editCardPay, then cardPay; on status 2, isCardPay asks for confirmation and re-sends cardPay
 * with type "1".
 */
package com.brabeno.kindergarten.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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
import com.brabeno.kindergarten.util.DensityUtil;
import com.brabeno.kindergarten.util.OutView;
import com.brabeno.kindergarten.util.WeiXinPay;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineNextFour extends BaseActivity implements View.OnClickListener {

	private Context context;
	private UserInfo mUserInfo;

	private Button btn_submit;
	private RadioButton rb1, rb2;
	private RelativeLayout rlyt_pay_1, rlyt_pay_2,rlyt_pay_3;
	private LinearLayout llyt_pay;
	private ImageView pay_1, pay_2;
	private EditText et_name;
	private TextView tv_total; // 总金额，单位：元

	/**
	 * Read by the order() and cardPay() callbacks at response time, so switching the radio buttons
	 * while a request is in flight changes how the response is handled.
	 */
	private int orderType = 0; // 报名方式，0，在线报名预热，1，在线报名
	/**
	 * Defaults to 0, so submitting without tapping a payment row goes through PayUtil. Only rows 1
	 * and 2 update the check images; row 3 sets 2 and starts the card flow at once.
	 */
	private int payType = 0; // 支付方式，0，支付宝支付，1，微信支付，2，充值卡支付
	/**
	 * A non-empty value means the order already exists and the intent supplies its pay_id and
	 * total; null (extra absent) and "" both mean a new order.
	 */
	private String student_name = "";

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

		student_name = getIntent().getStringExtra("student_name");
	}

	private void initView() {
		this.setTitle("在线报名");
		this.setView(R.layout.activity_online_next_four);

		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb1.setOnClickListener(this);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb2.setOnClickListener(this);

		llyt_pay = (LinearLayout) findViewById(R.id.llyt_pay);

		rlyt_pay_1 = (RelativeLayout) findViewById(R.id.rlyt_pay_1);
		rlyt_pay_2 = (RelativeLayout) findViewById(R.id.rlyt_pay_2);
		rlyt_pay_1.setOnClickListener(this);
		rlyt_pay_2.setOnClickListener(this);
		rlyt_pay_3 = (RelativeLayout) findViewById(R.id.rlyt_pay_3);
		rlyt_pay_3.setOnClickListener(this);

		pay_1 = (ImageView) findViewById(R.id.pay_1);
		pay_2 = (ImageView) findViewById(R.id.pay_2);
		et_name = (EditText) findViewById(R.id.et_name);
		tv_total = (TextView) findViewById(R.id.tv_total);

		// Prefilled case: the name is fixed, paid enrollment is forced with rb1 made unclickable,
		// and the payment panel and intent total are shown.
		if (student_name != null && !"".equals(student_name)) {
			tv_total.setText("￥" + getIntent().getStringExtra("total"));
			et_name.setText(student_name);
			et_name.setEnabled(false);
			et_name.setFocusable(false);
			rb2.setChecked(true);
			orderType = 1;
			rb1.setClickable(false);
			llyt_pay.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_submit:
			// An empty name blocks both paths; in the prefilled case et_name already holds
			// student_name, so this passes.
			if (TextUtils.isEmpty(et_name.getText())) {
				Toast.makeText(context, "请输入学生真实姓名", Toast.LENGTH_SHORT).show();
				return;
			}

			if (student_name != null && !"".equals(student_name)) {
				// payType 2 does nothing here, because card payment is started from the rlyt_pay_3
				// row instead of the submit button.
				if (payType == 0) {

					new PayUtil(context).pay("在线报名", student_name + "在线报名", getIntent().getStringExtra("total"), getIntent().getStringExtra("pay_id"));

				} else if (payType == 1) {

					new WeiXinPay(context).pay("在线报名", getIntent().getStringExtra("total"), getIntent().getStringExtra("pay_id"));

				}
			} else {
				// The student name sent is whatever was typed, not the student_name field, which
				// is empty or null on this path.
				order(mUserInfo.getToken(), "4", mUserInfo.getCurrentSchoolId(), getIntent().getStringExtra("class_id"), et_name.getText().toString(), getIntent().getStringExtra("price_id"));
			}
			break;

		case R.id.rb1:
			llyt_pay.setVisibility(View.GONE);
			orderType = 0;
			break;
		case R.id.rb2:
			llyt_pay.setVisibility(View.VISIBLE);
			orderType = 1;
			// The total is only shown once paid enrollment is chosen; choosing rb1 afterwards
			// leaves it visible.
			tv_total.setText("￥" + getIntent().getStringExtra("total"));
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
		case R.id.rlyt_pay_3:
			// Set before order() is called, because order's success callback routes to editCardPay
			// when payType is 2.
			payType = 2;
			if (student_name != null && !"".equals(student_name)) {
				editCardPay(getIntent().getStringExtra("pay_id"));
			} else if (TextUtils.isEmpty(et_name.getText())) {
				Toast.makeText(context, "请输入学生真实姓名", Toast.LENGTH_SHORT).show();
			} else {
				order(mUserInfo.getToken(), "4", mUserInfo.getCurrentSchoolId(), getIntent().getStringExtra("class_id"), et_name.getText().toString(), getIntent().getStringExtra("price_id"));
			}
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

	/**
	 * The student_name parameter shadows the field, so the PayUtil subject built in the callback
	 * uses the typed name.
	 */
	public void order(String token, final String action, String school_id, String class_id, final String student_name, String price_id) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("action", action);
		params.addBodyParameter("school_id", school_id);
		params.addBodyParameter("class_id", class_id);
		params.addBodyParameter("student_name", student_name);
		params.addBodyParameter("price_id", price_id);
		// Created before sending, shown in onStart and dismissed in both onFailure and onSuccess.
		final Dialog loading = OutView.loading(context);
		Log.e("ONLINE_ORDER", "https://api.example/app/UserApi/addorder" + "?action=" + action + "&school_id=" + school_id + "&class_id=" + class_id + "&student_name=" + student_name + "&price_id=" + price_id);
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
					// A response without status shows nothing, and a JSONException is only
					// printed, leaving the screen open.
					if (!json.isNull("status")) {
						if (json.getInt("status") == 1) {
							if (orderType == 1) {
								if (payType == 0) {
									// result holds a JSON string that must be parsed again to
									// reach pay_id; the three payment branches do the same.
									new PayUtil(context).pay("在线报名", student_name + "在线报名", getIntent().getStringExtra("total"), new JSONObject(json.getString("result")).getString("pay_id"));
								} else if (payType == 1) {
									new WeiXinPay(context).pay("在线报名", getIntent().getStringExtra("total"), new JSONObject(json.getString("result")).getString("pay_id"));
								} else if (payType == 2) {
									editCardPay(new JSONObject(json.getString("result")).getString("pay_id"));
								}
							} else {
								// With orderType 0 the order is created without payment, so the
								// screen closes and shows the server's msg.
								OnlineNextFour.this.finish();
								overridePendingTransition(R.anim.zoom, R.anim.zoomout);
								Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	
	/**
	 * 充值卡支付对话框
	 * @param  pay_id 支付ID
	 * @return 对话框
	 */
	public Dialog editCardPay(final String pay_id) {
		final Dialog dialog = new Dialog(this, R.style.MyDialog);
		// The dialog is built on this and inflated from context, which initData set to this same
		// activity.
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_cardpay, null);
		final EditText edittext_1 = (EditText) contentView.findViewById(R.id.edittext_1);
		final EditText edittext_2 = (EditText) contentView.findViewById(R.id.edittext_2);
		contentView.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(edittext_1.getText())){
					Toast.makeText(context, "请输入充值卡卡号", Toast.LENGTH_SHORT).show();
					return;
				}
				if(TextUtils.isEmpty(edittext_2.getText())){
					Toast.makeText(context, "请输入充值卡密码", Toast.LENGTH_SHORT).show();
					return;
				}
				// An empty type marks the first attempt; the server answers status 2 when it wants
				// the user to confirm.
				cardPay(mUserInfo.getToken(), pay_id, edittext_1.getText().toString(), edittext_2.getText().toString(), "");
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true); // 用户按返回键能够取消对话框
		dialog.setContentView(contentView);
		Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		// For example, if DensityUtil turns 80dp into 240 px on a 1080 px wide display, the dialog
		// is 840 px wide.
		p.width = (int) (d.getWidth() - DensityUtil.dip2px(context, 20 * 4)); // 宽度为屏幕宽度减去80dp
		dialog.getWindow().setAttributes(p);
		// The dialog is only shown while the activity is not finishing, since showing a window on
		// a closing activity fails.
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
	 * 充值卡支付
	 * 
	 * @param token
	 *            标识符
	 * @param pay_id
	 *            充值Id
	 * @param card_no
	 *            卡号
	 * @param code
	 *            密码
	 * @param type 确认支付时为1，否则为空
	 */
	public void cardPay(String token, final String pay_id, final String card_no,final String code, final String type) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		params.addBodyParameter("pay_id", pay_id);
		params.addBodyParameter("card_no", card_no);
		params.addBodyParameter("code", code);
		params.addBodyParameter("type", type);
		final Dialog loading = OutView.loading(context);
		Log.e("CARD_PAY", "https://api.example/app/UserApi/card_pay" + "?pay_id=" + pay_id + "&type=" + type);
		http.send(HttpRequest.HttpMethod.POST, "https://api.example/app/UserApi/card_pay", params, new RequestCallBack<String>() {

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
				Log.e("CARD_PAY:::", strData + "---------");
				JSONObject json;
				try {
					json = new JSONObject(strData);
					if (!json.isNull("status")) {
						int status = json.getInt("status");
						// Status 1 means paid, status 2 means the server asks for confirmation,
						// and any other status shows msg.
						if (status==1) {
							if (orderType == 1) {
								Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
								// Marks the school state as "pay", clears
								// WXPayEntryActivity.IS_ONLINE_TYPE and broadcasts
								// "close_weixin_dialog" with flag "refresh" for any registered
								// receivers before closing this screen.
								UserInfo.getDefaultInstant(context).setCurrentSchoolState("pay");
								WXPayEntryActivity.IS_ONLINE_TYPE = false;
								Intent intent = new Intent();
								intent.setAction("close_weixin_dialog");
								intent.putExtra("flag", "refresh");
								context.sendBroadcast(intent);
								((Activity)context).finish();
								((Activity)context).overridePendingTransition(R.anim.zoom, R.anim.zoomout);
							} else {
								OnlineNextFour.this.finish();
								overridePendingTransition(R.anim.zoom, R.anim.zoomout);
								Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} else if(status ==2){
							// Passes the same pay_id, card number and code, so confirming re-sends
							// identical values with type "1".
							isCardPay(json.getString("msg"),pay_id,card_no,code);
						}else {
							Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 是否使用充值卡支付对话框
	 * @param msg 提示信息
	 * @param pay_id 充值id
	 * @param card_no 卡号
	 * @param code 密码
	 * @return 对话框
	 */
	public Dialog isCardPay(String msg,final String pay_id, final String card_no,final String code) {
		// Cancel only dismisses, and confirm dismisses before re-sending, so the tip cannot be
		// confirmed twice.
		final Dialog dialog = new Dialog(context, R.style.MyDialog);
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null);
		TextView tv_title = (TextView) contentView.findViewById(R.id.tv_title);
		tv_title.setText(msg);
		contentView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		contentView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Type "1" marks a confirmed payment; another status 2 reply would open a new
				// confirmation dialog.
				cardPay(mUserInfo.getToken(), pay_id, card_no, code, "1");
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true); // 用户按返回键能够取消对话框
		dialog.setContentView(contentView);
		Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = (int) (d.getWidth() - DensityUtil.dip2px(context, 20 * 4)); // 宽度为屏幕宽度减去80dp
		dialog.getWindow().setAttributes(p);
		if (context instanceof Activity) {
			if (!((Activity) context).isFinishing()) {
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		}
		return dialog;
	}
}
