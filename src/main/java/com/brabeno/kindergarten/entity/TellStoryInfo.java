/*
 * Plain bean for one story item: a name, an image URL and a voice URL, each null until its setter
 * runs.
 */
package com.brabeno.kindergarten.entity;

/**
 * 听故事
 */
public class TellStoryInfo {

	private String name;
	private String img_url;
	private String voice_url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public String getVoice_url() {
		return voice_url;
	}

	public void setVoice_url(String voice_url) {
		this.voice_url = voice_url;
	}
}
