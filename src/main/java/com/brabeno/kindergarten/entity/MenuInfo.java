/*
 * Holds one menu entry's name, kind and content strings and an int image.
 */
package com.brabeno.kindergarten.entity;

/**
 * 首页菜单项
 */
public class MenuInfo {
	private String name;
	private String kind;
	private String content;
	/**
	 * An int rather than a string like the other fields; it is 0 until set.
	 */
	private int image;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getImage() {
		return image;
	}

	public void setImage(int image) {
		this.image = image;
	}
}
