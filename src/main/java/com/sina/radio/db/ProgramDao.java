/*
 * Stores saved programs, one row per radio id and program name, with begin and end times, a live
 * url, a province id and the date of the last reminder. Delete and update match rows on rid and
 * name together, while reads come back as ProgramInfo lists through buildProgramFromCursor.
 * queryAllForNoti builds on queryAll to pick the programs not yet reminded today by comparing
 * last_noti_date with the current date string from Utils. Writes do not check db.isOpen(), while
 * reads return an empty list when the database is closed.
 */
package com.sina.radio.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.sina.radio.model.ProgramInfo;
import com.sina.radio.util.Utils;

import java.util.ArrayList;

public class ProgramDao {
	
	private static final String LOG_TAG = "FavoriteDao";
	
	private static final String TABLE_NAME = "fav_radio";
	
	/**
	 * This order fixes the cursor indexes 0 to 6 used in buildProgramFromCursor.
	 */
	private String[] names = new String[] {
			ProgramColumns.RID,
			ProgramColumns.NAME,
			ProgramColumns.BEGIN_TIME,
			ProgramColumns.END_TIME,
			ProgramColumns.LIVE_URL,
			ProgramColumns.LAST_NOTI_DATE,
			ProgramColumns.PROVINCE_ID
	};
	
	private SQLiteDatabase db = null;
	
	public ProgramDao(SQLiteDatabase db) {
		this.db =  db;
	}
	
