/*
 * Holds one fee item's name, detail and price as text, shown as one row by PriceListAdapter.
 * Because price is text, no arithmetic is done on it here.
 */
package com.brabeno.kindergarten.entity;

/**
 * 收费项目
 */
public class PriceListInfo {
	private String name; // 项目名称
	private String detail; // 项目说明
	private String price; // 价格，带"￥"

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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
