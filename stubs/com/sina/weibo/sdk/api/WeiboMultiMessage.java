// Stand-in for the Weibo SDK's WeiboMultiMessage: text, picture and web page of one post.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
	public ImageObject imageObject;
	public BaseMediaObject mediaObject;
}
