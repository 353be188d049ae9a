/*
 * Value holder for a station message's rid, http and mu strings, read from a Bundle under the keys
 * "rid", "http" and "mu" or passed in directly; a missing key leaves its field null.
 */
package com.sina.radio.service;

import android.os.Bundle;

public class RadioMessage {
	private String mRid;
	private String mHttp;
	private String mMu;
	private Bundle mParams = new Bundle();

	private static final String KEY_RID = "rid";
	private static final String KEY_HTTP = "http";
	private static final String KEY_MU = "mu";

	public RadioMessage(Bundle params) {
		mRid = params.getString(KEY_RID);
		mHttp = params.getString(KEY_HTTP);
		mMu = params.getString(KEY_MU);
	}

	public RadioMessage(String rid, String http, String mu) {
		this.mRid = rid;
		this.mHttp = http;
		this.mMu = mu;
	}

	public String getRid() {
		return mRid;
	}

	public String getHttp() {
		return mHttp;
	}

	public String getMu() {
		return mMu;
	}

}
