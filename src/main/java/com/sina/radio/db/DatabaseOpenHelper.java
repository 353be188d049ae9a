/*
 * Opens radio.db at schema version 9 and hands table creation and upgrade to the three DAOs. A
 * fresh database is also seeded with one area and one radio, both with province id 1.
 */
package com.sina.radio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sina.radio.R;
import com.sina.radio.data.SharedPreferenceData;
import com.sina.radio.model.Area;
import com.sina.radio.model.Radio;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "radio.db";
	/**
	 * Raising this makes the framework call onUpgrade, which drops and recreates all three tables
	 * empty; seeding runs only from onCreate.
	 */
	private static final int DATABASE_VERSION = 9;
	
	private Context context;
	
	public DatabaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		RadioDao.onCreate(db);
		AreaDao.onCreate(db);
		ProgramDao.onCreate(db);
		// Runs after the three CREATE TABLE calls, because the seed inserts need area_table and
		// radio_table to exist.
		initContent(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		RadioDao.onUpgrade(db, oldVersion, newVersion);
		AreaDao.onUpgrade(db, oldVersion, newVersion);
		ProgramDao.onUpgrade(db, oldVersion, newVersion);
	}
	
	private void initContent(SQLiteDatabase db) {
		RadioDao radioDao = new RadioDao(db);
		AreaDao areaDao = new AreaDao(db);
		areaDao.insert(initArea());
		radioDao.insert(initRadio(context));
	}
	
	/**
	 * Static and needing only a Context, so it can build the default radio without a helper
	 * instance.
	 */
	public static Radio initRadio(Context context) {
		Radio radio = new Radio();
		radio.rid = 99;
		radio.name = "中国国际广播电台HITFM";
		radio.domain = "fm887";
		radio.info = "中国国际广播电台HITFM|FM88.7";
		radio.uid = 0;
		radio.intro = "Hit FM，中国国际广播电台旗下国际流行音乐广播，北京FM88.7、上海FM87.9、广州FM88.5。";
		radio.provinceId = 1;
		radio.provinceSpell = "china";
		radio.liveUrl = "http://cdn.kandian.com/movies?cmd=play&id=1043512140&start=1387264803&end=1395040803&a=b";
		// a saved live url overrides the default one
		String hitfmBj = SharedPreferenceData.getStringSp(context, R.string.key_hitfm_liveurl);
		// A null or empty saved value leaves the built-in live url in place.
		if (hitfmBj != null && !"".equals(hitfmBj)) {
			radio.liveUrl = hitfmBj;
		}
		return radio;
	}
	
	private Area initArea() {
		Area area = new Area();
		area.provinceId = 1;
		area.provinceName = "中国";
		area.sort = 1;
		return area;
	}

}
