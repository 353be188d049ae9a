/*
 * Saves and restores the shared WeiBoInfo.xauth credentials in a private preferences file named
 * "radio_token". keepAccessToken copies the token, expiry and uid strings out of that static
 * object, and readAccessToken copies them back in. clear empties the file. Callers must fill xauth
 * before keeping it, and must read it back before relying on it after a restart.
 */
package com.sina.radio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sina.radio.model.WeiBoInfo;

/**
 * 该类封装了授权信息的存取方法。 使用 SharedPreferences 保存授权信息。
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "radio_token";

	/**
	 * 保存 Token 对象到 SharedPreferences。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 */
	public static void keepAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();

		editor.putString("token", WeiBoInfo.xauth.mAccessToken);
		editor.putString("expiresIn", WeiBoInfo.xauth.mExpiresIn);

		editor.putString("uid", WeiBoInfo.xauth.mWeiboUid);
		// commit writes synchronously, so a readAccessToken call that follows sees the new values.
		editor.commit();
	}

	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	public static void readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		// A key that was never saved, or was removed by clear, comes back as an empty string.
		WeiBoInfo.xauth.mAccessToken = pref.getString("token", "");
		WeiBoInfo.xauth.mExpiresIn = pref.getString("expiresIn", "");
		WeiBoInfo.xauth.mWeiboUid = pref.getString("uid", "");
	}

}
