package com.sina.radio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens, services and data classes.
 */
public class Utils {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/** Today as yyyy-MM-dd. */
	public static String getCurDateStr() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	/** Millis of a "yyyy-MM-dd HH:mm:ss" string, 0 when it does not parse. */
	public static long getDateTimeMillsByDateStr(String dateTime) {
		try {
			return new SimpleDateFormat(DATE_FORMAT + " HH:mm:ss", Locale.US).parse(dateTime).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
