/*
 * Writes log rows through one static SQLiteDatabase handle. The handle is opened on first use
 * through LogDbHelper at schema version 1, then reused. It is reopened whenever it has been
 * closed.
 */
package com.baidu.music.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LogDbWriter {

	private static String DB_NAME = "acme_log.db";
	private static SQLiteDatabase database;

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public static long insert2(Context context, ContentValues insertValues) {
		return getDatabase(context).insert("logdatas", null, insertValues);
	}

	private static SQLiteDatabase getDatabase(Context context) {
		// A handle that has been closed is replaced, so callers never get a closed database from
		// here.
		if (database == null || !database.isOpen()) {
			database = new LogDbHelper(context, DB_NAME, 1)
					.getWritableDatabase();
		}
		return database;
	}
}
