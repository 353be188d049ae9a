/*
 * Holds the account fields as public mutable strings that callers read and set directly. The
 * constructor leaves mExpiresIn null, and isValid looks at the token alone.
 */
package com.sina.radio.util;

/**
 * The signed-in Weibo account: the credentials typed in and the token the server gave for them.
 */
public class XAuth {
	public String username;
	public String password;
	public String mAccessToken;
	public String mExpiresIn;
	public String mWeiboUid;

	public XAuth(String username, String password, String accessToken, String weiboUid) {
		this.username = username;
		this.password = password;
		this.mAccessToken = accessToken;
		this.mWeiboUid = weiboUid;
	}

	/** True when a token is held (AccessTokenKeeper reads "" when none was kept). */
	public boolean isValid() {
		return mAccessToken != null && mAccessToken.length() != 0;
	}
}
