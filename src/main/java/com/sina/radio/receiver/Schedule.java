/*
 * Handles a broadcast carrying an "rid" extra: the value "999" sends the three close and exit
 * broadcasts declared here, while any other non-empty rid opens DialogActivity with it, and a null
 * or empty rid does nothing.
 */
package com.sina.radio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.radio.ui.DialogActivity;

public class Schedule extends BroadcastReceiver {
	public static final String CLOSE_DIALOG="CLOSE_DIALOG";
	public static final String CLOSE_ACTIVITY="CLOSE_ACTIVITY";
	public static final String EXIT_PROGRAM="EXIT_PROGRAM";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String rid=intent.getExtras().getString("rid");
		if(rid!=null && rid.equals("999")){
			Intent i=new Intent(CLOSE_DIALOG);
			context.sendBroadcast(i);
			i=new Intent(CLOSE_ACTIVITY);
			context.sendBroadcast(i);
			i=new Intent(EXIT_PROGRAM);
			context.sendBroadcast(i);
		}else{
			if(rid!=null && rid.length()!=0){
				Intent i=new Intent(context,DialogActivity.class);
				i.putExtra("rid",rid);
				// A receiver's context is not an activity, so starting one from it needs a new
				// task.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
	}
}
