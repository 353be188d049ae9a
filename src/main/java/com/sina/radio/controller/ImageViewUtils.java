package com.sina.radio.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ImageViewUtils {

	/**
	 * Upper bound on strongly held bitmaps. Both maps start with an initial capacity of half this
	 * value (15).
	 */
	private static final int HARD_CACHE_CAPACITY = 30;
	private static final String LOG_TAG = "ImageViewUtils";

	public static ImageViewUtils instance = null;

	private File sdCardDirectory = null;// 图片的存放位置
 
	

	/**
	 * Static, so shared by every instance. It only receives bitmaps pushed out of the hard cache,
	 * and the VM may clear them when memory runs low.
	 */
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	// access-ordered; entries pushed out beyond the capacity move to the soft cache
	private final HashMap<String, Bitmap> sHardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		// removeEldestEntry runs after every put. Once the map holds more than HARD_CACHE_CAPACITY
		// (30) entries, the least recently used one moves to the soft cache, so at most 30 bitmaps
		// stay strongly held. For example, the 31st put pushes out the eldest entry.
		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {
				sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(
						eldest.getValue()));
				return true;
			} else
				return false;
		}
	};

	private ImageViewUtils() {

	}

	/**
	 * Every call resets the cache directory from the given context, so getBitmapFromFile reads
	 * from the directory set by the latest caller.
	 */
	public synchronized static ImageViewUtils getInstance(Context aContext) {
		if (instance == null) {
			instance = new ImageViewUtils();
		}
		instance.sdCardDirectory = TaskController
				.getCacheFilesDirectory(aContext);
		return instance;
	}

	/**
	 * Look up the specify Bitmap in the memory cache.
	 * 
	 * @param imgPath
	 *            The key of the image in the cache.
	 * @return the specify image's Bitmap.
	 *         null if it is not cached or has been recycled.
	 */
	public Bitmap loadImageResource(String imgPath) {
		// Returns null before lookup because ConcurrentHashMap.get throws on a null key.
		if (imgPath == null) {
			return null;
		}
		return getBitmapFromCache(imgPath);
	}

	/**
	 * Get the Bitmap from the SD card directly and don't put it into cached.
	 * 
	 * @param imgPath
	 *            The url of the image; nothing is read if it is empty.
	 * @param filepath
	 *            The file name of the image in the cache directory.
	 * @return the specify image's Bitmap.
	 *         null if file was not exist, could not be decoded or no enough memory.
	 */
	public Bitmap getBitmapFromFile(String imgPath, String filepath) {
		Bitmap btp = null;
		// 路径为空时直接返回
		if (imgPath == null || "".equals(imgPath.trim())) {
			return btp;
		}
		if (filepath == null || "".equals(filepath.trim())) {
			return btp;
		}
		FileInputStream fis = null;
		File filePic = new File(sdCardDirectory, filepath);
		// 如果存在文件
		if (filePic.exists()) {
			try {
				fis = new FileInputStream(filePic);
				btp = BitmapFactory.decodeStream(fis);
			} catch (OutOfMemoryError e) {
				Log.e(LOG_TAG, e.toString());
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, e.toString());
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, e.toString());
				}
			}
		}
		return btp;
	}

	/**
	 * Get the Bitmap from the SD card directly and don't put it into cached.
	 * 
	 * @param imgPath
	 *            The url of the image; nothing is read if it is empty.
	 * @param filepath
	 *            The file name of the image in the download directory.
	 * @return the specify image's Bitmap.
	 *         null if file was not exist or could not be decoded.
	 */
	public Bitmap getBitmapFromSD(String imgPath, String filepath) {
		Bitmap btp = null;
		if (imgPath == null || "".equals(imgPath.trim())) {
			return btp;
		}
		if (filepath == null || "".equals(filepath.trim())) {
			return btp;
		}
		FileInputStream fis = null;
		File filePic = new File(TaskController.getDownloadDirectory(), filepath);
		// 如果存在文件
		if (filePic.exists()) {
			try {
				fis = new FileInputStream(filePic);
				btp = BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, e.toString());
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, e.toString());
				}
			}

		}
		return btp;
	}

	/**
	 * Get the Bitmap from the SD card directly and don't put it into cached.
	 * 
	 * @param imgPath
	 *            The url of the image; nothing is read if it is empty.
	 * @param filepath
	 *            The file name of the image in the icon directory.
	 * @return the specify image's Bitmap.
	 *         null if file was not exist or could not be decoded.
	 */
	public Bitmap getBitmapFromIcon(String imgPath, String filepath) {
		Bitmap btp = null;
		if (imgPath == null || "".equals(imgPath.trim())) {
			return btp;
		}
		if (filepath == null || "".equals(filepath.trim())) {
			return btp;
		}
		FileInputStream fis = null;
		File filePic = new File(TaskController.getIconDirectory(), filepath);
		// 如果存在文件
		if (filePic.exists()) {
			try {
				fis = new FileInputStream(filePic);
				btp = BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, e.toString());
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					Log.e(LOG_TAG, e.toString());
				}
			}

		}
		return btp;
	}

	/**
	 * Delete the file from the icon directory.
	 * 
	 * @return true if the file was deleted.
	 */
	public boolean deleteBitmapFromIcon(String imgPath, String filepath) {
		boolean deleted = false;
		if (imgPath == null || "".equals(imgPath.trim())) {
			return deleted;
		}
		if (filepath == null || "".equals(filepath.trim())) {
			return deleted;
		}
		File filePic = new File(TaskController.getIconDirectory(), filepath);
		// 如果存在文件
		if (filePic.exists()) {
			// Also false when the file did not exist.
			deleted = filePic.delete();
		}
		return deleted;
	}

	/**************************** 图片缓存模块 ******************************/
	/**
	 * Put the Bitmap into memory cache.
	 * 
	 * @param key
	 *            The key for the Bitmap.
	 * @param bitmap
	 *            The Bitmap which will be cached.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		// A null bitmap is ignored; a lookup would treat it as a miss anyway.
		if (bitmap != null) {
			synchronized (sHardBitmapCache) {
				sHardBitmapCache.put(key, bitmap);
			}
		}
	}

	/**
	 * Get the Bitmap in memory cache,or in memory.
	 * 
	 * @param url
	 *            The key for the Bitmap.
	 * @return the Bitmap which stored in memory.
	 */
	private Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = null;
		synchronized (sHardBitmapCache) {
			bitmap = sHardBitmapCache.get(url);
			if (bitmap != null && !bitmap.isRecycled()) {
				// get() on this access-ordered map already moves the entry to the newest end. The
				// remove and put keep it there and never evict anything, because the size does not
				// grow.
				sHardBitmapCache.remove(url);
				sHardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}
		// A soft hit is returned as is and is not moved back into the hard cache.
		SoftReference<Bitmap> reference = sSoftBitmapCache.get(url);
		if (reference != null) {
			bitmap = reference.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
			// A soft entry that was cleared or recycled is dropped, so later lookups skip it at
			// once.
			sSoftBitmapCache.remove(url);
		}
		return null;
	}

	/**
	 * clear the all Bitmap in memory.
	 */
	public void clearCache() {
		synchronized (sHardBitmapCache) {
			Iterator<Bitmap> hardIter = sHardBitmapCache.values().iterator();
			while (hardIter.hasNext()) {
				Bitmap bmp = hardIter.next();
				if (bmp != null && !bmp.isRecycled()) {
					// Every cached bitmap is recycled, so callers must not draw any of them after
					// this.
					bmp.recycle();
				}
			}
			sHardBitmapCache.clear();
		}
		synchronized (sSoftBitmapCache) {
			Iterator<SoftReference<Bitmap>> softIter = sSoftBitmapCache
					.values().iterator();
			while (softIter.hasNext()) {
				Bitmap bmp = softIter.next().get();
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
			sSoftBitmapCache.clear();
		}
	}

	/**
	 * clear the specify Bitmap in memory.
	 * 
	 * @param needToClear
	 *            the list of the keys of the Bitmaps to clear; it is emptied
	 *            afterwards.
	 */
	public void clearCache(Vector<String> needToClear) {
		if (needToClear == null) {
			return;
		}
		// Soft entries are dropped without being recycled. Only keys in the list are recycled, and
		// only from the hard cache.
		sSoftBitmapCache.clear();
		synchronized (sHardBitmapCache) {
			Iterator<String> keyIter = needToClear.iterator();
			while (keyIter.hasNext()) {
				String url = keyIter.next();
				Bitmap bm = sHardBitmapCache.get(url);
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
				sHardBitmapCache.remove(url);
			}
		}
		// The caller's list is emptied once its keys have been handled.
		needToClear.clear();
		synchronized (sSoftBitmapCache) {
			Iterator<SoftReference<Bitmap>> softIter = sSoftBitmapCache
					.values().iterator();
			while (softIter.hasNext()) {
				Bitmap bmp = softIter.next().get();
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
			sSoftBitmapCache.clear();
		}
	}

	/**
	 * clear the specify Bitmap in memory.
	 * 
	 * @param needToClear
	 *            the list of the keys of the Bitmaps to clear; it is emptied
	 *            afterwards.
	 */
	public void clearCache(ArrayList<String> needToClear) {
		if (needToClear == null) {
			return;
		}
		// Soft entries are dropped without being recycled. Only keys in the list are recycled, and
		// only from the hard cache.
		sSoftBitmapCache.clear();
		synchronized (sHardBitmapCache) {
			Iterator<String> keyIter = needToClear.iterator();
			while (keyIter.hasNext()) {
				String url = keyIter.next();
				Bitmap bm = sHardBitmapCache.get(url);
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
				sHardBitmapCache.remove(url);
			}
		}
		// The caller's list is emptied once its keys have been handled.
		needToClear.clear();
		synchronized (sSoftBitmapCache) {
			Iterator<SoftReference<Bitmap>> softIter = sSoftBitmapCache
					.values().iterator();
			while (softIter.hasNext()) {
				Bitmap bmp = softIter.next().get();
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
			sSoftBitmapCache.clear();
		}
	}

	/**
	 * clear the specify Bitmap in memory.
	 * 
	 * @param needToClear
	 *            the key of the Bitmap to clear.
	 */
	public void clearCache(String needToClear) {
		// Affects only the hard cache; a soft entry under the same key stays reachable.
		if (needToClear == null) {
			return;
		}
		Bitmap bm = null;
		synchronized (sHardBitmapCache) {
			bm = sHardBitmapCache.get(needToClear);
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
			sHardBitmapCache.remove(needToClear);
		}
	}

}
