package com.sina.radio.net;

/**
 * Status code and body text of one HTTP answer; status 0 when no answer came.
 */
public class HttpResponseInfo {
	private final int mStatusCode;
	private final String mBody;

	public HttpResponseInfo(int statusCode, String body) {
		mStatusCode = statusCode;
		mBody = body;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getBody() {
		return mBody;
	}
}
