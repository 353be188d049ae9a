/*
 * Stores province areas in an SQLite table of numeric province id, name and sort value, through a
 * DAO bound to one SQLiteDatabase handed in by the caller. The static onCreate and onUpgrade build
 * or rebuild the table and are called from the open helper, while the instance methods insert,
 * delete and read rows. Writes go through buildContentFromArea and reads through
 * buildAreaFromCursor, which relies on the column order of names. Every instance method checks
 * db.isOpen() first and, when the database is closed, does nothing or returns null.
 */
package com.sina.radio.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.sina.radio.model.Area;

import java.util.ArrayList;

public class AreaDao {
	
	private static final String LOG_TAG = "AreaDao";
	
	private static final String TABLE_NAME = "area_table";
	
	public static class AreaColumns implements BaseColumns {
		
		public static final String PROVINCE_ID = "province_id";
		public static final String PROVINCE_NAME = "province_name";
		public static final String SORT = "sort";
		
	}
	
	
	/**
	 * Projection for queryAll; its order fixes the cursor indexes 0, 1 and 2 read in
	 * buildAreaFromCursor, so reorder both together.
	 */
	private String[] names = new String[] {
			AreaColumns.PROVINCE_ID,
			AreaColumns.PROVINCE_NAME,
			AreaColumns.SORT
	};
	
	private SQLiteDatabase db = null;
	
	public AreaDao(SQLiteDatabase db) {
		this.db =  db;
	}
	
	public static void onCreate(SQLiteDatabase db) {
		if (db.isOpen()) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ").append(TABLE_NAME).append("(")
			.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ")
			.append(AreaColumns.PROVINCE_ID).append(" INTEGER NOT NULL, ")
			.append(AreaColumns.PROVINCE_NAME).append(" TEXT, ")
			.append(AreaColumns.SORT).append(" INTEGER ")
			.append(");");
			db.execSQL(sql.toString());
		}
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (db.isOpen()) {
			// Drops the table with all stored areas before rebuilding it, so an upgrade keeps no
			// rows.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
	
	public void insert(Area area) {
		if (db.isOpen()) {
			ContentValues values = buildContentFromArea(area);
			db.insert(TABLE_NAME, null, values);
		}
	}
	
	/**
	 * Removes every row whose province_id equals pid; the table has no unique constraint, so all
	 * duplicates go as well.
	 */
	public void delete(int pid) {
		if (db.isOpen()) {
			db.delete(TABLE_NAME, 
					AreaColumns.PROVINCE_ID + " = ?", new String[] {String.valueOf(pid)});
		}
	}
	
	// Returns null when the database is not open
	public ArrayList<Area> queryAll() {
		ArrayList<Area> list = new ArrayList<Area>();
		if (db.isOpen()) {
			Cursor c = db.query(TABLE_NAME, names, null, null, null, null, null);
			while (c.moveToNext()) {
				Area areaInfo = buildAreaFromCursor(c);
				if (areaInfo != null) {
					list.add(areaInfo);
				}
			}
			c.close();
			return list;
		}
		return null;
	}
	
	// Returns null when the database is not open
	public ArrayList<Integer> findPids() {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        if (db.isOpen()) {
        	String[] mNames = new String[] { 
        			AreaColumns.PROVINCE_ID
        			};
        	// Ordered by the INTEGER province_id column, so ids come back in ascending numeric
        	// order, duplicates included.
        	Cursor c = db.query(TABLE_NAME, mNames, null, null, null, null, AreaColumns.PROVINCE_ID);
            while (c.moveToNext()) {
                int pid = c.getInt(0);
                idList.add(pid);
            }
            c.close();
            return idList;
        }
        return null;
    }
	
	private ContentValues buildContentFromArea(Area area) {
		ContentValues values = new ContentValues();
		values.put(AreaColumns.PROVINCE_ID, area.provinceId);
		values.put(AreaColumns.PROVINCE_NAME, area.provinceName);
		values.put(AreaColumns.SORT, area.sort);
		return values;
	}
	
	private Area buildAreaFromCursor(Cursor c) {
		Area area = null;
		if (c != null) {
			area = new Area();
			area.provinceId = c.getInt(0);
			area.provinceName = c.getString(1);
			area.sort = c.getInt(2);
		}
		return area;
	}

}
