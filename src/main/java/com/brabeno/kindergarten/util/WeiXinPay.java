/*
 * Sends an order to WeChat for payment. The constructor creates an IWXAPI for the app id and
 * registers it, and pay builds a PayReq with the prepay id, a nonce taken from System.nanoTime and
 * a timestamp in whole seconds, then sends it.
 */
package com.brabeno.kindergarten.util;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付：把订单交给微信，结果由WXPayEntryActivity接收
 */
public class WeiXinPay {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;

	public WeiXinPay(Context context) {
		api = WXAPIFactory.createWXAPI(context, APP_ID);
		api.registerApp(APP_ID);
	}

	public void pay(String body, String price, String pay_id) {
		Log.e("WEIXIN_PAY", body + "￥" + price + "&pay_id=" + pay_id);
		PayReq req = new PayReq();
		req.appId = APP_ID;
		req.prepayId = pay_id;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = String.valueOf(System.nanoTime());
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		api.sendReq(req);
	}
}
