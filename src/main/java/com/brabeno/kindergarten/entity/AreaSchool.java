/*
 * Holds one area with its schools: the area id, the area name and a list of AreaSchool_ entries.
 * area_id has a setter but no getter, so it can be stored but not read through this class.
 */
package com.brabeno.kindergarten.entity;

import java.util.List;

/**
 * 城市下的区域及其学校
 */
public class AreaSchool {
	private String area_id;
	private String area_name;
	private List<AreaSchool_> list;

	public void setArea_id(String area_id) {
		this.area_id = area_id;
	}

	public String getArea_name() {
		return area_name;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public List<AreaSchool_> getList() {
		return list;
	}

	public void setList(List<AreaSchool_> list) {
		this.list = list;
	}
}
