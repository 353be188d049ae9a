/*
 * Runs a shutdown-timer screen with two modes: fire at a clock time, or fire a number of minutes
 * from now. The on/off flags, the chosen hour and minute, and the minute count are kept in the
 * "timing" preferences and restored in init. The checkboxes allow only one mode at a time. Each
 * mode's text opens a popup picker whose Set button saves the value, cancels the pending alarm and
 * schedules a new one. Both modes broadcast to Schedule through a PendingIntent with the same
 * request code, so they share one alarm slot.
 */
package com.sina.radio.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.radio.R;
import com.sina.radio.receiver.Schedule;
import com.sina.radio.ui.views.MinutePicker;
import com.sina.radio.ui.views.PopupMenu;
import com.sina.radio.ui.views.TimePicker;
import com.sina.radio.util.Utils;

import java.util.Calendar;

public class TimingActivity extends TitleBarActivity{
	
	/**
	 * Preference keys in the "timing" file: the two mode flags, the time-of-day hour and minute,
	 * and the minute count for the delay mode.
	 */
	public static final String PREF_NAME = "timing";
	public static final String SHUTDOWN_AT = "setShutDownAt";
	public static final String SHUTDOWN_AFTER = "setShutDownAfter";
	public static final String SHUTDOWN_AT_HOUR = "setShutDownHour";
	public static final String SHUTDOWN_AT_MIN = "setShutDownMin";
	public static final String SHUTDOWN_AFTER_MINUTE="setShutDownMinute";
	
	/**
	 * Used both as the PendingIntent request code and as the "rid" extra. Because both modes use
	 * it, cancelAlarm clears whichever alarm is pending.
	 */
	private final int SHUT_DOWN_ID=999;
	
	private TextView mTextView1;
	private TextView mTextView2;
	private TextView mTextView1_1;
	private TextView mTextView1_2;
	private TextView mTextView2_1;
	private TextView mTextView2_2;
	private ImageView mCheckBox1;
	private ImageView mCheckBox2;
	private SharedPreferences mPreferences;
	private Calendar mCalendar;
	private AlarmManager mAm;
	private PendingIntent mSender;
	private Intent mIntent;
	private TimePicker mWindowAt;
	private MinutePicker mWindowAfter;
	private Button mSetAt;
	private Button mSetAfter;
	private PopupMenu mMenu;
	
	/**
	 * In-memory copies of the persisted mode flags; selectAt and selectAfter keep them in step
	 * with preferences and the UI.
	 */
	private boolean mSetShutDownAt = false;
	private boolean mSetShutDownAfter = false;
	
