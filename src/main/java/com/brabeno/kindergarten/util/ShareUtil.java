/*
 * Builds a share dialog anchored to the bottom of the screen, whose grid lists five share targets,
 * and sends a tap to the matching channel. getShareDate pairs the TV labels and IMG drawables by
 * index. MyShareAdatper draws those pairs, and createCustomDialog maps the grid position to
 * shareWx, shareQQ or an activity launch. The content is cleaned once, before any channel sees it.
 * Each tap closes the dialog after dispatch, and so does the cancel label.
 */
package com.brabeno.kindergarten.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabeno.kindergarten.activity.R;
import com.brabeno.kindergarten.activity.sina.MyShareNullActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareUtil {

	/**
	 * Inflates the views, owns the dialog and starts the Weibo activity; the item listener also
	 * hands it to shareWx and shareQQ.
	 */
	private Context context;

	public ShareUtil(Context context) {
		this.context = context;
	}

	/**
	 * 列表数据
	 * 
	 * @return
	 */
	public static List<HashMap<String, String>> getShareDate() {
		// The loop runs over TV.length, so IMG must hold at least as many entries. Position i in
		// this list is position i in the grid and in the click switch.
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < TV.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("tv", "" + TV[i]);
			// The drawable id is stored as a decimal string; getView turns it back into an int
			// with Integer.parseInt.
			map.put("img", "" + IMG[i]);
			list.add(map);
		}
		return list;
	}

	/**
	 * The order is part of the contract: index 0 to 4 must match the cases in createCustomDialog's
	 * item listener, so reordering either array changes which channel a tile opens.
	 */
	public static int[] IMG = { R.drawable.share01, R.drawable.share02,
			R.drawable.share03, R.drawable.share05, R.drawable.share06 };
	public static String[] TV = { "微信好友", "微信朋友圈", "QQ好友", "新浪微博", "QQ空间" };

	public Dialog createCustomDialog(int style, final String url,
			final String title, String contents, final String logo_url,
			final String BigImg, final String FriendContent) {
		// 去除无用标签
		String replaceAll_nbsp = contents.replaceAll(" ", "").replaceAll("&nbsp;", "");
		// Every plain space is removed, not only markup, so "a b<br/>c" becomes "abc". The
		// single-space and "&nbsp;" removals run first, then "<br/>" and "<br>".
		String replaceAll_br = replaceAll_nbsp.replaceAll("<br/>", "");
		final String content = replaceAll_br.replaceAll("<br>", "");
		View view = LayoutInflater.from(context).inflate(
				R.layout.custom_dialog_layout, null);
		GridView gridView = (GridView) view.findViewById(R.id.gridView_share);
		// getShareDate builds a new list on every call, so each dialog gets its own adapter data.
		gridView.setAdapter(new MyShareAdatper(context, getShareDate()));
		final Dialog customDialog = new Dialog(context, style);
		// 得到窗口对象实列
		WindowManager.LayoutParams windowLP = customDialog.getWindow()
				.getAttributes();
		// 计算的屏幕位置
		windowLP.x = 0;
		windowLP.y = -1000;
		windowLP.gravity = Gravity.BOTTOM;// 底部显示
		view.setMinimumWidth(10000);// 设置最小宽度，关键
		// 将计算的结果赋予dialog
		customDialog.onWindowAttributesChanged(windowLP);// 生效

		customDialog.setCanceledOnTouchOutside(true);
		customDialog.setCancelable(true);// 可以取消
		customDialog.setContentView(view);
		// The dialog is shown only when the context is an Activity that is not finishing.
		// Otherwise it is still built, wired and returned without being displayed.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			customDialog.show();
		}

		TextView tv_share_cancel = (TextView) view.findViewById(R.id.tv_share_cancel);
		tv_share_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.cancel();
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the TV order: 0 WeChat friend, 1 WeChat moments, 2 QQ friend, 3
				// Weibo through MyShareNullActivity, 4 QQ zone. Any other position sends nothing
				// but still closes the dialog.
				switch (position) {
				case 0:
					shareWx(context, 0, url, title, content, logo_url,
							FriendContent);
					break;
				case 1:
					shareWx(context, 1, url, title, content, logo_url,
							FriendContent);
					break;
				case 2:
					shareQQ(context, 0, title, content, url, logo_url);
					break;
				case 3:
					Intent intent = new Intent(context,
							MyShareNullActivity.class);
					intent.putExtra("title", title);
					intent.putExtra("content", content);
					intent.putExtra("url", url);
					// Weibo receives BigImg under the logo_url key, while the other channels
					// receive logo_url.
					intent.putExtra("logo_url", BigImg);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(intent);
					break;
				case 4:
					shareQQ(context, 1, title, content, url, logo_url);
					break;
				}
				// Runs after every branch. The image download and send work continues in callbacks
				// or in the started activity after the dialog is gone.
				customDialog.cancel();
			}
		});
		return customDialog;
	}

	/**
	 * 调用微信分享
	 * 
	 * @param shareMode
	 *            分享方式（0-好友，1-朋友圈）
	 * @param url
	 *            资讯链接地址
	 * @param title
	 *            标题
	 * @param content
	 *            内容
	 * @param logo_url
	 *            缩略图地址
	 * @param FriendContent
	 *            朋友圈分享内容
	 */
	public void shareWx(Context context, int shareMode, String url,
			String title, String content, String logo_url, String FriendContent) {
		// A new helper is built for each tap. initWx must come before showWx, because showWx does
		// nothing while api is null.
		WXShareUtil shareUtil = new WXShareUtil(context, url, title, content,
				logo_url, FriendContent);
		shareUtil.initWx();
		shareUtil.showWx(shareMode);
	}

	/**
	 * 调用QQ分享
	 * 
	 * @param context
	 * @param shareMode
	 *            分享方式（0-好友，1-QQ空间）
	 * @param title
	 *            标题
	 * @param content
	 *            内容
	 * @param url
	 *            资讯地址
	 * @param logo_url
	 *            缩略图地址
	 */
	public void shareQQ(Context context, int shareMode, String title,
			String content, String url, String logo_url) {
		QQShareUtil qqUtil = new QQShareUtil(context);
		// logo_url must not be null here, since contains is called on it.
		String targetUrl = logo_url;
		if (!targetUrl.contains("http://") && !targetUrl.contains("https://")) {
			targetUrl = "http://media.example" + targetUrl;
		}
		// Modes other than 0 and 1 fall through, and nothing is shared.
		switch (shareMode) {
		case 0:
			qqUtil.shareToFriend(title, content, url, targetUrl);
			break;

		case 1:
			qqUtil.shareToQQzone(title, content, url, targetUrl);
			break;
		}
	}

	/**
	 * Adapter for the share grid. Each item is a map with a "tv" label and an "img" drawable id
	 * kept as a string.
	 */
	class MyShareAdatper extends BaseAdapter {
		private Context mContext; // 上下文
		private List<HashMap<String, String>> date; // 数据

		public MyShareAdatper(Context context,
				List<HashMap<String, String>> date) {
			super();
			this.mContext = context;
			this.date = date;
		}

		@Override
		public int getCount() {
			return date.size();
		}

		@Override
		public Object getItem(int position) {
			return date.get(position);
		}

		private class ViewHold {
			TextView tv;
			ImageView img;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHold holder;
			// A new cell is inflated only when no view is recycled. Its views are cached in a
			// ViewHold tag, so later calls skip the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHold();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.gridview_home_detail, null);

				holder.tv = (TextView) convertView
						.findViewById(R.id.tv_home_gridItem);
				holder.img = (ImageView) convertView
						.findViewById(R.id.img_home_gridItem);
				convertView.setTag(holder);

			} else {
				holder = (ViewHold) convertView.getTag();
			}

			holder.tv.setText("" + date.get(position).get("tv"));
			// The icon is set as the view's background, not as its image source, and its id is
			// parsed back from the map string.
			holder.img.setBackgroundResource(Integer.parseInt(""
					+ date.get(position).get("img")));
			return convertView;
		}
	}

}
