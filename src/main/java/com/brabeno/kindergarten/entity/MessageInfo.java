/*
 * Holds one message as strings. MessageAdapter shows name, title, content, date and image and
 * passes on title, identity and author_id. MessageDetailAdapter also reads type and url. id has a
 * setter but no getter, and all fields start null.
 */
package com.brabeno.kindergarten.entity;

/**
 * 消息
 */
public class MessageInfo {
	private String id;
	private String name;
	private String date;
	private String content;
	private String image;
	/**
	 * MessageDetailAdapter compares this to "1" to decide whether a click opens url.
	 */
	private String type;
	private String author_id;
	private String identity;
	private String title;
	private String url;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAuthor_id() {
		return author_id;
	}

	public void setAuthor_id(String author_id) {
		this.author_id = author_id;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
