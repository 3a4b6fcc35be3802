/*
 * Holds one school's id and name as strings; these are the entries listed under an AreaSchool.
 */
package com.brabeno.kindergarten.entity;

/**
 * 区域下的学校
 */
public class AreaSchool_ {
	private String school_id;
	private String school_name;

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
}
