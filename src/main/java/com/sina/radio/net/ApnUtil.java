package com.sina.radio.net;

import android.content.Context;
import android.util.Base64;

/**
 * Proxy settings of the connection in use.
 */
public class ApnUtil {

	/**
	 * The Proxy-Authorization value for the proxy in use (http.proxyHost with http.proxyUser and
	 * http.proxyPassword), null when no proxy needs one.
	 */
	public static String userProxy(Context context) {
		String host = System.getProperty("http.proxyHost");
		String user = System.getProperty("http.proxyUser");
		if (host == null || host.length() == 0 || user == null) {
			return null;
		}
		String credentials = user + ":" + System.getProperty("http.proxyPassword", "");
		return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
	}
}
