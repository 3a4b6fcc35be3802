/*
 * Plain bean for one school entry, carrying its id, name, a state string and a selection flag.
 */
package com.brabeno.kindergarten.entity;

/**
 * 学校（我的学校、搜索结果）
 */
public class SchoolInfo {
	private String schoolId;
	private String schoolName;
	/**
	 * Starts as an empty string, so getSchoolState returns non-null until a caller passes null.
	 */
	private String schoolState = "";
	/**
	 * Defaults to false and changes only through setCheck.
	 */
	private boolean check;

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public String getSchoolState() {
		return schoolState;
	}

	public void setSchoolState(String schoolState) {
		this.schoolState = schoolState;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
