package com.sina.radio.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.sina.radio.R;

/**
 * WakefulIntentService 在闹钟唤醒时打开的提醒，按钮关闭它。
 */
public class AlarmActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
