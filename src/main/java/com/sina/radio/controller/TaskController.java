/*
 * A lazily built singleton links the image memory cache and the worker thread pool, and static
 * helpers resolve the cache, download and icon folders on external storage. getInstance must run
 * first, since the instance methods use the fields it fills. The cache and download folders are
 * created on first use and fall back to app or system cache folders when storage is unmounted or
 * creation fails. An image request checks memory first and queues its download task only on a
 * miss.
 */
package com.sina.radio.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sina.radio.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class TaskController {

	public static final int COLLECT_CHANNEL_ID=27;
	
	/**
	 * image buffer path
	 */
	public static final String PIC_CACHE = "/sina/radio/download/";
	/**
	 * Appended to the external storage root to form the icon folder path.
	 */
	public static final String PIC_ICON="/sina/radio/icon";
	
	private static TaskController instance = null;

	private Context mContext = null;
	private ImageViewUtils mImageViewUtils = null;
	private ThreadPool mThreadPool = null;

	/**
	 * Each static folder is resolved on the first getter call and then reused for the process.
	 */
	private static File TempFilesDirectory = null;// 缓存文件存放位置
	/**
	 * When storage is mounted this resolves to the same PIC_CACHE folder as TempFilesDirectory.
	 */
	private static File DownloadDirectory = null;// 缓存文件存放位置
	private static File iconDirectory = null;// 图片的存放位置

	private TaskController() {

	}

	public static File getCacheFilesDirectory(Context aContext) {
		// On the first call with a context, pick <storage root>/sina/radio/download/ when mounted,
		// creating it with mkdirs, or else the app cache dir. With a null context the field stays
		// null and null is returned.
		if (TempFilesDirectory == null) {
			if (aContext != null) {
				String status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					String fileName = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
					fileName += PIC_CACHE;
					TempFilesDirectory = new File(fileName);
					if (!TempFilesDirectory.exists()) {
						boolean result = TempFilesDirectory.mkdirs();
						if (!result) {
							TempFilesDirectory = aContext.getCacheDir();
						}
					}
				} else {
					TempFilesDirectory = aContext.getCacheDir();
				}
			}
		} else if (!TempFilesDirectory.exists()) {
			// The cached folder no longer exists, so recreate it with mkdir, which makes only the
			// last level. If that fails, fall back to the app cache dir, which needs a non-null
			// aContext.
			boolean result = TempFilesDirectory.mkdir();
			if (!result) {
				TempFilesDirectory = aContext.getCacheDir();
			}
		}
		return TempFilesDirectory;
	}

	public static File getDownloadDirectory() {
		// The fallback is the system download cache, and later removal of the folder is not
		// rechecked.
		if (DownloadDirectory == null) {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				String fileName = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				fileName += PIC_CACHE;
				DownloadDirectory = new File(fileName);
				if (!DownloadDirectory.exists()) {
					boolean result = DownloadDirectory.mkdirs();
					if (!result) {
						DownloadDirectory = Environment
								.getDownloadCacheDirectory();
					}
				}
			} else {
				DownloadDirectory = Environment.getDownloadCacheDirectory();
			}
		}
		return DownloadDirectory;
	}

	public static File getIconDirectory() {
		// With no mounted storage the field stays null, so null is returned and each later call
		// tries again. mkdir makes only the last level, so /sina/radio must already exist.
		if (iconDirectory == null) {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				String fileName = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				fileName += PIC_ICON;
				iconDirectory = new File(fileName);
				if (!iconDirectory.exists()) {
					iconDirectory.mkdir();
				}
			} else {
				Logger.DATA.error("getIconDirectory() error: no sdcard");
			}
		}
		return iconDirectory;
	}

	public static boolean hasSDCard(Context aContext) {
		String status = Environment.getExternalStorageState();
		// A read-only mount reports a different state and yields false.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Any non-null context replaces the stored one and refetches both singletons, which also
	 * refreshes the ImageViewUtils cache folder.
	 */
	public synchronized static TaskController getInstance(Context context) {
		if (instance == null) {
			instance = new TaskController();

			instance.mContext = context;
			instance.mImageViewUtils = ImageViewUtils.getInstance(context);
			instance.mThreadPool = ThreadPool.getInstance(context);
		}
		if (context != null) {
			instance.mContext = context;
			instance.mImageViewUtils = ImageViewUtils.getInstance(context);
			instance.mThreadPool = ThreadPool.getInstance(context);
		}
		return instance;
	}

	/**************************************************** 任务池 ****************************************************/
	public void pushTask(ATask aTask) {
		// A null task is dropped without effect.
		if (aTask != null) {
			mThreadPool.addTask(aTask);
		}
	}

	/**
	 * Ensure all the task in queue is empty and the worker thread is exit.
	 */
	public void releaseAllWorker() {
		mThreadPool.ReleaseAllWorker();
	}

	/**
	 * Ensure all the task in queue is empty but the worker thread is also
	 * running.
	 */
	public void resetAllWorker() {
		mThreadPool.ResetAllWorker();
	}

	/**
	 * Clear all the task in queue.
	 */
	public void popAllTask() {
		mThreadPool.cancelAllTask();
	}

	/**************************************************** 图片缓存 ****************************************************/

	public Bitmap getBitmapResource(GetImageTask aTask) {
		if (aTask == null) {
			return null;
		}
		// A hit returns the bitmap without queuing; a miss queues the task and returns null.
		Bitmap btp = mImageViewUtils.loadImageResource(aTask.getUrl());
		if (btp == null) {
			mThreadPool.addTask(aTask);
		}
		return btp;
	}

	public void releaseBitmapCacheAll() {
		// Every cached bitmap is recycled, so nothing still holding one may draw it afterwards.
		mImageViewUtils.clearCache();
	}

	public void releaseBitmapCache(Vector<String> needToClear) {
		// Recycles and removes the listed keys, empties the list, and also recycles and drops the
		// whole soft cache.
		mImageViewUtils.clearCache(needToClear);
	}

	public void releaseBitmapCache(String needToClear) {
		// Only the hard-cache entry for this key is recycled and removed; a soft-cached copy
		// stays.
		mImageViewUtils.clearCache(needToClear);
	}

	
	public void releaseBitmapCache(ArrayList<String> needToClear) {
		mImageViewUtils.clearCache(needToClear);
	}

}
