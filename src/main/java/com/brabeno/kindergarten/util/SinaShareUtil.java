/*
 * Shares a title, text, link and image to Weibo, and asks for authorization first when no valid
 * stored token exists. share reads the saved token and sends at once if the session is valid.
 * Otherwise the SsoHandler authorizes, and AuthDialogListener sends once that completes.
 * sendMultiMessage combines shortened text, a webpage part with a bundled thumbnail, and an image:
 * either the bundled placeholder or the downloaded logo scaled to width 320. The caller supplies
 * both the share API and the SSO handler.
 */
package com.brabeno.kindergarten.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.brabeno.kindergarten.activity.R;

import java.io.IOException;
import java.io.InputStream;

public class SinaShareUtil {

	public static final int ACCESSTOKEN = 1;

	// 用 户 的 Access Token ， 用 户 获 取 授 权 后 得 到
	private Oauth2AccessToken mAccessToken;
	// 整个平台的Api入口，分享消息到微博
	private IWeiboShareAPI mWeibo;
	private Context context;
	private String title;
	private String content;
	private String url;
	private String logo_url;

	private SsoHandler mSsoHandler;

	public SinaShareUtil(Context context, IWeiboShareAPI mWeibo,
			SsoHandler mSsoHandler, String title, String content, String url,
			String logo_url) {
		this.context = context;
		this.mWeibo = mWeibo;
		this.mSsoHandler = mSsoHandler;
		this.title = title;
		this.content = content;
		this.url = url;
		this.logo_url = logo_url;
	}

	/**
	 * Entry point. The send happens either directly or after authorization, so share returns
	 * before anything is sent when authorization is needed.
	 */
	public void share() {
		/**
		 * 进入应用时从SharedPreferences中读取token信息，
		 * 
		 * 判断token是否过期
		 */
		mAccessToken = AccessTokenKeeper.readAccessToken(context);

		if (mAccessToken.isSessionValid()) {
			sendMultiMessage();
		} else {
			// 监听登录授权信息
			mSsoHandler.authorize(new AuthDialogListener());
		}
	}

	/**
	 * 获取分享的文本内容
	 * 
	 * @return
	 */
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		// 分享的文本内容
		String temp_content = content;
		System.out.println("content----" + content.length());
		// The text is capped at 130 UTF-16 chars: a 200-char content keeps chars 0 to 129, and
		// shorter content passes unchanged.
		int length = 130;
		if (temp_content.length() > length) {
			temp_content = temp_content.substring(0, length);
		}

		textObject.text = temp_content;
		return textObject;
	}

	/**
	 * 获取其中的图片内容
	 * 
	 * @return
	 */
	private ImageObject getImageObj(Bitmap bitmap) {
		ImageObject imageObject = new ImageObject();
		// 设置缩略图。 注意：最终压缩过的缩略图大小不得超过 32kb。
		imageObject.setImageObject(bitmap);
		return imageObject;
	}

	/**
	 * 获取多媒体网页
	 * 
	 * @return
	 */
	private WebpageObject getWebObj() {
		WebpageObject mediaObject = new WebpageObject();
		// 设置分享的文章ID
		mediaObject.identify = Utility.generateGUID();
		// 文章标题
		mediaObject.title = title;
		// 文章简介
		mediaObject.description = content;
		mediaObject.defaultText = "看看分享";
		// 跳转链接
		mediaObject.actionUrl = url.replaceAll("&amp;", "&");
		Log.e("temp_url::::", mediaObject.actionUrl);
		// 图片
		InputStream thumb = context.getResources().openRawResource(R.drawable.ic_load_pic);
		mediaObject.setThumbImage(BitmapFactory.decodeStream(thumb));
		try {
			thumb.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mediaObject;
	}

	private void sendMultiMessage() {
		// 初始化微博的分享消息
		final WeiboMultiMessage weiboMessage = new WeiboMultiMessage(); 
		weiboMessage.textObject = getTextObj();
		weiboMessage.mediaObject = getWebObj();
		// An empty or null logo_url skips the download. The placeholder becomes the image, and the
		// request is sent synchronously.
		if (!"".equals(logo_url) && logo_url != null) {
			String target_logo_url = logo_url;
			// Same host rule as elsewhere: relative paths get the fixed prefix, and absolute http
			// or https URLs pass through.
			if (!target_logo_url.contains("http://") && !target_logo_url.contains("https://")) {
				target_logo_url = "http://media.example" + target_logo_url;
			}
			Log.e("target_logo_url::::", target_logo_url);
			// The request is sent only from onLoadingComplete, which a failed or cancelled load
			// calls with the bundled placeholder. share() returns before the send happens.
			ImageLoader.getInstance().loadImage(target_logo_url, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							onLoadingComplete(imageUri, view, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_load_pic));
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// The image part is scaled to width 320, so the placeholder used on
							// failure is scaled the same way.
							Bitmap scaleWidthImg = ImageUtil.scaleWidthImg(loadedImage, 320);
							weiboMessage.imageObject = getImageObj(scaleWidthImg);
							SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
							// The current time in milliseconds serves as the request transaction
							// id.
							request.transaction = String.valueOf(System
									.currentTimeMillis());
							request.multiMessage = weiboMessage;
							mWeibo.sendRequest(request);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							onLoadingComplete(imageUri, view, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_load_pic));
						}
					});
		} else {
			InputStream image = context.getResources().openRawResource(R.drawable.ic_load_pic);
			weiboMessage.imageObject = getImageObj(BitmapFactory.decodeStream(image));
			try {
				image.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			mWeibo.sendRequest(request);
		}
	}

	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Only saving the token depends on a valid session; sendMultiMessage runs in both
			// cases.
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(context, mAccessToken);
			}
			sendMultiMessage();
		}

		/**
		 * Requires context to be an Activity. Cancelling closes it and then shows a short toast.
		 */
		@Override
		public void onCancel() {
			((Activity) context).finish();
			Toast.makeText(context, "取消认证", 0).show();
		}

		/**
		 * Weibo errors are ignored here: nothing is sent and nothing is shown.
		 */
		@Override
		public void onWeiboException(WeiboException e) {
		}

	}
}
