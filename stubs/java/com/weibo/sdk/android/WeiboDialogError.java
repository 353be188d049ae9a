// Stand-in for the Weibo Android SDK's WeiboDialogError (com.weibo.sdk.android): a failed sign-in
// page.
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
