/*
 * Holds one banner's name, path and url as plain strings, all null until set.
 */
package com.brabeno.kindergarten.entity;

/**
 * 首页轮播图
 */
public class Banner {
	private String name;
	private String path;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
