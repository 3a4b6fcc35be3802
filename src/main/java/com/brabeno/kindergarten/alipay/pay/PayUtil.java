/*
 * Pays an order through the Alipay SDK: pay builds the order string, runs PayTask on a new thread
 * and posts the result back to the main thread. onResult reads resultStatus from that result. A
 * status of 9000 marks the school state as pay in UserInfo, clears
 * WXPayEntryActivity.IS_ONLINE_TYPE and broadcasts close_weixin_dialog with flag refresh. Any
 * other status only shows a not-paid toast. The Context must be an Activity, since PayTask takes
 * one.
 */
package com.brabeno.kindergarten.alipay.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.brabeno.kindergarten.activity.wxapi.WXPayEntryActivity;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

/**
 * 支付宝支付：把订单交给支付宝客户端，按其返回的resultStatus提示
 */
public class PayUtil {
	private Context context;

	public PayUtil(Context context) {
		this.context = context;
	}

	public void pay(String subject, String body, String price, String pay_id) {
		// pay_id becomes out_trade_no and price becomes total_fee; payment_type and _input_charset
		// are fixed values.
		final String orderInfo = "out_trade_no=\"" + pay_id + "\"&subject=\"" + subject + "\"&body=\"" + body
				+ "\"&total_fee=\"" + price + "\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		Log.e("ALIPAY", orderInfo);
		// The handler on the main looper lets onResult show toasts and send the broadcast on the
		// UI thread, while the pay call itself runs on the worker thread below.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				final String result = new PayTask((Activity) context).pay(orderInfo, true);
				handler.post(new Runnable() {
					public void run() {
						onResult(result);
					}
				});
			}
		}.start();
	}

	private void onResult(String result) {
		Log.e("ALIPAY:::", result + "---------");
		if ("9000".equals(status(result))) {
			Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
			UserInfo.getDefaultInstant(context).setCurrentSchoolState("pay");
			WXPayEntryActivity.IS_ONLINE_TYPE = false;
			Intent intent = new Intent("close_weixin_dialog");
			intent.putExtra("flag", "refresh");
			context.sendBroadcast(intent);
		} else {
			Toast.makeText(context, "支付未完成，订单未支付", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * For example, with "resultStatus={9000};memo={}" the key ends at index 14, and the substring
	 * up to the next } is 9000. A null result, or one without the key, gives "".
	 */
	private String status(String result) {
		String key = "resultStatus={";
		int i = result == null ? -1 : result.indexOf(key);
		if (i < 0) {
			return "";
		}
		i += key.length();
		return result.substring(i, result.indexOf("}", i));
	}
}
