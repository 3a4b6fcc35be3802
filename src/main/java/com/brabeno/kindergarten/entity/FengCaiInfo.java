/*
 * Holds one showcase entry as strings: id, photo, name, time, love, is_love, address, school id,
 * content and media urls. FengCaiDao reads getId and getSchoolId to record likes. identity and
 * urlType have setters but no getters, so they can be stored but not read through this class. All
 * fields start null.
 */
package com.brabeno.kindergarten.entity;

/**
 * 校园风采
 */
public class FengCaiInfo {

	/**
	 * Used by FengCaiDao both as the stored fengcai_id and as the key when counting the current
	 * user's likes.
	 */
	private String id;
	private String photo;
	private String name;
	private String time;
	/**
	 * love and is_love are kept as raw strings; nothing here parses them.
	 */
	private String love;
	private String address;
	/**
	 * Stored by FengCaiDao.addFengCaiInfo as the school_id column.
	 */
	private String schoolId;
	private String identity;
	private String url;
	private String is_love;
	private String content;
	private String urlType;
	private String video_url;
	private String img_url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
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

	public String getLove() {
		return love;
	}

	public void setLove(String love) {
		this.love = love;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIs_love() {
		return is_love;
	}

	public void setIs_love(String is_love) {
		this.is_love = is_love;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUrlType(String urlType) {
		this.urlType = urlType;
	}

	public String getVideo_url() {
		return video_url;
	}

	public void setVideo_url(String video_url) {
		this.video_url = video_url;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}
}
