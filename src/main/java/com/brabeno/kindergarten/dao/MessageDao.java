/*
 * Keeps badge counts for pushed messages in a local SQLite table, one row per phone, school_id and
 * kind. fetchMessage is the shared reader: it turns every matching row into a MessageNotice,
 * ordered by _id. isExistRed builds on it, and updata, insert and deleteRed write by the same
 * three-part key. insert does no check of its own, so callers choose between updata and insert,
 * for instance with isExistRed.
 */
package com.brabeno.kindergarten.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brabeno.kindergarten.db.SQLiteHelper;
import com.brabeno.kindergarten.entity.MessageNotice;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送消息角标
 */
public class MessageDao {
	private SQLiteHelper helper;

	public MessageDao(Context context) {
		helper = new SQLiteHelper(context);
	}

	/**
	 * selection and args go to SQLiteDatabase.query unchanged, so null for both returns every row.
	 * Placeholders in selection must match args one to one.
	 */
	public List<MessageNotice> fetchMessage(String selection, String[] args) {
		List<MessageNotice> list = new ArrayList<MessageNotice>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query(SQLiteHelper.MESSAGE_TABLE, null, selection, args, null, null, "_id");
		while (c.moveToNext()) {
			MessageNotice m = new MessageNotice();
			m.setPhone(c.getString(c.getColumnIndexOrThrow("phone")));
			m.setSchool_id(c.getString(c.getColumnIndexOrThrow("school_id")));
			m.setSchool_name(c.getString(c.getColumnIndexOrThrow("school_name")));
			m.setCount(c.getInt(c.getColumnIndexOrThrow("count")));
			m.setKind(c.getString(c.getColumnIndexOrThrow("kind")));
			list.add(m);
		}
		c.close();
		return list;
	}

	/**
	 * Only count changes. Returns the number of rows updated, which is 0 when no row has that key.
	 */
	public int updata(int count, String school_id, String kind, String phone) {
		ContentValues values = new ContentValues();
		values.put("count", count);
		return helper.getWritableDatabase().update(SQLiteHelper.MESSAGE_TABLE, values,
				"school_id=? and kind=? and phone=?", new String[] { school_id, kind, phone });
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the insert.
	 */
	public long insert(MessageNotice notice) {
		ContentValues values = new ContentValues();
		values.put("phone", notice.getPhone());
		values.put("school_id", notice.getSchool_id());
		values.put("school_name", notice.getSchool_name());
		values.put("count", notice.getCount());
		values.put("kind", notice.getKind());
		return helper.getWritableDatabase().insert(SQLiteHelper.MESSAGE_TABLE, null, values);
	}

	public boolean isExistRed(String phone, String school_id, String kind) {
		// Loads the matching rows in full only to test whether any exist; true when at least one
		// row has this key.
		return fetchMessage("phone=? and school_id=? and kind=?", new String[] { phone, school_id, kind }).size() > 0;
	}

	/**
	 * Returns the number of rows removed, so 0 means nothing matched.
	 */
	public int deleteRed(String phone, String school_id, String kind) {
		return helper.getWritableDatabase().delete(SQLiteHelper.MESSAGE_TABLE,
				"phone=? and school_id=? and kind=?", new String[] { phone, school_id, kind });
	}
}
