// Stand-in for the WeChat SDK's WXAPIFactory. WeChat here is a plain stand-in: it keeps the registered app id and
// the last request (read them with registeredAppId() and lastRequest()); a pay order is answered "not paid"
// (errCode -2) by opening <package>.wxapi.WXPayEntryActivity, whose handleIntent call delivers that answer.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	private static final String EXTRA_ERR = "wx_standin_err_code";
	private static final String EXTRA_PREPAY = "wx_standin_prepay_id";
	private static volatile String registeredAppId;
	private static volatile BaseReq lastRequest;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastRequest = req;
				if (req instanceof PayReq) {
					Intent answer = new Intent().setComponent(new ComponentName(context.getPackageName(),
							context.getPackageName() + ".wxapi.WXPayEntryActivity"));
					answer.putExtra(EXTRA_ERR, BaseResp.ErrCode.ERR_USER_CANCEL);
					answer.putExtra(EXTRA_PREPAY, ((PayReq) req).prepayId);
					if (!(context instanceof Activity))
						answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (answer.resolveActivity(context.getPackageManager()) != null)
						context.startActivity(answer);
				}
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR))
					return false;
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR, BaseResp.ErrCode.ERR_COMM);
				resp.prepayId = intent.getStringExtra(EXTRA_PREPAY);
				handler.onResp(resp);
				return true;
			}
		};
	}

	/** The app id last passed to registerApp, or null. */
	public static String registeredAppId() {
		return registeredAppId;
	}

	/** The request last passed to sendReq, or null. */
	public static BaseReq lastRequest() {
		return lastRequest;
	}
}
