// Stand-in for the Weibo Android SDK's SsoHandler (com.weibo.sdk.android.sso), which signs in
// through the Weibo client on the device. Here "the device's Weibo account" is named by the JVM
// system properties weibo.account and weibo.password; authorize signs it in with the password
// grant of https://api.weibo.com/oauth2/access_token (as WeiboLoginActivity does) on a
// background thread and answers on the main thread.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SsoHandler {
	private static final String TOKEN_URL = "https://api.weibo.com/oauth2/access_token";

	private final Weibo weibo;

	/**
	 * The activity is dropped here; the SDK's SsoHandler uses it to open the Weibo client's
	 * sign-in for a result, which authorizeCallBack then reads.
	 */
	public SsoHandler(Activity activity, Weibo weibo) {
		this.weibo = weibo;
	}

	public void authorize(final WeiboAuthListener listener, String packageName) {
		final String account = System.getProperty("weibo.account");
		final String password = System.getProperty("weibo.password", "");
		final Handler main = new Handler(Looper.getMainLooper());
		if (account == null || account.length() == 0) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onCancel();
				}
			});
			return;
		}
		new Thread("weibo-sso") {
			@Override
			public void run() {
				Bundle values = null;
				WeiboException error = null;
				try {
					values = requestToken(account, password);
				} catch (WeiboException e) {
					error = e;
				}
				final Bundle result = values;
				final WeiboException failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (failure != null) {
							listener.onWeiboException(failure);
						} else {
							listener.onComplete(result);
						}
					}
				});
			}
		}.start();
	}

	private Bundle requestToken(String account, String password) throws WeiboException {
		try {
			String form = "client_id=" + URLEncoder.encode(weibo.getAppKey(), "UTF-8")
					+ "&grant_type=password"
					+ "&username=" + URLEncoder.encode(account, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			conn.disconnect();
			JSONObject obj = new JSONObject(body.size() > 0 ? body.toString("UTF-8") : "{}");
			if (status != 200 || !obj.has("access_token")) {
				throw new WeiboException(obj.optString("error", "HTTP " + status)
						+ " " + obj.optString("error_code"));
			}
			Bundle values = new Bundle();
			values.putString("access_token", obj.optString("access_token"));
			values.putString("expires_in", obj.optString("expires_in"));
			values.putString("uid", obj.optString("uid"));
			return values;
		} catch (WeiboException e) {
			throw e;
		} catch (Exception e) {
			throw new WeiboException(e);
		}
	}

	/** The stand-in starts no other activity, so there is no result to take back. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
