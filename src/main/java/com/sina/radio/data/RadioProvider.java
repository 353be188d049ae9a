/*
 * Wraps the app's SQLite database for areas, radios and appointment programs, and hands each table
 * to its own DAO. All three DAOs share the database handle taken from RadioApplication in the
 * constructor; only getRadiosByName reopens it when it is closed. Writes run inside a transaction
 * and report failure through the return value (-1, null or an early return) instead of throwing
 * SQLException. Most methods first check that the database is open.
 */
package com.sina.radio.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sina.radio.RadioApplication;
import com.sina.radio.db.AreaDao;
import com.sina.radio.db.DatabaseOpenHelper;
import com.sina.radio.db.ProgramDao;
import com.sina.radio.db.RadioDao;
import com.sina.radio.model.Area;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;

import java.util.ArrayList;

public class RadioProvider {

	private static final String TAG = "RadioProvider";

	private SQLiteDatabase mDatabase = null;

	private RadioDao mRadioDao;

	private AreaDao mAreaDao;

	private ProgramDao mProDao;

	public RadioProvider(Context ctx) {
		mDatabase = RadioApplication.getDataBase(ctx);
		mRadioDao = new RadioDao(mDatabase);
		mAreaDao = new AreaDao(mDatabase);
		mProDao = new ProgramDao(mDatabase);
	}

	public void insertRadios(ArrayList<Radio> radios) {
		if (radios == null || radios.size() == 0)
			return;
		if (!mDatabase.isOpen())
			return;
		try {

			// Stored ids are read once before the loop, and any radio whose rid is already in that
			// list is skipped, so running again with the same data inserts nothing new.
			ArrayList<Integer> rids = mRadioDao.findRadioIds();

			mDatabase.beginTransaction();
			for (Radio radio : radios) {
				if (!rids.contains(radio.rid)) {
					mRadioDao.insert(radio);
				}
			}
			// Without this call, the endTransaction in finally rolls back every insert made in the
			// loop; the same rollback happens when an SQLException is caught.
			mDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			mDatabase.endTransaction();
		}
	}

	/**
	 * Reopens through DatabaseOpenHelper when closed. Returns an empty list if the query fails or
	 * the database cannot be opened. The shared database stays open for later writes.
	 */
	public synchronized ArrayList<Radio> getRadiosByName(Context context, String name) {
		ArrayList<Radio> list = new ArrayList<Radio>();
		try {
			if (!mDatabase.isOpen()) {
				SQLiteOpenHelper mOpenHelper = new DatabaseOpenHelper(context);
				mDatabase = mOpenHelper.getReadableDatabase();
			}
			if (mDatabase.isOpen()) {
				// Rebuilt so the radio DAO uses the handle just obtained; later calls through
				// mRadioDao use it too.
				mRadioDao = new RadioDao(mDatabase);
				list = mRadioDao.queryListByName(name);
			}
		} catch (SQLException e) {
		}
		return list;
	}

	public ArrayList<Radio> getRadiosByProvinceId(int provinceId) {
		return mRadioDao.queryListByPid(provinceId);
	}

	public void insertAreas(ArrayList<Area> list) {
		if (!mDatabase.isOpen())
			return;
		try {
			// Applies the same skip-existing rule as insertRadios, keyed on provinceId.
			ArrayList<Integer> pids = mAreaDao.findPids();
			mDatabase.beginTransaction();
			for (Area area : list) {
				if (!pids.contains(area.provinceId)) {
					mAreaDao.insert(area);
				}
			}
			mDatabase.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// endTransaction is called only while the database is still open.
			if (mDatabase.isOpen()) {
				mDatabase.endTransaction();
			}
		}
	}

	public ArrayList<Area> getAreas() {
		return mAreaDao.queryAll();
	}

	/**
	 * Returns null when the database is closed or the query throws SQLException.
	 */
	public ArrayList<ProgramInfo> getAppointmentPrograms() {
		if (!mDatabase.isOpen()) {
			return null;
		}
		try {
			ArrayList<ProgramInfo> list;
			mDatabase.beginTransaction();
			list = mProDao.queryAll();
			mDatabase.setTransactionSuccessful();
			return list;
		} catch (SQLException e) {
			return null;
		} finally {
			if (mDatabase.isOpen()) {
				mDatabase.endTransaction();
			}
		}
	}

	public ArrayList<ProgramInfo> getNotiAppointmentPrograms() {
		ArrayList<ProgramInfo> list = null;
		// Returns null when there is no open database. When the query throws, it returns the empty
		// list created just before, because the assignment from the DAO never happens.
		if (mDatabase != null && mDatabase.isOpen()) {
			list = new ArrayList<ProgramInfo>();
			try {
				mDatabase.beginTransaction();
				list = mProDao.queryAllForNoti();
				mDatabase.setTransactionSuccessful();
				return list;
			} catch (SQLException e) {
				return list;
			} finally {
				if (mDatabase.isOpen()) {
					mDatabase.endTransaction();
				}
			}
		}
		return list;
	}

	/**
	 * Returns the id ProgramDao.insert gives back, or -1 on a closed database or an SQLException.
	 */
	public long addAppointmentProgram(ProgramInfo proInfo) {
		if (!mDatabase.isOpen()) {
			return -1;
		}
		try {
			long id;
			mDatabase.beginTransaction();
			id = mProDao.insert(proInfo);
			mDatabase.setTransactionSuccessful();
			return id;
		} catch (SQLException e) {
			return -1;
		} finally {
			if (mDatabase.isOpen()) {
				mDatabase.endTransaction();
			}
		}
	}

	/**
	 * Returns the DAO's result widened to long, or -1 on a closed database or an SQLException.
	 */
	public long updateLastNotiDate(ProgramInfo proInfo) {
		if (!mDatabase.isOpen()) {
			return -1;
		}
		try {
			long id;
			mDatabase.beginTransaction();
			id = mProDao.updateLastNotiDate(proInfo);
			mDatabase.setTransactionSuccessful();
			return id;
		} catch (SQLException e) {
			return -1;
		} finally {
			if (mDatabase.isOpen()) {
				mDatabase.endTransaction();
			}
		}
	}

	/*
	 * @return 受影响的行数，数据库未打开或出错时返回-1
	 */
	public int deleteAppointmentProgram(ProgramInfo proInfo) {
		if (!mDatabase.isOpen()) {
			return -1;
		}
		try {
			int count;
			mDatabase.beginTransaction();
			// The DAO receives the rid converted to a string, together with the program name.
			count = mProDao.delete(proInfo.rid + "", proInfo.name);
			mDatabase.setTransactionSuccessful();
			return count;
		} catch (SQLException e) {
			return -1;
		} finally {
			if (mDatabase.isOpen()) {
				mDatabase.endTransaction();
			}
		}
	}

}
