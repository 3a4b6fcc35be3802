// Stand-in for UMeng push's message: a title, a text and the app's own "custom" payload.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

	public String title = "";
	public String text = "";
	public String custom = "";

	public UMessage() {
	}

	/** Reads "title", "text" and "custom" (a string, or an object kept as its JSON text). */
	public UMessage(JSONObject json) {
		title = json.optString("title", "");
		text = json.optString("text", "");
		custom = json.optString("custom", "");
	}
}
