/*
 * Exposes the messages table through a ContentResolver. Query, insert, update and delete pass
 * straight to that table and use the URI only for change notification. Every write calls
 * notifyChange on the caller's URI, and every query registers that URI on its cursor, so open
 * cursors and content observers learn of changes to the inbox.
 */
package com.pelnetro.app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnetro.app.db.DBHelper;

/**
 * 用户消息内容提供者，数据存放在messages表
 */
public class MessageContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.pelnetro.app.provider.message";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messages");
	/**
	 * Must match the table created in DBHelper.onCreate.
	 */
	private static final String TABLE = "messages";

	private DBHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened on the first getReadableDatabase or
		// getWritableDatabase call.
		dbHelper = new DBHelper(getContext(), "pelnetro.db", null, 1);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the caller's URI, so a later notifyChange on that URI marks it for
		// requery.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Always the directory type, even for a URI that ends with a row id.
		return "vnd.android.cursor.dir/vnd.pelnetro.message";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value would
		// then end the returned URI.
		long id = db.insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// Built on CONTENT_URI, not on the URI passed in.
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Selection and its arguments go to SQLite unchanged; a null selection deletes every
		// message.
		int count = db.delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Scope also comes only from the selection, so callers narrow it themselves, for example
		// by _id.
		int count = db.update(TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
