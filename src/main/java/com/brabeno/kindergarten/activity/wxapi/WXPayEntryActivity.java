/*
 * Receives WeChat payment results. The SDK handle is created in onCreate, and both the launching
 * intent and any new intent are passed to it, which calls back onResp. A successful pay result
 * marks the current school state as "pay", clears the online-payment flag, and broadcasts
 * close_weixin_dialog with a refresh flag. Cancel and failure only show toasts.
 */
package com.brabeno.kindergarten.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

/**
 * 微信支付结果
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	public static boolean IS_ONLINE_TYPE = false; // 是否为在线缴费（视频服务）支付

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent reflects the latest result when this
		// activity is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("WXPAY", "errCode=" + resp.errCode);
		// Only pay responses are handled; any other type just finishes.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (resp.errCode == 0) {
				Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
				UserInfo.getDefaultInstant(this).setCurrentSchoolState("pay");
				IS_ONLINE_TYPE = false;
				Intent intent = new Intent();
				intent.setAction("close_weixin_dialog");
				intent.putExtra("flag", "refresh");
				sendBroadcast(intent);
			} else if (resp.errCode == -2) {
				Toast.makeText(this, "支付已取消，订单未支付", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "支付失败，订单未支付", Toast.LENGTH_SHORT).show();
			}
		}
		// The screen is closed after every response, whether or not it was a payment.
		finish();
	}
}
