// Stand-in for the Weibo SDK's IWeiboDownloadListener: the user declined to install Weibo.
package com.sina.weibo.sdk.api.share;

public interface IWeiboDownloadListener {

	void onCancel();
}