	/**
	 * White text and light labels mark the active mode; gray text and dark labels mark the
	 * inactive one.
	 */
	private int color_white = 0xffffffff;
	private int color_gray = 0xffacc0ce;
	private int color_light = 0xff718fa5;
	private int color_dark = 0xffafd1eb;
	private int icon_selected = R.drawable.timing_selected;
	private int icon_normal = R.drawable.timing_normal;
	/**
	 * Last values each picker reported: hour and minute from the TimePicker in pickedTime, the two
	 * minute digits from the MinutePicker in pickedMinutes. Each Set button reads its own picker's pair.
	 */
	private int[] pickedTime = new int[2];
	private int[] pickedMinutes = new int[2];
	
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_timing);
		mCalendar = Calendar.getInstance();
		mPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		mSetShutDownAt = mPreferences.getBoolean(SHUTDOWN_AT, false);
		mSetShutDownAfter = mPreferences.getBoolean(SHUTDOWN_AFTER, false);
		mTextView1_1 = (TextView) findViewById(R.id.timing_tv11);
		mTextView1_2 = (TextView) findViewById(R.id.timing_tv12);
		mTextView2_1 = (TextView) findViewById(R.id.timing_tv21);
		mTextView2_2 = (TextView) findViewById(R.id.timing_tv22);
		
		mCheckBox1 = (ImageView) findViewById(R.id.timing_sd_at_cb);
		if (mSetShutDownAt) {
			mCheckBox1.setImageResource(icon_selected);
		}else {
			mCheckBox1.setImageResource(icon_normal);
		}
		mCheckBox1.setOnClickListener(new ShutDownAtListener());
		
		mCheckBox2 = (ImageView) findViewById(R.id.timing_sd_after_cb);
		if (mSetShutDownAfter) {
			mCheckBox2.setImageResource(icon_selected);
		}else {
			mCheckBox2.setImageResource(icon_normal);
		}
		mCheckBox2.setOnClickListener(new ShutDownAfterListener());
		
		mTextView1 = (TextView) findViewById(R.id.timing_sd_at_tv);
		int hour = mPreferences.getInt(SHUTDOWN_AT_HOUR, 0);
		int minute = mPreferences.getInt(SHUTDOWN_AT_MIN, 0);
		// Pads each part to two digits, e.g. hour 7 and minute 5 give "07:05", while 13 stays
		// "13". Missing preferences show "00:00".
		mTextView1.setText((hour < 10 ? "0" + hour : hour)+ ":" + (minute < 10 ? "0" + minute : minute));
		mTextView1.setOnClickListener(new SetTimeAtListener());
		// This must come after setOnClickListener, which makes the view clickable; otherwise the
		// picker would open even when the mode is off.
		mTextView1.setClickable(mSetShutDownAt);
		// Only the active colours are applied here. The inactive look comes from the layout until
		// selectAt(false) runs.
		if (mSetShutDownAt) {
			mTextView1.setTextColor(color_white);
			mTextView1_1.setTextColor(color_light);
			mTextView1_2.setTextColor(color_light);
		}
		
		// The minute count defaults to 30 when nothing is saved, and is padded so 5 shows as "05".
		int minutes = mPreferences.getInt(SHUTDOWN_AFTER_MINUTE, 30);
		mTextView2 = (TextView) findViewById(R.id.timing_sd_after_tv);
		mTextView2.setText(String.valueOf(minutes < 10 ? "0" + minutes : minutes));
		mTextView2.setOnClickListener(new SetTimeAfterListener());
		mTextView2.setClickable(mSetShutDownAfter);
		if (mSetShutDownAfter) {
			mTextView2.setTextColor(color_white);
			mTextView2_1.setTextColor(color_light);
			mTextView2_2.setTextColor(color_light);
		}
		
		mWindowAt = new TimePicker(this);
		mWindowAt.setOnChangeListener(timePickerListener);
		// The Set button is found inside the picker view, so the listener below runs when the user
		// confirms inside the popup.
		mSetAt = (Button) mWindowAt.findViewById(R.id.tp_set);
		mSetAt.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				int hour = pickedTime[0];
				int minute = pickedTime[1];
				// The text must be updated before setAlarmAt(), which reads the time from it
				// rather than from pickedTime.
				mTextView1.setText((hour < 10 ? "0" + hour : hour)+ ":" + (minute < 10 ? "0" + minute : minute));
				// Clearing mMenu after closing stops onKeyDown from closing the same dialog a
				// second time.
				mMenu.closeDialog();
				mMenu = null;
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putInt(SHUTDOWN_AT_HOUR,hour);
				editor.putInt(SHUTDOWN_AT_MIN,minute);
				editor.commit();
				
				// The old alarm is cancelled, then setAlarmAt schedules a new one from the updated
				// text.
				cancelAlarm();//首先取消之前的定时
				setAlarmAt();
			}
		});
		
		mWindowAfter = new MinutePicker(this);
		mWindowAfter.setOnChangeListener(minutePickerListener);
		mSetAfter = (Button) mWindowAfter.findViewById(R.id.mp_set);
		mSetAfter.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			    int minute1 = pickedMinutes[0];
			    int minute2 = pickedMinutes[1];
			    // The two picked digits are combined without padding, e.g. 0 and 5 give "5" and 4
			    // and 5 give "45". setAlarmAfter parses this text back to an int.
			    mTextView2.setText(String.valueOf(minute1*10 + minute2));
			    mMenu.closeDialog();
			    mMenu = null;
			    
			    SharedPreferences.Editor editor = mPreferences.edit();
			    editor.putInt(SHUTDOWN_AFTER_MINUTE, minute1*10 + minute2);
			    editor.commit();
			    
			    cancelAlarm();
			    setAlarmAfter();
			}
		});
		initTitle();
	}

	/**
	 * Records each picker change so the Set button can read the latest value. Until the first
	 * report, both entries stay 0.
	 */
	private TimePicker.OnChangeListener timePickerListener = new TimePicker.OnChangeListener() {
		@Override
		public void onChange(int hr, int min) {
			pickedTime[0] = hr;
			pickedTime[1] = min;
		}
	};
	
	private MinutePicker.OnChangeListener minutePickerListener = new MinutePicker.OnChangeListener() {
		@Override
		public void onChange(int num1, int num2) {
			pickedMinutes[0] = num1;
			pickedMinutes[1] = num2;
		}
	};
	
	private class ShutDownAtListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Turning this mode on first turns off and cancels the delay mode. Turning it off only
			// cancels, which leaves no timer active.
			if (!mSetShutDownAt) {
				if (mSetShutDownAfter) {
					selectAfter(false);
					cancelAlarm();
				}
				selectAt(true);
				setAlarmAt();
			}else{
				selectAt(false);
				cancelAlarm();
			}
		}	
	}
	private class ShutDownAfterListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (!mSetShutDownAfter) {
				if (mSetShutDownAt) {
					selectAt(false);
					cancelAlarm();
				}
				selectAfter(true);
				setAlarmAfter();
			}else{
				selectAfter(false);
				cancelAlarm();
			}
		}	
	}
	private class SetTimeAtListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// A new PopupMenu is created on each click and kept in mMenu, so the Set handler and
			// the back key can close it.
			mMenu = new PopupMenu(mWindowAt);
			mMenu.showDialogFullScreen(TimingActivity.this,findViewById(R.id.timing_ll));
		}	
	}
	private class SetTimeAfterListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			mMenu = new PopupMenu(mWindowAfter);
			mMenu.showDialogFullScreen(TimingActivity.this,findViewById(R.id.timing_ll));
		}	
	}

	/**
	 * Persists the time-of-day flag with commit, updates the field, and restyles the row. The row
	 * text is clickable only while the mode is on.
	 */
	private void selectAt(boolean b) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (b) {
			editor.putBoolean(SHUTDOWN_AT, true);
			editor.commit();
			mSetShutDownAt = true;
			mCheckBox1.setImageResource(icon_selected);
			mTextView1.setTextColor(color_white);
			mTextView1_1.setTextColor(color_light);
			mTextView1_2.setTextColor(color_light);
			mTextView1.setClickable(true);
		}else {
			editor.putBoolean(SHUTDOWN_AT, false);
			editor.commit();
			mSetShutDownAt = false;
			mCheckBox1.setImageResource(icon_normal);
			mTextView1.setTextColor(color_gray);
			mTextView1_1.setTextColor(color_dark);
			mTextView1_2.setTextColor(color_dark);
			mTextView1.setClickable(false);
		}
	}
	
	/**
	 * Same as selectAt, for the delay row and its flag.
	 */
	private void selectAfter(boolean b) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (b) {
			editor.putBoolean(SHUTDOWN_AFTER, true);
			editor.commit();
			mSetShutDownAfter = true;
			mCheckBox2.setImageResource(icon_selected);
			mTextView2.setTextColor(color_white);
			mTextView2_1.setTextColor(color_light);
			mTextView2_2.setTextColor(color_light);
			mTextView2.setClickable(true);
		}else {
			editor.putBoolean(SHUTDOWN_AFTER, false);
			editor.commit();
			mSetShutDownAfter = false;
			mCheckBox2.setImageResource(icon_normal);
			mTextView2.setTextColor(color_gray);
			mTextView2_1.setTextColor(color_dark);
			mTextView2_2.setTextColor(color_dark);
			mTextView2.setClickable(false);
		}
	}
	
	/**
	 * Builds the broadcast with FLAG_UPDATE_CURRENT, so an existing PendingIntent with this
	 * request code gets the new extras.
	 */
	private void setAlarmAt() {
		mIntent = new Intent(this, Schedule.class);
		Bundle bundle = new Bundle();
		bundle.putString("rid", String.valueOf(SHUT_DOWN_ID));
		mIntent.putExtras(bundle);
		mSender = PendingIntent.getBroadcast(this, SHUT_DOWN_ID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);// 更新当前广播
		// The time is read back from the displayed "HH:mm" text. mCalendar, passed to
		// Utils.remindLater, then supplies the trigger time.
		int[] hourMinute = Utils.convertTime(mTextView1.getText().toString());
		Utils.remindLater(mCalendar, hourMinute[0], hourMinute[1]);
		mAm = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		mAm.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), mSender);
	}
	
	private void setAlarmAfter() {
		mIntent = new Intent(this, Schedule.class);
		Bundle bundle = new Bundle();
		bundle.putString("rid", String.valueOf(SHUT_DOWN_ID));
		mIntent.putExtras(bundle);
		mSender = PendingIntent.getBroadcast(this, SHUT_DOWN_ID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);// 更新当前广播
		// The calendar is reset to the current time before adding, e.g. a count of 30 fires 30
		// minutes from now.
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mCalendar.add(Calendar.MINUTE, Integer.parseInt(mTextView2.getText().toString()));
		mAm = (AlarmManager) getSystemService(ALARM_SERVICE);
		mAm.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), mSender);
	}
	
	/**
	 * The Intent here has no extras, but PendingIntent matching ignores extras. The same component
	 * and request code therefore find the alarm set by either mode.
	 */
	private void cancelAlarm() {
		mIntent = new Intent(this, Schedule.class);
		mSender = PendingIntent.getBroadcast(this, SHUT_DOWN_ID, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);// 更新当前广播
		mAm = (AlarmManager) getSystemService(ALARM_SERVICE);
		mAm.cancel(mSender);
	}
	
	/**
	 * Puts a back button on the left and the screen title in the middle. A click on the left
	 * triggers TitleBarActivity.onClickLeft, which finishes the activity.
	 */
	private void initTitle() {
		Button button1 = new Button(this);
		button1.setBackgroundResource(R.drawable.title_left);
		button1.setTextColor(0xffffffff);
		button1.setText(" 返回");
		button1.setGravity(Gravity.CENTER);
		setTitleLeft(button1);
		TextView textView = new TextView(this);
		textView.setText("定时功能");
		textView.setTextColor(0xffffffff);
		textView.setTextSize(20);
		textView.setGravity(Gravity.CENTER);
		setTitleMiddle(textView);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes any open picker popup before finishing, and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenu != null) {
                mMenu.closeDialog();
                mMenu = null;
            }
            finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
