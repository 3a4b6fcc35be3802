/*
 * Stores the signed-in user's account, session and current-school fields in a private
 * SharedPreferences file reached through a lazily created singleton. Each setter writes one key
 * and commits synchronously, so a getter called right afterwards sees the new value. Getters fall
 * back to an empty string or 0 when a key is absent; the school name is the one exception.
 */
package com.brabeno.kindergarten.sharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

public class UserInfo {
	public static String DATAFILENAME = "UserInfo";
	private Context mContext;
	private static UserInfo mUserInfo;
	public static SharedPreferences mSpf;

	private UserInfo(Context context) {
		this.mContext = context;
		mSpf = context.getSharedPreferences(DATAFILENAME, context.MODE_PRIVATE);
	}

	/**
	 * The first call, made while no instance exists, opens the file with its context, and later
	 * contexts are ignored. The handle is static and the file name is fixed, so every reader works
	 * on the same stored data.
	 */
	public static UserInfo getDefaultInstant(Context context) {
		if (null == mUserInfo) {
			mUserInfo = new UserInfo(context);
		}
		return mUserInfo;
	}

	public void setID(String id) {
		mSpf.edit().putString("id", id).commit();
	}

	public String getID() {
		return mSpf.getString("id", "");
	}

	public void setUserName(String userName) {
		mSpf.edit().putString("username", userName).commit();
	}

	public String getUserName() {
		return mSpf.getString("username", "");
	}

	public void setPassWord(String passWord) {
		mSpf.edit().putString("password", passWord).commit();
	}

	public String getPassWord() {
		return mSpf.getString("password", "");
	}

	/**
	 * The token stored here is the one AddSchoolLeftFragment sends with its city list request.
	 */
	public void setToken(String token) {
		mSpf.edit().putString("token", token).commit();
	}

	public String getToken() {
		return mSpf.getString("token", "");
	}

	public void setIdentity_State(int identityState) {
		mSpf.edit().putInt("identity_state", identityState).commit();
	}

	/**
	 * Returns 0 when no identity state has been stored.
	 */
	public int getIdentity_State() {
		return mSpf.getInt("identity_state", 0);
	}

	public void setNickName(String nickName) {
		mSpf.edit().putString("nickname", nickName).commit();
	}

	public String getNickName() {
		return mSpf.getString("nickname", "");
	}

	public void setHeadUrl(String headUrl) {
		mSpf.edit().putString("headurl", headUrl).commit();
	}

	public String getHeadUrl() {
		return mSpf.getString("headurl", "");
	}

	public void setCurrentSchoolName(String currentSchoolName) {
		mSpf.edit().putString("schoolname", currentSchoolName).commit();
	}

	/**
	 * Unlike the other string getters, this one falls back to a fixed non-empty name, so callers
	 * get a display label before any school is chosen.
	 */
	public String getCurrentSchoolName() {
		return mSpf.getString("schoolname", "幼儿园");
	}

	public void setCurrentSchoolId(String currentSchoolId) {
		mSpf.edit().putString("schoolid", currentSchoolId).commit();
	}

	public String getCurrentSchoolId() {
		return mSpf.getString("schoolid", "");
	}
	
	public void setCurrentSchoolState(String currentSchoolState) {
		mSpf.edit().putString("schoolstate", currentSchoolState).commit();
	}
	
	public String getCurrentSchoolState() {
		return mSpf.getString("schoolstate", "");
	}

	public void setServicePhone(String servicePhone) {
		mSpf.edit().putString("servicephone", servicePhone).commit();
	}

	public String getServicePhone() {
		return mSpf.getString("servicephone", "");
	}
	
	/**
	 * The flag is stored as a string rather than a boolean, so callers compare it against whatever
	 * text they wrote; an unset flag reads as empty.
	 */
	public void setIsFirstType(String isFirstType){
		mSpf.edit().putString("isfirsttype", isFirstType).commit();
	}
	
	public String getIsFirstType(){
		return mSpf.getString("isfirsttype", "");
	}
	
	public void setRedCount(int redCount) {
		mSpf.edit().putInt("redcount", redCount).commit();
	}

	/**
	 * Returns 0 before any count is stored.
	 */
	public int getRedCount() {
		return mSpf.getInt("redcount", 0);
	}
	
	public void setSaveNativeVideo(String nativeVideo){
		mSpf.edit().putString("native_video", nativeVideo).commit();
	}
	
	public String getSaveNativeVideo(){
		return mSpf.getString("native_video", "");
	}

}
