/*
 * Relays a share to Sina Weibo. onCreate builds the share API and the SSO handler, reads the
 * title, content, url and logo_url extras, and passes them to SinaShareUtil.share(). Results come
 * back along two paths: onNewIntent passes the intent to handleWeiboResponse, which calls
 * onResponse, and onActivityResult forwards to the SSO handler. Every way out closes the screen
 * with no transition animation.
 */
package com.brabeno.kindergarten.activity.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.util.SinaShareUtil;

/**
 * sina 分享中转 Activity
 */
public class MyShareNullActivity extends Activity implements IWeiboHandler.Response {
	private IWeiboShareAPI mWeiboShareAPI;
	private WeiboAuth mWeiboAuth;
	private SsoHandler mSsoHandler;
	private LinearLayout loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.acty_share_null);
		loading = (LinearLayout) findViewById(R.id.loading);
		// Must run before handleWeiboResponse and SinaShareUtil, because both use mWeiboShareAPI
		// and mSsoHandler.
		initSinaShare();
		
		// When the activity is recreated, the launching intent goes to handleWeiboResponse so a
		// Weibo result it carries can reach onResponse.
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}
		// getStringExtra gives null for any missing extra, and these values go to SinaShareUtil
		// unchanged.
		String title = getIntent().getStringExtra("title");
		String content = getIntent().getStringExtra("content");
		String url = getIntent().getStringExtra("url");
		String logo_url = getIntent().getStringExtra("logo_url");
		// 跳转
		SinaShareUtil sinaShareUtil = new SinaShareUtil(this, mWeiboShareAPI, mSsoHandler, title, content, url, logo_url);
		sinaShareUtil.share();
	}
	
	@Override
	protected void onResume() {
		// onResume runs after onCreate and again whenever this screen comes back to the front, so
		// the loading view is hidden from then on.
		if (loading.isShown()) {
			loading.setVisibility(View.GONE);
		}
		super.onResume();
	}

	/**
	 * 初始化 sina 分享的相关资料
	 */
	public void initSinaShare() {
		/** 如果未安装微博客户端，设置下载微博对应的回调 */
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		// The download listener is registered only when the Weibo client is missing. Cancelling
		// the download closes this screen.
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
				@Override
				public void onCancel() {
					finish();
					overridePendingTransition(0, 0);
				}
			});
		}
		// Registration comes after the listener is set up.
		mWeiboShareAPI.registerApp();
		
		/** 授权接口 */
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://sns.whalecloud.com/sina2/callback",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// onActivityResult forwards to this handler so the authorization can finish.
		mSsoHandler = new SsoHandler(this, mWeiboAuth);
	}

	/** 返回访问 sina 后的结果 */
	@Override
	public void onResponse(BaseResponse baseResponse) {
		// All branches finish with no animation. Only fail, success and cancel show a toast; any
		// other code closes silently.
		switch (baseResponse.errCode) {
		case WBConstants.ErrorCode.ERR_FAIL:
			finish();
			overridePendingTransition(0, 0);
			Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
			break;
		case WBConstants.ErrorCode.ERR_OK:
			finish();
			overridePendingTransition(0, 0);
			Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			finish();
			overridePendingTransition(0, 0);
			Toast.makeText(this, "取消分享", Toast.LENGTH_SHORT).show();
			break;
		default:
			finish();
			overridePendingTransition(0, 0);
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent) */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The Weibo client's reply arrives as a new intent and is sent to onResponse.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			// Request 765 returning RESULT_CANCELED closes the screen.
			if (requestCode == 765 && resultCode == RESULT_CANCELED) {
				finish();
				overridePendingTransition(0, 0);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 系统按键监听
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and closes the screen with no animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
