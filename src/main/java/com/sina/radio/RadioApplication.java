/*
 * Keeps one shared writable SQLite database, opened through DatabaseOpenHelper, in a static field,
 * and initialises RadioDataCache alongside it. getDataBase reopens it lazily whenever it is null
 * or closed, so closeDataBase can be called freely. The constructor only runs init.
 */
package com.sina.radio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sina.radio.data.RadioDataCache;
import com.sina.radio.db.DatabaseOpenHelper;

public class RadioApplication {

	private static SQLiteDatabase mDatabase = null;
	
	public final static boolean DEVELOPER_MODE = BuildConfig.DEBUG;

	public RadioApplication(Context aContext) {
		init(aContext);
	}

	public static void init(Context aContext) {
		SQLiteOpenHelper dbHelper = new DatabaseOpenHelper(aContext);
		try {
			// If opening fails the exception is only printed, mDatabase keeps its old value, and
			// the cache is still initialised.
			mDatabase = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		RadioDataCache.getInstance().initCache(aContext);
	}
	
	public static SQLiteDatabase getDataBase(Context aContext) {
		if (mDatabase == null || !mDatabase.isOpen()) {
			// Each reopen also runs initCache again.
			init(aContext);
		}
		return mDatabase;
	}
	
	public static void closeDataBase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
	}
}
