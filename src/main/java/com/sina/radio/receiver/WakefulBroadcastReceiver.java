package com.sina.radio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This receiver only relays the wake-up to the service registered for ACTION_WAKEUP_INTENTSERVICE.
 * The incoming intent's extras are not passed on.
 */
public class WakefulBroadcastReceiver extends BroadcastReceiver {
	
	public static final String ACTION_WAKEUP_ALARM = "com.sina.radio.ACTION_WAKEUP_ALARM";
	
	private static final String TAG = "WakefulBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive...");
		
		// 唤醒后启动对应的 Service
		Intent i = new Intent("com.sina.radio.ACTION_WAKEUP_INTENTSERVICE");
		// A service is started by an explicit intent only: the app's own package names it.
		i.setPackage(context.getPackageName());
		context.startService(i);
	}
}
