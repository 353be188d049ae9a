package com.sina.radio.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sina.radio.R;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.receiver.Schedule;

/**
 * Schedule 对 999 以外的 rid 打开的提醒框。按钮或 CLOSE_DIALOG 广播关闭它。
 */
public class DialogActivity extends Activity {

	private BroadcastReceiver close = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		// A rid may be a booking's key (rid followed by the program name): then the program is named.
		String rid = getIntent().getStringExtra("rid");
		ProgramInfo info = RadioDataCache.getInstance().getAppointment().get(rid);
		((TextView) findViewById(R.id.dialog_tips)).setText(getString(R.string.dialog_tips,
				info != null ? info.name : rid));
		findViewById(R.id.dialog_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		registerReceiver(close, new IntentFilter(Schedule.CLOSE_DIALOG));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(close);
		super.onDestroy();
	}
}
