// Stand-in for the Weibo Android SDK's WeiboException (com.weibo.sdk.android): a sign-in that
// the server refused or could not answer.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}

	public WeiboException(Throwable cause) {
		super(cause);
	}
}
