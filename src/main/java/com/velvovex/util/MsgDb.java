/*
 * Saves chat messages to a "chat" table in the local database named "jiajiao". getInstance shares
 * one object, which holds a writable database opened once in its constructor. Each SaveMsg call
 * inserts one row of four strings.
 */
package com.velvovex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MsgDb {

	private static MsgDb instance = null;
	private SQLiteDatabase db;
	private SqlLiteHelper helper;

	/**
	 * Only the first call's Context is used; later calls return the same object whatever Context
	 * they pass.
	 */
	public static MsgDb getInstance(Context cxt) {
		if (instance == null) {
			instance = new MsgDb(cxt);
		}
		return instance;
	}

	public MsgDb(Context cxt) {
		helper = new SqlLiteHelper(cxt);
		db = helper.getWritableDatabase();
	}

	public void SaveMsg(String name, String date, String text, String img) {		
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("date", date);
		cv.put("text", text);
		cv.put("img", img);
		db.insert("chat", null, cv);
	}

	/**
	 * 数据库的创建
	 */
	private class SqlLiteHelper extends SQLiteOpenHelper {
		private static final int DB_VERSION = 1;
		private static final String DB_NAME = "jiajiao";

		public SqlLiteHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All four columns are text, with no key, so identical messages are stored as separate
			// rows.
			db.execSQL("create table if not exists chat(name varchar, date varchar, text varchar, img varchar)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
