/*
 * Keeps a local table of radio stations, one row per station with ids, names, urls, admin data,
 * province and FM frequency, and maps rows to and from Radio objects. The static onCreate and
 * onUpgrade build or rebuild the table for the open helper. insert, delete and update write rows
 * keyed by rid, and the query methods return lists filtered by info text or province id, or the
 * sorted rid values. buildContentFromRadio and buildRadioFromCursor do all the mapping, and the
 * cursor side depends on the column order of names. Reads return an empty list when the database
 * is closed, and writes do not check.
 */
package com.sina.radio.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.sina.radio.model.Radio;

import java.util.ArrayList;

public class RadioDao {
	
	private static final String LOG_TAG = "RadioDao";
	
	private static final String TABLE_NAME = "radio_table";

	/**
	 * Column names for radio_table; BaseColumns adds _ID, which the table declares as its INTEGER
	 * PRIMARY KEY but which no query here reads.
	 */
	public static class RadioColumns implements BaseColumns {
		//电台ID
		public static final String RID = "rid";
		//别名
		public static final String NAME = "name";
		//域名
		public static final String DOMAIN = "domain";
		//电台名称
		public static final String INFO = "info";
		//所属电台
		public static final String TAG = "tag";
		//电台来源
		public static final String SOURCE = "source";
		//全拼；音乐类
		public static final String MU = "mu";
		//是否推荐
		public static final String RECOMMEND = "recommend";
		//logo地址
		public static final String IMG_PATH = "img_path";
		//电台的uid
		public static final String UID = "radio_uid";
		//电台链接
		public static final String URL = "url";
		//管理员的UID
		public static final String ADMIN_UID = "admin_uid";
		//管理员网址
		public static final String ADMIN_URL = "admin_url";
		//省ID
		public static final String PROVINCE_ID = "province_id";
		//省全拼
		public static final String PROVINCE_SPELL = "province_spell";
		//直播地址
		public static final String LIVE_URL = "live_url";

		//FM频率
		public static final String FM = "fm";
	}
	
	/**
	 * Projection shared by the three list queries; its order fixes the cursor indexes 0 to 16 in
	 * buildRadioFromCursor, so a new column must be added to names, onCreate,
	 * buildContentFromRadio and buildRadioFromCursor together.
	 */
	private String[] names = new String[] {
			RadioColumns.RID,
			RadioColumns.NAME,
			RadioColumns.DOMAIN,
			RadioColumns.INFO,
			RadioColumns.TAG,
			RadioColumns.SOURCE,
			RadioColumns.MU,
			RadioColumns.RECOMMEND,
			RadioColumns.IMG_PATH,
			RadioColumns.UID,
			RadioColumns.URL,
			RadioColumns.ADMIN_UID,
			RadioColumns.ADMIN_URL,
			RadioColumns.PROVINCE_ID,
			RadioColumns.PROVINCE_SPELL,
			RadioColumns.LIVE_URL,
			RadioColumns.FM
	};
	
	private SQLiteDatabase db = null;
	
	public RadioDao(SQLiteDatabase db) {
		this.db =  db;
	}
	
	/**
	 * rid is TEXT NOT NULL although it is written and read as a number: SQLite keeps the value as
	 * text, and buildRadioFromCursor parses it back with Integer.valueOf.
	 */
	public static void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ").append(TABLE_NAME).append("(")
		.append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ")
		.append(RadioColumns.RID).append(" TEXT NOT NULL, ")
		.append(RadioColumns.NAME).append(" TEXT, ")
		.append(RadioColumns.DOMAIN).append(" TEXT, ")
		.append(RadioColumns.INFO).append(" TEXT, ")
		.append(RadioColumns.TAG).append(" TEXT, ")
		.append(RadioColumns.SOURCE).append(" TEXT, ")
		.append(RadioColumns.MU).append(" TEXT, ")
		.append(RadioColumns.RECOMMEND).append(" INTEGER, ")
		.append(RadioColumns.IMG_PATH).append(" TEXT, ")
		.append(RadioColumns.UID).append(" INTEGER, ")
		.append(RadioColumns.URL).append(" TEXT, ")
		.append(RadioColumns.ADMIN_UID).append(" INTEGER, ")
		.append(RadioColumns.ADMIN_URL).append(" TEXT, ")
		.append(RadioColumns.PROVINCE_ID).append(" INTEGER, ")
		.append(RadioColumns.PROVINCE_SPELL).append(" TEXT, ")
		.append(RadioColumns.LIVE_URL).append(" TEXT, ")
		.append(RadioColumns.FM).append(" TEXT ")
		.append(");");
		db.execSQL(sql.toString());
	}
	

	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table and every stored station before recreating it, including the seeded
		// default radio, which the helper's onUpgrade does not insert again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	public void insert(Radio radio) {
		ContentValues values = buildContentFromRadio(radio);
		db.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * rid is passed as a string and compared with the TEXT column, so it must be written exactly
	 * as stored, for example "99" and not "099".
	 */
	public void delete(String rid) {
		db.delete(TABLE_NAME, RadioColumns.RID + " = ?", new String[] {rid});
	}
	
