// Stand-in for the Weibo Android SDK's Weibo (com.weibo.sdk.android), which can't be had here:
// it only holds the app key, redirect url and scope that the sign-in uses.
package com.weibo.sdk.android;

public class Weibo {
	private static Weibo instance;

	String appKey;
	String redirectUrl;
	String scope;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl, String scope) {
		if (instance == null) {
			instance = new Weibo();
		}
		instance.appKey = appKey;
		instance.redirectUrl = redirectUrl;
		instance.scope = scope;
		return instance;
	}

	public String getAppKey() {
		return appKey;
	}
}
