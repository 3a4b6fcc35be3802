/*
 * Creates and versions the local SQLite database, which holds one table of fengcai, school and
 * user id rows and one table of message rows with phone, school, count and kind columns. Any
 * version change drops both tables and recreates them empty.
 */
package com.brabeno.kindergarten.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "kankan.db";
	public static final String FENGCAI_TABLE = "fengCaiLove";
	public static final String MESSAGE_TABLE = "message_info";
	public static final int VERSION = 3;
	private final String CREATE_SQL_FENGCAI = "CREATE TABLE if not exists "
			+ FENGCAI_TABLE
			+ "(_id integer primary key autoincrement,fengcai_id varchar(20),school_id varchar(20),user_id varchar(20))";
	private final String CREATE_SQL_MESSAGE = "CREATE TABLE IF NOT EXISTS "
			+ MESSAGE_TABLE
			+ "(_id integer primary key autoincrement,phone text,school_id text,school_name text,count integer,kind text)";

	public SQLiteHelper(Context context) {
		// Raising VERSION makes SQLiteOpenHelper call onUpgrade on existing installs, which
		// discards all stored rows.
		super(context, DB_NAME, null, VERSION);
	}

	public SQLiteHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL_FENGCAI);
		db.execSQL(CREATE_SQL_MESSAGE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + FENGCAI_TABLE);
		// The message table still exists here, so IF NOT EXISTS skips it; it is recreated only by
		// the second onCreate after the drop below.
		onCreate(db);
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE);
		onCreate(db);
	}

}
