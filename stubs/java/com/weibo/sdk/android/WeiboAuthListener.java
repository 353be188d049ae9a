// Stand-in for the Weibo Android SDK's WeiboAuthListener (com.weibo.sdk.android): the answers
// of a sign-in.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
