/*
 * Opens AlarmActivity for each intent it receives; IntentService runs onHandleIntent on a worker
 * thread one intent at a time, and FLAG_ACTIVITY_NEW_TASK is required because a service has no
 * activity task.
 */
package com.sina.radio.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.sina.radio.ui.AlarmActivity;

public class WakefulIntentService extends IntentService {
	private static final String TAG = "WakefulIntentService";
	public static final String  ACTION_WAKEUP_INTENTSERVICE = "com.sina.radio.ACTION_WAKEUP_INTENTSERVICE";
	public WakefulIntentService() {
		super("WakefulIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent...");
		Intent openIntent = new Intent(this, AlarmActivity.class);
		openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.getBaseContext().startActivity(openIntent);
	}
}
