/*
 * Creates the app's SQLite schema: downloaded image URLs, the local user records with their login
 * flags, and per-user messages. It also offers a static lookup of the logged-in user. Both this
 * lookup and MessageContentProvider open "pelnetro.db" at version 1, so they share one set of
 * tables.
 */
package com.pelnetro.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类：图片缓存表、登录用户表、消息表
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 已下载图片
		db.execSQL("create table ImageUrl(id INTEGER PRIMARY KEY AUTOINCREMENT, imageUrl TEXT, imageType TEXT)");
		// 登录用户
		db.execSQL("create table WebUser(userId INTEGER, userName TEXT, mobile TEXT, password TEXT, headImage TEXT, autoLogin INTEGER, loginStatus INTEGER)");
		// 用户消息
		db.execSQL("create table messages(_id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, messageType INTEGER, messageTitle TEXT, messageContent TEXT, messageLink TEXT, messageStatus INTEGER, createTime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 获取当前登录用户的ID，未登录返回0
	 */
	public static int getLoginUserId(Context context) {
		// Stays 0 when no WebUser row has loginStatus 1, which is how callers tell that nobody is
		// logged in.
		int userId = 0;
		DBHelper dbHelper = new DBHelper(context, "pelnetro.db", null, 1);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select userId from WebUser where loginStatus=?", new String[] { "1" });
		// Only the first matching row is read; if several rows carried loginStatus 1, the one
		// SQLite returns first would win, since no order is given.
		if (cursor.moveToFirst()) {
			userId = cursor.getInt(0);
		}
		// Each call opens its own helper and database and closes them before returning, so no
		// connection outlives the lookup.
		cursor.close();
		db.close();
		return userId;
	}
}
