/*
 * Shares a title, summary, link and image URL as plain text through the system chooser; the two
 * public methods differ only in the chooser title.
 */
package com.brabeno.kindergarten.util;

import android.content.Context;
import android.content.Intent;

/**
 * QQ分享(系统分享)
 */
public class QQShareUtil {

	private Context context;

	public QQShareUtil(Context context) {
		this.context = context;
	}

	public void shareToFriend(String title, String summary, String targetUrl, String imageUrl) {
		share("分享到QQ好友", title, summary, targetUrl, imageUrl);
	}

	public void shareToQQzone(String title, String summary, String targetUrl, String imageUrl) {
		share("分享到QQ空间", title, summary, targetUrl, imageUrl);
	}

	private void share(String chooser, String title, String summary, String targetUrl, String imageUrl) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// All four values go into one text body, one per line; a null value appears as the word
		// null through string concatenation.
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + summary + "\n" + targetUrl + "\n" + imageUrl);
		Intent chooserIntent = Intent.createChooser(intent, chooser);
		// NEW_TASK lets a non-activity context start the chooser.
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooserIntent);
	}
}
