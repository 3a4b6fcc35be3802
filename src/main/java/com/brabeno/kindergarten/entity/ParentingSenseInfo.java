/*
 * Holds one article's id, name, time and image url for ParentingSenseAdapter, all defaulting to
 * empty strings. time is passed to DateUtil.longToStringNoTime for display, and id is sent on as
 * the web view's id extra.
 */
package com.brabeno.kindergarten.entity;

public class ParentingSenseInfo {

	private String id = "";
	private String name = "";
	private String time = "";
	private String url = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