	/**
	 * Unlike AreaDao.onCreate, this runs without an isOpen check. rid is declared TEXT, so integer
	 * rids are stored as text and read back through Integer.valueOf.
	 */
	public static void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_NAME).append("(")
		.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ")
		.append(ProgramColumns.RID).append(" TEXT NOT NULL, ")
		.append(ProgramColumns.NAME).append(" TEXT, ")
		.append(ProgramColumns.BEGIN_TIME).append(" TEXT, ")
		.append(ProgramColumns.END_TIME).append(" TEXT, ")
		.append(ProgramColumns.LIVE_URL).append(" TEXT, ")
		.append(ProgramColumns.LAST_NOTI_DATE).append(" TEXT, ")
		.append(ProgramColumns.PROVINCE_ID).append(" INTEGER")
		.append(");");
		db.execSQL(sql.toString());
	}
	
	public static class ProgramColumns implements BaseColumns {
		//电台ID
		public static final String RID = "rid";
		//节目名
		public static final String NAME = "name";
		//开始时间
		public static final String BEGIN_TIME = "begin_time";
		//结束时间
		public static final String END_TIME = "end_time";
		//直播地址
		public static final String LIVE_URL = "live_url";
		//最后提醒时间
		public static final String LAST_NOTI_DATE = "last_noti_date";
		//省ID
		public static final String PROVINCE_ID = "province_id";
	}
	
	/**
	 * Drops the table with every saved program before recreating it, so an upgrade loses them.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails; nothing
	 * enforces unique rid and name, so repeated inserts add duplicate rows.
	 */
	public long insert(ProgramInfo proInfo) {
		ContentValues values = buildContentFromProgram(proInfo);
		return db.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Returns the number of deleted rows, which is 0 when no row matches both rid and name.
	 */
	public int delete(String rid, String name) {
		return db.delete(TABLE_NAME, ProgramColumns.RID + " = ? and " 
				+ ProgramColumns.NAME + " = ?",
				new String[] {rid, name});
	}
	
	public void update(ProgramInfo proInfo) {
		ContentValues values = buildContentFromProgram(proInfo);
		// Matches on rid and name together, as delete does, so only that program is overwritten.
		db.update(TABLE_NAME, values, ProgramColumns.RID + " = ? and " + ProgramColumns.NAME + " = ?",
				new String[] {String.valueOf(proInfo.rid), proInfo.name});
	}
	
	/**
	 * Writes every column from proInfo, not only last_noti_date, so fields left unset in proInfo
	 * overwrite the stored ones too; returns the number of rows updated.
	 */
	public int updateLastNotiDate(ProgramInfo proInfo) {
		ContentValues values = buildContentFromProgram(proInfo);
		return db.update(TABLE_NAME, values, 
				ProgramColumns.RID + " = ? and " + ProgramColumns.NAME + " = ?",
				new String[] {String.valueOf(proInfo.rid), proInfo.name});
	}
	
	/**
	 * Synchronized on this DAO, unlike the other queries; returns an empty list, never null, when
	 * the database is closed.
	 */
	public synchronized ArrayList<ProgramInfo> queryAll() {
		ArrayList<ProgramInfo> list = new ArrayList<ProgramInfo>();
		if (db.isOpen()) {
			Cursor c = db.query(TABLE_NAME, names, null, null, null, null, null);
			while (c.moveToNext()) {
				ProgramInfo proInfo = buildProgramFromCursor(c);
				if (proInfo != null) {
					list.add(proInfo);
				}
			}
			c.close();
		}
		return list;
	}
	
	public ArrayList<ProgramInfo> queryAllForNoti() {
		ArrayList<ProgramInfo> list = new ArrayList<ProgramInfo>();
		String curDate = Utils.getCurDateStr();
		ArrayList<ProgramInfo> all = queryAll();
		for (int i = 0; i < all.size(); i++) {
			// Every row needs a non-null last_noti_date here, in the same string form as
			// Utils.getCurDateStr(); a row dated today is skipped, and any other value, such as
			// yesterday's date, is kept.
			if (!all.get(i).lastNotiDate.equals(curDate)) {
				list.add(all.get(i));
			}
		}
		return list;
	}

	public ArrayList<ProgramInfo> queryListByName(String name) {
		ArrayList<ProgramInfo> list = new ArrayList<ProgramInfo>();
		if (db.isOpen()) {
			// Substring match: for name "news" the argument becomes "%news%", and any % or _
			// inside name also act as LIKE wildcards.
			Cursor c = db.query(TABLE_NAME, names, 
					ProgramColumns.NAME + " like ?", 
					new String[] {"%" + name + "%"}, null, null, null);
			while (c.moveToNext()) {
				ProgramInfo proInfo = buildProgramFromCursor(c);
				if (proInfo != null) {
					list.add(proInfo);
				}
			}
			c.close();
		}
		return list;
	}
	
	public ArrayList<ProgramInfo> queryListByRid(int rid) {
		ArrayList<ProgramInfo> list = new ArrayList<ProgramInfo>();
		if (db.isOpen()) {
			Cursor c = db.query(TABLE_NAME, names, 
					ProgramColumns.RID + " = ?", new String[]{String.valueOf(rid)}, null, null, null);
			while (c.moveToNext()) {
				ProgramInfo proInfo = buildProgramFromCursor(c);
				if (proInfo != null) {
					list.add(proInfo);
				}
			}
			c.close();
		}
		return list;
	}
	
	public ArrayList<Integer> findRadioIds() {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        if (db.isOpen()) {
        	String[] mNames = new String[] { 
        			ProgramColumns.RID
        			};
        	// rid is a TEXT column, so ORDER BY sorts as text: rids 9 and 10 come back as 10 then
        	// 9, and getInt converts each back to a number.
        	Cursor c = db.query(TABLE_NAME, mNames, null, null, null, null, ProgramColumns.RID);
            while (c.moveToNext()) {
                int rid = c.getInt(0);
                idList.add(rid);
            }
            c.close();
        }
        return idList;
    }
	
	private ContentValues buildContentFromProgram(ProgramInfo proInfo) {
		ContentValues values = new ContentValues();
		values.put(ProgramColumns.RID, proInfo.rid);
		values.put(ProgramColumns.NAME, proInfo.name);
		values.put(ProgramColumns.BEGIN_TIME, proInfo.beginTime);
		values.put(ProgramColumns.END_TIME, proInfo.endTime);
		values.put(ProgramColumns.LIVE_URL, proInfo.liveUrl);
		values.put(ProgramColumns.LAST_NOTI_DATE, proInfo.lastNotiDate);
		values.put(ProgramColumns.PROVINCE_ID, proInfo.provinceId);
		return values;
	}
	
	private ProgramInfo buildProgramFromCursor(Cursor c) {
		ProgramInfo proInfo = null;
		if (c != null) {
			proInfo = new ProgramInfo();
			// Integer.valueOf throws NumberFormatException if the stored rid is not a decimal
			// integer string.
			proInfo.rid = Integer.valueOf(c.getString(0));
			proInfo.name = c.getString(1);
			proInfo.beginTime = c.getString(2);
			proInfo.endTime = c.getString(3);
			proInfo.liveUrl = c.getString(4);
			proInfo.lastNotiDate = c.getString(5);
			proInfo.provinceId = c.getInt(6);
		}
		return proInfo;
	}

}
