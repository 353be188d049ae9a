// Stand-in for the Weibo Android SDK's Weibo (com.weibo.sdk.android), which can't be had here:
// it only holds the app key that the sign-in uses.
package com.weibo.sdk.android;

public class Weibo {
	private static Weibo instance;

	private String appKey;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl, String scope) {
		if (instance == null) {
			instance = new Weibo();
		}
		instance.appKey = appKey;
		return instance;
	}

	public String getAppKey() {
		return appKey;
	}
}
