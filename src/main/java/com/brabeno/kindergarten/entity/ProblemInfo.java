/*
 * Holds one question and its answer as strings. The question side has the asker's school, name,
 * photo, content, time and image, plus level and answer_no. The answer side has the teacher's name
 * and photo and the answer's content, image and time. Fields are plain values with no parsing or
 * validation, and all start null. id has a setter but no getter, so it can be stored but not read
 * through this class.
 */
package com.brabeno.kindergarten.entity;

/**
 * 提问（问题字段）与回答（回答字段）
 */
public class ProblemInfo {
	private String id;
	private String myschool_name;
	private String userName;
	private String userPhoto;
	private String problemContent;
	private String problemTime;
	private String problemImage;
	/**
	 * level and answer_no are raw strings; nothing here converts or checks them.
	 */
	private String level;
	private String answer_no;
	/**
	 * The fields from here on describe the answer and stay null until set.
	 */
	private String teacherName;
	private String teacherphoto;
	private String answerContent;
	private String answerImage;
	private String answerTime;

	public void setId(String id) {
		this.id = id;
	}

	public String getMyschool_name() {
		return myschool_name;
	}

	public void setMyschool_name(String myschool_name) {
		this.myschool_name = myschool_name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getProblemContent() {
		return problemContent;
	}

	public void setProblemContent(String problemContent) {
		this.problemContent = problemContent;
	}

	public String getProblemTime() {
		return problemTime;
	}

	public void setProblemTime(String problemTime) {
		this.problemTime = problemTime;
	}

	public String getProblemImage() {
		return problemImage;
	}

	public void setProblemImage(String problemImage) {
		this.problemImage = problemImage;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getAnswer_no() {
		return answer_no;
	}

	public void setAnswer_no(String answer_no) {
		this.answer_no = answer_no;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getTeacherphoto() {
		return teacherphoto;
	}

	public void setTeacherphoto(String teacherphoto) {
		this.teacherphoto = teacherphoto;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(String answerContent) {
		this.answerContent = answerContent;
	}

	public String getAnswerImage() {
		return answerImage;
	}

	public void setAnswerImage(String answerImage) {
		this.answerImage = answerImage;
	}

	public String getAnswerTime() {
		return answerTime;
	}

	public void setAnswerTime(String answerTime) {
		this.answerTime = answerTime;
	}
}
