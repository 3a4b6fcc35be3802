/*
 * Sends a webpage link to WeChat, either to a chat or to moments, with a thumbnail. initWx creates
 * and registers the api and must run before showWx. showWx offers a download prompt when the
 * client is missing and otherwise calls wechatShare. wechatShare picks the title by mode. It then
 * either sends at once with the bundled placeholder, or sends from the image loader callback with
 * the logo scaled to width 100.
 */
package com.brabeno.kindergarten.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.brabeno.kindergarten.activity.R;

public class WXShareUtil {

	// IWXAPI 是第三方app和微信通信的openapi接口
	public IWXAPI api;
	private Context context;
	private String url;
	private String title;
	private String content;
	private String logo_url;
	private String FriendContent;

	public WXShareUtil(Context context, String url, String title,
			String content, String logo_url, String FriendContent) {
		this.context = context;
		this.url = url;
		this.title = title;
		this.content = content;
		this.logo_url = logo_url;
		this.FriendContent = FriendContent;
	}

	/**
	 * Each call replaces api with a new instance and registers it again.
	 */
	public void initWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		// 将该app注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	public void showWx(final int flag) {

		if (api != null) {
			// When the client is missing, nothing is sent. The dialog offers only the download
			// flow handled by DownWeChat, or cancel.
			if (!api.isWXAppInstalled()) {// 未安装微信客户端
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("请先下载微信客户端");
				builder.setPositiveButton("下载",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								new DownWeChat(context).showDownloadDialog();
							}
						});
				builder.setNegativeButton("取消", null);
				builder.create().show();
			} else {
				wechatShare(flag, url, title, content, logo_url);
			}
		}
	}

	/**
	 * 分享到微信
	 * 
	 * @param flag_mode
	 *            (0为好友分享, 1为朋友圈分享)
	 */
	private void wechatShare(final int flag_mode, String url, String title,
			String content, String logo_url) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		final WXMediaMessage msg = new WXMediaMessage(webpage);
		// Mode 1 uses FriendContent as the title. Any other non-zero mode leaves the title unset,
		// yet the scene choice below still sends it to moments.
		if (flag_mode == 0) {// 微信好友
			msg.title = title;
		} else if (flag_mode == 1) {// 微信朋友圈
			msg.title = FriendContent;
		}
		// The description is the same cleaned content for both chat and moments.
		msg.description = content;

		// With no logo, the placeholder is decoded and the request is sent immediately in the else
		// branch.
		if (!"".equals(logo_url) && logo_url != null) {
			String target_logo_url = logo_url;
			if (!target_logo_url.contains("http://") && !target_logo_url.contains("https://")) {
				target_logo_url = "http://media.example" + target_logo_url;
			}
			// Sending happens only in onLoadingComplete, which a failed or cancelled load calls with
			// the bundled placeholder. The call returns before the send.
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
							// The thumbnail is scaled to width 100, which also applies to the
							// placeholder passed in after a failed or cancelled load.
							msg.setThumbImage(ImageUtil.scaleWidthImg(loadedImage, 100));
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System
									.currentTimeMillis());
							req.message = msg;
							// Only mode 0 goes to a chat session; every other mode goes to the
							// timeline.
							req.scene = flag_mode == 0 ? SendMessageToWX.Req.WXSceneSession
									: SendMessageToWX.Req.WXSceneTimeline;
							// 调用api接口发送数据到微信
							api.sendReq(req);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							onLoadingComplete(imageUri, view, BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_load_pic));
						}
					});
		} else {
			// The placeholder thumbnail is decoded straight from the raw resource stream, with no
			// scaling.
			msg.setThumbImage(BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.ic_load_pic)));
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = flag_mode == 0 ? SendMessageToWX.Req.WXSceneSession
					: SendMessageToWX.Req.WXSceneTimeline;
			// 调用api接口发送数据到微信
			api.sendReq(req);
		}
	}
}
