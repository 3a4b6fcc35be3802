/*
 * Holds one interest class with a name, a detail, a single url and a list of urls. The fields
 * start as empty strings and an empty ArrayList, so getUrl_list returns null only after
 * setUrl_list is given null.
 */
package com.brabeno.kindergarten.entity;

import java.util.ArrayList;
import java.util.List;

public class InterestClassInfo {

	private String name = "";
	private String detail = "";
	private String url = "";
	private List<String> url_list = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<String> getUrl_list() {
		return url_list;
	}

	/**
	 * Stores the reference instead of copying the items, so later changes to the passed list show
	 * here.
	 */
	public void setUrl_list(List<String> url_list) {
		this.url_list = url_list;
	}

}
