package com.sina.radio.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.radio.R;

/**
 * Reads and writes the app's settings; each key is the string of a resource id, in the file named
 * by R.string.key_sharedpreference_name.
 */
public class SharedPreferenceData {

	private static SharedPreferences getSp(Context ctx) {
		return ctx.getSharedPreferences(ctx.getString(R.string.key_sharedpreference_name),
				Context.MODE_PRIVATE);
	}

	public static boolean getBooleanSp(Context ctx, int keyResId) {
		return getSp(ctx).getBoolean(ctx.getString(keyResId), false);
	}

	public static void writeBooleanSp(Context ctx, int keyResId, boolean value) {
		getSp(ctx).edit().putBoolean(ctx.getString(keyResId), value).commit();
	}

	public static String getStringSp(Context ctx, int keyResId) {
		return getSp(ctx).getString(ctx.getString(keyResId), "");
	}

	public static void writeStringSp(Context ctx, int keyResId, String value) {
		getSp(ctx).edit().putString(ctx.getString(keyResId), value).commit();
	}
}
