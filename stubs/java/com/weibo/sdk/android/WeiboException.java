// Stand-in for the Weibo Android SDK's WeiboException (com.weibo.sdk.android): a sign-in that
// the server refused or could not answer.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private int statusCode = -1;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public WeiboException(Throwable cause) {
		super(cause);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
