/*
 * Gives each subsystem a Logger bound to its own tag. Its instance methods pass that tag and the
 * message on to static level methods. Of those, only the error method that takes a Throwable
 * reaches android.util.Log; the other level methods have empty bodies, so their messages are
 * dropped. The two static debug overloads check isDebug before forwarding.
 */
package com.sina.radio.util;

import android.os.Environment;
import android.util.Log;

import java.util.Date;

/**
 * 控制台输出信息统一入口
 */
public final class Logger {
	private static final String TAG = "sinanews";
	private static final String AD_TAG = "sinanews-ad";
	private static final String UI_TAG = "sinanews-u";
	private static final String NET_TAG = "sinanews-n";
	private static final String IMAGE_TAG = "sinanews-image";
	private static final String DATA_TAG = "sinanews-d";
	private static final String PARSER_TAG = "sinanews-p";
	private static final String TEST_TAG = "sinanews-t";

	private final String tag;

	/**
	 * These are shared category loggers; UI, for example, logs under the tag "sinanews-u".
	 */
	public static final Logger UI = new Logger(UI_TAG);
	public static final Logger NET = new Logger(NET_TAG);
	public static final Logger DATA = new Logger(DATA_TAG);
	public static final Logger PARSER = new Logger(PARSER_TAG);
	public static final Logger IMAGE = new Logger(IMAGE_TAG);
	public static Logger TEST = new Logger(TEST_TAG);
	public static Logger ADTEST = new Logger(AD_TAG);

	/**
	 * Gates only the two static debug overloads; the instance debug method that takes a Throwable
	 * does not check it.
	 */
	private static boolean isDebug = false;

	public static void writeLog(String log) {
		try {
			String fileName = Environment.getDataDirectory().getAbsolutePath()
					+ "/" + "SinaRadioError" + new Date().toGMTString()
					+ ".log";
		} catch (Exception e) {

		}
	}

	private Logger(String tag) {
		this.tag = tag;
	}

	public static void debug(String msg) {
		if (isDebug)
			d(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		if (isDebug)
			d(tag, msg);
	}

	public void debug(String msg, Throwable tr) {
		d(tag, msg, tr);
	}

	public void error(String msg) {
		e(tag, msg);
	}

	/**
	 * This is the one path that produces output: Log.e with the message and the Throwable's stack
	 * trace.
	 */
	public void error(String msg, Throwable tr) {
		e(tag, msg, tr);
	}

	public void info(String msg) {
		i(tag, msg);
	}

	public void info(String msg, Throwable tr) {
		i(tag, msg, tr);
	}

	public void verbose(String msg) {
		v(tag, msg);
	}

	public void verbose(String msg, Throwable tr) {
		v(tag, msg, tr);
	}

	public void warn(String msg) {
		w(tag, msg);
	}

	public void warn(String msg, Throwable tr) {
		w(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
	}

	private static void d(String tag, String msg, Throwable tr) {
	}

	public static void e(String tag, String msg) {
	}

	private static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
	}

	private static void i(String tag, String msg, Throwable tr) {
	}

	public static void v(String tag, String msg) {
	}

	private static void v(String tag, String msg, Throwable tr) {
	}

	public static void w(String tag, String msg) {
	}

	private static void w(String tag, String msg, Throwable tr) {
	}

}
