/*
 * Sends one GET request off the main thread with install-source, IMEI and device-id parameters,
 * plus the signed-in user's uid when one is set. A UA header is built from the package name, app
 * version, OS release and device model, and the response status code is logged once the request
 * returns.
 */
package com.sina.radio.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.sina.deviceidjnisdk.DeviceId;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.net.HttpResponseInfo;
import com.sina.radio.net.NetEngine;
import com.sina.radio.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignToServerTask extends AsyncTask<Void, Void, HttpResponseInfo> {
	private Context context;
	public SignToServerTask(Context context) {
		this.context = context;
	}
	@Override
	protected HttpResponseInfo doInBackground(Void... params) {
		String url = "http://api.radio.example/util/client_dau.json?";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("wm", "YOUR_WM_ID"));
		list.add(new BasicNameValuePair("from", "YOUR_FROM_ID"));
		list.add(new BasicNameValuePair("imei", Utils
				.getIMEI(context)));
		list.add(new BasicNameValuePair("uid", DeviceId
				.getDeviceId(context)));
		// uid of the logged-in weibo user
		if (WeiBoInfo.xauth.mWeiboUid != null) {
			// Added only when a uid is set, so without one the query carries four parameters.
			list.add(new BasicNameValuePair("ssouid",
					WeiBoInfo.xauth.mWeiboUid));
		}

		// Builds the form package/version (android OS release, model).
		StringBuffer UA = new StringBuffer();
		UA.append(context.getPackageName());
		UA.append("/");
		UA.append(Utils.getAppVersionName(context));
		UA.append(" (android OS ");
		UA.append(Build.VERSION.RELEASE);
		UA.append(", ");
		UA.append(Build.MODEL);
		UA.append(")");

		List<NameValuePair> headerList = new ArrayList<NameValuePair>();
		headerList.add(new BasicNameValuePair("UA", UA.toString()));

		// The result returned here becomes the argument of onPostExecute.
		return NetEngine.httpGet(null, url, list,
				headerList, false);
	}

	@Override
	public void onPostExecute(HttpResponseInfo res) {
		// Runs on the UI thread after doInBackground; the status code is only logged.
		Log.d("url","### sign result: "+res.getStatusCode());
	}
}
