package com.sina.radio.model;

import java.util.LinkedHashMap;

/**
 * The parameters of a Weibo API post, in the order they were added.
 */
public class WeiboParameters {
	private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		mParams.put(key, value);
	}

	public LinkedHashMap<String, String> getParams() {
		return mParams;
	}
}
