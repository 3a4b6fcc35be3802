/*
 * Records and counts the current user's likes of showcase entries in a local SQLite table, tying
 * each row to fengcai_id, school_id and the user id from UserInfo. Each method opens its own
 * database and closes it before returning.
 */
package com.brabeno.kindergarten.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabeno.kindergarten.db.SQLiteHelper;
import com.brabeno.kindergarten.entity.FengCaiInfo;
import com.brabeno.kindergarten.sharedPreferences.UserInfo;

/**
 * 校园风采点赞记录
 */
public class FengCaiDao {

	private SQLiteHelper helper;
	private UserInfo mUserInfo;

	public FengCaiDao(Context context) {
		helper = new SQLiteHelper(context);
		mUserInfo = UserInfo.getDefaultInstant(context);
	}

	/** 记录已赞 **/
	public void addFengCaiInfo(FengCaiInfo info) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fengcai_id", info.getId());
		values.put("school_id", info.getSchoolId());
		// The user id is read at call time, so a change of user in UserInfo applies to later
		// inserts.
		values.put("user_id", mUserInfo.getID());
		db.insert(SQLiteHelper.FENGCAI_TABLE, null, values);
		db.close();
	}

	/** 当前用户对此条风采的点赞记录数 **/
	public int queryActivityInfoAll(FengCaiInfo info) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from " + SQLiteHelper.FENGCAI_TABLE
				+ " where fengcai_id=? and user_id=?", new String[] { info.getId(), mUserInfo.getID() });
		int count = 0;
		// count(*) yields one row, so the 0 set above only remains if moveToFirst fails.
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return count;
	}
}
