// Stand-in for the Weibo SDK's WeiboShareSDK. Weibo here is a plain stand-in: sendRequest keeps the request
// (read it with lastRequest()) and Weibo answers ERR_OK to the sending Activity, through handleWeiboResponse,
// on the main thread, as the Weibo app does when it returns to the caller.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.constant.WBConstants;

public class WeiboShareSDK {

	private static final String EXTRA_ERR = "weibo_standin_err_code";
	private static final String EXTRA_TRANSACTION = "weibo_standin_transaction";
	private static volatile SendMultiMessageToWeiboRequest lastRequest;

	public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean isWeiboAppInstalled() {
				return true;
			}

			@Override
			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			}

			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
				lastRequest = request;
				final Intent answer = new Intent().putExtra(EXTRA_ERR, WBConstants.ErrorCode.ERR_OK)
						.putExtra(EXTRA_TRANSACTION, request.transaction);
				if (context instanceof IWeiboHandler.Response)
					new Handler(Looper.getMainLooper()).post(
							() -> handleWeiboResponse(answer, (IWeiboHandler.Response) context));
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR))
					return false;
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(EXTRA_ERR, WBConstants.ErrorCode.ERR_FAIL);
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResponse(resp);
				return true;
			}
		};
	}

	/** The share request last passed to sendRequest, or null. */
	public static SendMultiMessageToWeiboRequest lastRequest() {
		return lastRequest;
	}
}
