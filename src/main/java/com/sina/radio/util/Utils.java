/*
 * Static helpers that share no state: date strings, connectivity checks, a broadcast of the
 * account state, reminder times, package and device lookups, dip conversion, free storage and
 * caching bitmaps. Those that need a Context take it as an argument.
 */
package com.sina.radio.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens, services and data classes.
 */
public class Utils {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/** Today as yyyy-MM-dd. */
	public static String getCurDateStr() {
		// A fresh formatter per call means no SimpleDateFormat instance is shared across threads.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	/** Millis of a "yyyy-MM-dd HH:mm:ss" string, 0 when it does not parse. */
	public static long getDateTimeMillsByDateStr(String dateTime) {
		try {
			// Parsed in the default time zone; a string with only the date part fails to parse and
			// gives 0.
			return new SimpleDateFormat(DATE_FORMAT + " HH:mm:ss", Locale.US).parse(dateTime).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// No active network gives null, which counts as disconnected.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/** Tells the screens that the Weibo account signed in (true) or out (false). */
	public static void sendWeiboBC(Context context, boolean isLogin) {
		// Receivers must register for the "weibo_account" action and read the boolean extra
		// "is_login".
		Intent intent = new Intent("weibo_account");
		intent.putExtra("is_login", isLogin);
		context.sendBroadcast(intent);
	}

	/** "HH:mm" as {hour, minute}. */
	public static int[] convertTime(String time) {
		String[] parts = time.trim().split(":");
		// " 7:05 " splits into "7" and "05", giving {7, 5}; a string without a colon throws
		// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
		return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
	}

	/** Moves the calendar to the next time hour:minute occurs after now. */
	public static void remindLater(Calendar calendar, int hour, int minute) {
		long from = System.currentTimeMillis();
		calendar.setTimeInMillis(from);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// A time equal to now or already past moves to the same time tomorrow: at 09:00, a request
		// for 08:30 moves a day ahead, while one for 09:30 stays today.
		if (calendar.getTimeInMillis() <= from) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The device id, "" when the phone does not give it (no permission, no telephony). */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm == null ? null : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static int convertDip2Px(Context context, float dip) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
		// which becomes 5 instead of 4.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Free space of the external storage, in KB. */
	public static long getSDCardAvailableSpace() {
		return getAvailableSpace(Environment.getExternalStorageDirectory());
	}

	/** Free space of the internal storage, in KB. */
	public static long getSystemAvailableSpace() {
		return getAvailableSpace(Environment.getDataDirectory());
	}

	private static long getAvailableSpace(File dir) {
		StatFs stat = new StatFs(dir.getPath());
		// Blocks are multiplied by block size as longs before dividing by 1024, so large volumes
		// do not overflow, and the division truncates to whole KB.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024;
	}

	/** Writes the bitmap as name.png into the cache folder; its path, or null when it can't be written. */
	public static String saveBitmap2Cache(Context context, Bitmap bitmap, String name) {
		if (bitmap == null) {
			return null;
		}
		File file = new File(context.getCacheDir(), name + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// Closing in finally frees the file even if compress throws; an IOException from
				// close also returns null.
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}
}
