/*
 * Holds process-wide static state shared across screens: display size, density and status-bar
 * height, plus page counters and touch flags. init must run from an Activity before the metrics
 * are read. It measures the display only while density, width or height is still zero, but resets
 * the page counters on every call. The page and first-show values have synchronized accessors,
 * while the other flags are plain statics with no locking.
 */
package com.sina.radio.util;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

public class Configure {

	// 如果手指按住屏幕移动，则需要将该状态设为true
	public static boolean isMove = false;

	public static boolean isChangingPage = false;

	// 是否第一次显示当前View
	public static boolean isFirstShowView = true;

	// 是否要取消DarkView
	public static boolean isDelDark = false;

	// 手机屏幕的分辨率
	public static int screenWidth = 0, screenHeight = 0;

	// 手机屏幕的密度
	public static float screenDensity = 0.0f;

	// 状态栏高度
	public static int statusBarHeight = 0;

	public static int viewHeight = 0;

	// 当前页面
	public static int currentPage = 0;

	// 当前实际显示的页面
	public static int currentShowPage = 0;
	// 总页数
	public static int countPages = 0;
	public static int removeItem = 0;

	// 页面状态
	public static int pageStat = 0;

	public static boolean isOnLongTouch = false;

	public static boolean isStateScroll = false;

	// true:右页面 false:左页面
	private static boolean rightViewFlag = true;

	public static void init(Activity context) {
		// The metrics are measured once. Later calls skip this block and keep the first values,
		// even if the display has changed since.
		if (screenDensity == 0.0f || screenWidth == 0 || screenHeight == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenDensity = dm.density;
			screenHeight = dm.heightPixels;
			screenWidth = dm.widthPixels;
			getStatusbarHeight(context);
		}

		// This reset runs on every call, so calling init again restarts page tracking at page 0
		// with zero pages.
		currentPage = 0;
		countPages = 0;
	}

	public static synchronized void setCountPages(int pageCounts) {
		countPages = pageCounts;
	}

	public static synchronized int getCountPages() {
		return countPages;
	}

	public static synchronized void setCurrentPage(int page) {
		currentPage = page;
	}

	public static synchronized int getCurrentPage() {
		return currentPage;
	}

	public static synchronized void setCurrentShowPage(int showPage) {
		currentShowPage = showPage;
	}

	public static synchronized int getCurrentShowPage() {
		return currentShowPage;
	}

	/**
	 * 获取状态栏的高度
	 */
	private static void getStatusbarHeight(Activity context) {
		try {
			// Reads the framework's internal status_bar_height dimension by reflection. If any
			// step fails, the exception is only printed and statusBarHeight keeps its previous
			// value, 0 on first use.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int heightId = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(heightId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * context.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getBounds().top
	 */
	public static int getCurrentTop() {
		// The top of the content area is taken to be the status-bar height, which is 0 if the
		// reflection lookup failed.
		return statusBarHeight;
	}

	/**
	 * context.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getBounds().bottom
	 */
	public static int getCurrentBottom() {
		// The bottom is the full display height in pixels as measured by init, and is 0 before
		// init has run.
		return screenHeight;
	}

	public static synchronized void setFirstShowView(boolean flag) {
		isFirstShowView = flag;
	}

	public static synchronized boolean getFirstShowView() {
		return isFirstShowView;
	}

	public static int getPageStat() {
		return pageStat;
	}

	public static void setPageStat(int stat) {
		pageStat = stat;
	}

	public static void setOnLongTouch(boolean isLongTouch) {
		isOnLongTouch = isLongTouch;
	}

	public static boolean isOnLongTouch() {
		return isOnLongTouch;
	}

	public static void setStateScroll(boolean stateScroll) {
		isStateScroll = stateScroll;
	}

	public static boolean isStateScroll() {
		return isStateScroll;
	}

	public static void setRightView(boolean isRightView) {
		rightViewFlag = isRightView;
	}

	public static boolean isRightView() {
		return rightViewFlag;
	}

}
