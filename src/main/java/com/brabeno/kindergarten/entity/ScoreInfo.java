/*
 * Plain bean pairing a URL with a name and a creation-time string.
 */
package com.brabeno.kindergarten.entity;

public class ScoreInfo {

	/**
	 * All three fields start as empty strings, so the getters return non-null unless a setter is
	 * given null.
	 */
	private String url = "";
	private String name = "";
	private String create_time = "";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

}
