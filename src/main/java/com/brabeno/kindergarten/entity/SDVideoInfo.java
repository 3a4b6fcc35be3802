/*
 * Holds the file path of one local video as a plain bean.
 */
package com.brabeno.kindergarten.entity;

/**
 * 本地视频
 */
public class SDVideoInfo {

	private String filePath;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