	/**
	 * Overwrites every column of each row with the same rid, and of every such row if the rid is
	 * duplicated; it returns nothing, so a missing row goes unreported.
	 */
	public void update(Radio radio) {
		ContentValues values = buildContentFromRadio(radio);
		db.update(TABLE_NAME, values, 
				RadioColumns.RID + " = ?", new String[] {String.valueOf(radio.rid)});
	}
	
	public ArrayList<Radio> queryAll() {
		ArrayList<Radio> list = new ArrayList<Radio>();
		if (db.isOpen()) {
			Cursor c = db.query(TABLE_NAME, names, null, null, null, null, null);
			while (c.moveToNext()) {
				Radio radio = buildRadioFromCursor(c);
				if (radio != null) {
					list.add(radio);
				}
			}
			c.close();
		}
		return list;
	}
	
	public ArrayList<Radio> queryListByName(String queryStr) {
		ArrayList<Radio> list = new ArrayList<Radio>();
		if (db.isOpen()) {
			// Searches the info column, not name: queryStr "88.7" becomes "%88.7%" and matches any
			// info that contains it, and any % or _ in queryStr act as wildcards.
			Cursor c = db.query(TABLE_NAME, names, 
					RadioColumns.INFO + " like ?", 
					new String[] {"%" + queryStr + "%"}, null, null, null);
			while (c.moveToNext()) {
				Radio radio = buildRadioFromCursor(c);
				if (radio != null) {
					list.add(radio);
				}
			}
			c.close();
		}
		return list;
	}

	public ArrayList<Radio> queryListByPid(int pid) {
		ArrayList<Radio> list = new ArrayList<Radio>();
		if (db.isOpen()) {
			// String.valueOf(pid) is compared with the INTEGER province_id column; SQLite's column
			// affinity turns "1" into 1, so the values match.
			Cursor c = db.query(TABLE_NAME, names, 
					RadioColumns.PROVINCE_ID + " = ?", 
					new String[]{String.valueOf(pid)}, 
					null, null, null);
			while (c.moveToNext()) {
				Radio radio = buildRadioFromCursor(c);
				if (radio != null) {
					list.add(radio);
				}
			}
			c.close();
		}
		return list;
	}

	public ArrayList<Integer> findRadioIds() {
		ArrayList<Integer> idList = new ArrayList<Integer>();
		if (db.isOpen()) {
			String[] mNames = new String[] { RadioColumns.RID };
			// Sorted as text because rid is TEXT, so 10 comes before 9 in the result, and getInt
			// converts each value back to an int.
			Cursor c = db.query(TABLE_NAME, mNames, null, null, null, null, RadioColumns.RID);
			while (c.moveToNext()) {
				int rid = c.getInt(0);
				idList.add(rid);
			}
			c.close();
		}
		return idList;
	}
	
	private ContentValues buildContentFromRadio(Radio radio) {
		ContentValues values = new ContentValues();
		values.put(RadioColumns.RID, radio.rid);
		values.put(RadioColumns.NAME, radio.name);
		values.put(RadioColumns.DOMAIN, radio.domain);
		values.put(RadioColumns.INFO, radio.info);
		values.put(RadioColumns.TAG, radio.tag);
		values.put(RadioColumns.SOURCE, radio.source);
		values.put(RadioColumns.MU, radio.mu);
		values.put(RadioColumns.RECOMMEND, radio.recommend);
		values.put(RadioColumns.IMG_PATH, radio.imgPath);
		values.put(RadioColumns.UID, radio.uid);
		values.put(RadioColumns.URL, radio.url);
		values.put(RadioColumns.ADMIN_UID, radio.adminUid);
		values.put(RadioColumns.ADMIN_URL, radio.adminUrl);
		values.put(RadioColumns.PROVINCE_ID, radio.provinceId);
		values.put(RadioColumns.PROVINCE_SPELL, radio.provinceSpell);
		values.put(RadioColumns.LIVE_URL, radio.liveUrl);
		values.put(RadioColumns.FM, radio.fm);
		return values;
	}
	
	private Radio buildRadioFromCursor(Cursor c) {
		Radio radio = null;
		if (c != null) {
			radio = new Radio();
			// Integer.valueOf throws NumberFormatException for a rid that is not a decimal integer
			// string.
			radio.rid = Integer.valueOf(c.getString(0));
			radio.name = c.getString(1);
			radio.domain = c.getString(2);
			radio.info = c.getString(3);
			radio.tag = c.getString(4);
			radio.source = c.getString(5);
			radio.mu = c.getString(6);
			radio.recommend = c.getInt(7);
			radio.imgPath = c.getString(8);
			radio.uid = c.getInt(9);
			radio.url = c.getString(10);
			radio.adminUid = c.getInt(11);
			radio.adminUrl = c.getString(12);
			radio.provinceId = c.getInt(13);
			radio.provinceSpell = c.getString(14);
			radio.liveUrl = c.getString(15);
			radio.fm = c.getString(16);
		}
		return radio;
	}

}
