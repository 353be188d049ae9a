/*
 * Loads drawables, colour selectors and layouts from the app's assets folder instead of from
 * compiled resources. PNG assets are decoded as 240-dpi images and scaled to the display density.
 * Each one becomes a nine-patch or plain bitmap drawable and is kept in a static cache keyed by
 * name, which the selector builder reads from. getDrawableByName and getDrawableFromXml
 * synchronize on the class. The drawable loaders print and swallow exceptions and return null,
 * while getViewByLayout lets IOException propagate.
 */
package com.sina.radio.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AssetsUtil {
	/**
	 * The cache is keyed by the asset name without its ".png" suffix, and entries stay for the
	 * life of the process.
	 */
	private static HashMap<String, Drawable> mDrawableMap = new HashMap<String, Drawable>();
	private static Drawable transparent = null;

	public AssetsUtil() {

	}

	/**
	 * Creates one fully transparent ColorDrawable (colour 0) on first use and returns that same
	 * instance on every later call.
	 */
	public static Drawable getTransparentDrawable() {
		if (transparent == null) {
			transparent = new ColorDrawable(0);
			return transparent;
		}
		return transparent;
	}

	/**
	 * A StateListDrawable uses the first state that matches. So pressed is added before checked,
	 * and the empty state set, which matches any state, goes last as the fallback. A null or empty
	 * name leaves its state out.
	 */
	public static StateListDrawable getDrawableSelector(Context ctx, String pressed,
			String checked, String normal) {
		StateListDrawable drawable = null;
		try {
			drawable = new StateListDrawable();

			if (!TextUtils.isEmpty(pressed)) {
				drawable.addState(new int[] { android.R.attr.state_pressed },
						getDrawableByName(ctx, pressed));
			}
			if (!TextUtils.isEmpty(checked)) {
				drawable.addState(new int[] { android.R.attr.state_checked },
						getDrawableByName(ctx, checked));
			}
			if (!TextUtils.isEmpty(normal)) {
				drawable.addState(new int[] {}, getDrawableByName(ctx, normal));
			}
		} catch (Exception e) {
			e.printStackTrace();
			drawable = null;
		}
		return drawable;
	}

	public static ColorStateList getColorSelector(Context ctx, int pressed,
			int normal) {
		// The pressed colour comes first and the empty wildcard state last, for the same
		// first-match reason as in the drawable selector.
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} };
		int[] colors = new int[] { pressed, normal };
		return new ColorStateList(states, colors);
	}

	public static synchronized Drawable getDrawableFromXml(Context ctx,
			String name) {
		Drawable drawable = null;
		XmlResourceParser xmlResourceParser = null;
		try {
			// The name is used as the asset path exactly as given, with no extension added.
			xmlResourceParser = getXmlResourceParser(ctx, name);
			drawable = Drawable.createFromXml(ctx.getResources(),
					xmlResourceParser);

			if (xmlResourceParser != null) {
				xmlResourceParser.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			drawable = null;
		}
		return drawable;
	}

	public static View getViewByLayout(Context ctx, String name,
			ViewGroup viewGroup) throws IOException {
		// For the name "main" this opens "assets/main.xml". When viewGroup is non-null, the
		// inflated view is added to it and viewGroup itself is returned.
		String layoutName = "assets" + "/" + name + ".xml";
		XmlResourceParser xrp = getXmlResourceParser(ctx, layoutName);
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(xrp, viewGroup);
		xrp.close();
		return view;
	}

	public static synchronized Drawable getDrawableByName(Context ctx,
			String name) {
		Drawable drawable = null;
		try {
			// A null result is stored under the name too, but get returns null again next time, so
			// the load is retried on the next call.
			drawable = mDrawableMap.get(name);
			if (drawable == null) {
				drawable = getPngDrawable(ctx, name);
				mDrawableMap.put(name, drawable);
			}
		} catch (Exception e) {
			e.printStackTrace();
			drawable = null;
		}
		return drawable;
	}

	private static InputStream getAssetsInputStream(Context ctx, String name)
			throws IOException {
		return ctx.getAssets().open(name);
	}

	private static XmlResourceParser getXmlResourceParser(Context ctx,
			String name) throws IOException {
		return ctx.getAssets().openXmlResourceParser(name);
	}

	private static Drawable getPngDrawable(Context ctx, String name)
			throws Exception {
		InputStream is = getAssetsInputStream(ctx, name + ".png");
		TypedValue tv = new TypedValue();
		// Marks the source as 240 dpi, and getBitmap copies this into inDensity so BitmapFactory
		// scales the image to the screen. For example, a PNG 90 pixels wide becomes 60 pixels wide
		// on a 160-dpi display.
		tv.density = 240;
		Drawable drawable = createDrawable(ctx.getResources(), tv, is, name,
				null);
		if (is != null)
			is.close();
		return drawable;
	}

	private static Drawable createDrawable(Resources res, TypedValue tv,
			InputStream is, String name, Options op) {
		Drawable drawable = null;
		if (is != null) {
			// decodeStream fills this Rect with the nine-patch padding that NinePatchDrawable
			// needs; for a plain image it is dropped.
			Rect rect = new Rect();
			Bitmap bitmap = getBitmap(res, tv, is, rect, op == null ? new Options()
					: op);
			if (bitmap != null) {
				byte[] ninePatchChunk = bitmap.getNinePatchChunk();
				// Not a nine-patch image: fall back to a plain bitmap drawable
				if ((ninePatchChunk == null)
						|| (!NinePatch.isNinePatchChunk(ninePatchChunk))) {
					ninePatchChunk = null;
					rect = null;
				}
				drawable = getDrawable(res, bitmap, ninePatchChunk, rect,
						name);
			}
		}
		return drawable;
	}

	private static Bitmap getBitmap(Resources res, TypedValue tv,
			InputStream is, Rect rect, Options op) {

		if (op == null)
			op = new Options();

		// The source density is taken from the options if already set, otherwise from tv, with 240
		// used when tv holds 0. The target density defaults to the display's densityDpi.
		if (op.inDensity == 0)
			if (tv != null) {
				if (tv.density == 0)
					op.inDensity = 240;
				else
					op.inDensity = tv.density;
			}

		if ((op.inTargetDensity == 0) && (res != null))
			op.inTargetDensity = res.getDisplayMetrics().densityDpi;

		return BitmapFactory.decodeStream(is, rect, op);
	}

	private static Drawable getDrawable(Resources res, Bitmap bitmap,
			byte[] ninePatchChunk, Rect rect, String name) {
		Drawable drawable = null;

		if (ninePatchChunk != null)
			drawable = new NinePatchDrawable(res, bitmap, ninePatchChunk, rect,
					name);
		else
			drawable = new BitmapDrawable(res, bitmap);

		return drawable;
	}

}
