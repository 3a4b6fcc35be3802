/*
 * Carries one badge row between MessageDao and its callers: phone, school id and name, kind and an
 * int count. MessageDao fills every field from the table columns of the same names and writes them
 * all back on insert. updata changes only count.
 */
package com.brabeno.kindergarten.entity;

/**
 * 推送消息角标（message_info 表的一行）
 */
public class MessageNotice {
	private String phone;
	private String school_id;
	private String school_name;
	/**
	 * Defaults to 0 and is read and written as an integer column value.
	 */
	private int count;
	private String kind;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSchool_id() {
		return school_id;
	}

	public void setSchool_id(String school_id) {
		this.school_id = school_id;
	}

	public String getSchool_name() {
		return school_name;
	}

	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}
}
