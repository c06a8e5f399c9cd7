/*
 * Opens the SQLite file that holds queued log rows and defines its only table, logdatas, with
 * columns _id, added_time, action and log_data. The table is created when the file is first
 * opened. Any version change drops the table and recreates it, so every stored row is lost. SQL
 * errors are logged and then rethrown, so opening the database fails rather than going on without
 * the table.
 */
package com.baidu.music.log;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.music.util.Logger;

class LogDbHelper extends SQLiteOpenHelper {

	public LogDbHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		Logger.d("LogDbHelper", "+++DatabaseHelper create new database!!!");
		createTable(sqLiteDatabase);
	}

	/**
	 * No migration is done: a version change from any version to any other runs dropTable and then
	 * createTable, leaving an empty table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int fromVersion,
			int toVersion) {
		Logger.d("LogDbHelper", "+++updateDatabase,fromVersion:" + fromVersion
				+ ",toVersion:" + toVersion);
		dropTable(sqLiteDatabase);
		createTable(sqLiteDatabase);
	}

	private void createTable(SQLiteDatabase sqLiteDatabase) {
		try {
			// IF NOT EXISTS turns a repeated call on an existing table into a no-op.
			sqLiteDatabase
							.execSQL("CREATE TABLE IF NOT EXISTS logdatas( "
									+ "_id INTEGER PRIMARY KEY, added_time INTEGER, action TEXT, log_data TEXT);");
		} catch (SQLException ex) {
			Logger.d("LogDbHelper", "++++couldn't create table in downloads database");
			// Rethrowing lets the exception escape the helper's create or upgrade step, so the
			// database open fails.
			throw ex;
		}
	}

	private void dropTable(SQLiteDatabase sqLiteDatabase) {
		try {
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "logdatas");
		} catch (SQLException ex) {
			Logger.d("LogDbHelper", "++++ouldn't drop table in downloads database");
			throw ex;
		}
	}

}
