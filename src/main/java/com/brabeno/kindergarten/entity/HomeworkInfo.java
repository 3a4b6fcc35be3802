/*
 * Holds one homework record as strings: url, name, student name, time, image, comment, score and
 * content. Every field starts as an empty string, so getters return "" rather than null until a
 * setter is given null. homework_content has a setter but no getter.
 */
package com.brabeno.kindergarten.entity;

public class HomeworkInfo {

	/**
	 * The empty-string defaults let callers pass values to views or compare them without a null
	 * check.
	 */
	private String url = "";
	private String name = "";
	private String student_name = "";
	private String time = "";
	private String image = "";
	private String comment = "";
	private String score = "";
	private String homework_content = "";

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStudent_name() {
		return student_name;
	}

	public void setStudent_name(String student_name) {
		this.student_name = student_name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setHomework_content(String homework_content) {
		this.homework_content = homework_content;
	}

}
