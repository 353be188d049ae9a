/*
 * Checks the shutdown-timer screen, which offers shutting down either at a clock time or after a
 * number of minutes, with at most one of them on. Each checkbox writes its flag to the "timing"
 * preferences and leaves exactly one AlarmManager alarm, aimed at Schedule, for the mode that is
 * on. The time and minute fields open popups of wheel pickers, whose set button saves the value,
 * updates the field and moves the alarm. The helpers open the screen the way the app does, read
 * the single pending alarm and drive a picker popup.
 */
package com.sina.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sina.radio.R;
import com.sina.radio.receiver.Schedule;
import com.sina.radio.ui.views.WheelView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TimingActivityTest {
	/**
	 * JUnit builds a new instance per test, so these are fresh for each test; prefs must be the
	 * same file the activity writes, or the asserts would check nothing.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final SharedPreferences prefs = app.getSharedPreferences("timing", Context.MODE_PRIVATE);

	private TimingActivity open() {
		// as SettingFragment / MainFragment open it
		return Robolectric.buildActivity(TimingActivity.class, new Intent(app, TimingActivity.class)).setup().get();
	}

	/** The one alarm pending: its time, after checking it goes to Schedule with rid 999. */
	private long alarmToSchedule() {
		// Exactly one alarm: switching mode or picking a new time must replace the alarm, not add
		// a second one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Schedule.class.getName(), sent.getComponent().getClassName());
		assertEquals("999", sent.getStringExtra("rid"));
		return alarm.triggerAtTime;
	}

	@Test
	public void switchesTurnOneModeOnAtATime() {
		TimingActivity a = open();
		// With nothing saved, the fields show 00:00 and 30 minutes.
		assertEquals("00:00", ((TextView) a.findViewById(R.id.timing_sd_at_tv)).getText().toString());
		assertEquals("30", ((TextView) a.findViewById(R.id.timing_sd_after_tv)).getText().toString());

		a.findViewById(R.id.timing_sd_at_cb).performClick();
		assertTrue(prefs.getBoolean(TimingActivity.SHUTDOWN_AT, false));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarmToSchedule());
		assertEquals(0, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		// 00:00 today has already passed, so the alarm is for the next midnight; at 14:10, say, it
		// is about 9 h 50 min ahead.
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

		long now = System.currentTimeMillis();
		a.findViewById(R.id.timing_sd_after_cb).performClick();
		assertFalse(prefs.getBoolean(TimingActivity.SHUTDOWN_AT, true));
		assertTrue(prefs.getBoolean(TimingActivity.SHUTDOWN_AFTER, false));
		// Rounded to whole minutes so the few milliseconds between now and the click don't count:
		// 1,800,050 ms gives 30.0008, so 30.
		assertEquals(30, Math.round((alarmToSchedule() - now) / 60000.0));

		a.findViewById(R.id.timing_sd_after_cb).performClick();
		assertFalse(prefs.getBoolean(TimingActivity.SHUTDOWN_AFTER, true));
		// Turning off the mode that was on cancels its alarm and schedules none.
		assertNull(alarms.getNextScheduledAlarm());
	}

	/** Taps the time, turns the picker's wheels to first and second, lays it out again, presses set; the popup closes. */
	private void pick(TimingActivity a, int timeId, int setId, int first, int second) {
		a.findViewById(timeId).performClick();
		// Lets the click's posted work run so the popup is up.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((WheelView) popup.getContentView().findViewById(R.id.wheelView1)).setCurrentItem(first);
		((WheelView) popup.getContentView().findViewById(R.id.wheelView2)).setCurrentItem(second);
		popup.getContentView().requestLayout(); // a relayout (a rotation, say) keeps the pick
		// Runs the layout pass before set is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		popup.getContentView().findViewById(setId).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void pickersStoreAndShowTheNewTime() {
		TimingActivity a = open();
		a.findViewById(R.id.timing_sd_at_cb).performClick(); // at 00:00, due tomorrow
		Calendar soon = Calendar.getInstance(); // a time two minutes ahead is then due in two minutes, not tomorrow
		soon.add(Calendar.MINUTE, 2);
		pick(a, R.id.timing_sd_at_tv, R.id.tp_set, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
		// Under three minutes rather than about a day: a picked time that is still ahead today is
		// scheduled for today.
		assertTrue(alarmToSchedule() - System.currentTimeMillis() < 3 * 60000);
		pick(a, R.id.timing_sd_at_tv, R.id.tp_set, 7, 45);
		assertEquals("07:45", ((TextView) a.findViewById(R.id.timing_sd_at_tv)).getText().toString());
		assertEquals(7, prefs.getInt(TimingActivity.SHUTDOWN_AT_HOUR, 0));
		assertEquals(45, prefs.getInt(TimingActivity.SHUTDOWN_AT_MIN, 0));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarmToSchedule());
		assertEquals(7 * 60 + 45, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

		a.findViewById(R.id.timing_sd_after_cb).performClick();
		long now = System.currentTimeMillis();
		// Wheels 4 and 5 give 45: the first wheel is the tens digit of the minutes, the second the
		// units digit.
		pick(a, R.id.timing_sd_after_tv, R.id.mp_set, 4, 5);
		assertEquals("45", ((TextView) a.findViewById(R.id.timing_sd_after_tv)).getText().toString());
		assertEquals(45, prefs.getInt(TimingActivity.SHUTDOWN_AFTER_MINUTE, 0));
		assertEquals(45, Math.round((alarmToSchedule() - now) / 60000.0));
		// shown again when the screen opens anew
		assertEquals("07:45", ((TextView) open().findViewById(R.id.timing_sd_at_tv)).getText().toString());
	}

	/**
	 * Each set button reads its own popup's wheels, not the ones turned last in the other popup.
	 */
	@Test
	public void eachSetButtonSavesWhatItsOwnPickerShows() {
		TimingActivity a = open();
		a.findViewById(R.id.timing_sd_at_cb).performClick();
		pick(a, R.id.timing_sd_at_tv, R.id.tp_set, 14, 30);
		a.findViewById(R.id.timing_sd_after_cb).performClick();
		pick(a, R.id.timing_sd_after_tv, R.id.mp_set, 0, 0); // its wheels left at 00
		// The default of -1 tells a stored 0 from a missing key.
		assertEquals(0, prefs.getInt(TimingActivity.SHUTDOWN_AFTER_MINUTE, -1));
		pick(a, R.id.timing_sd_after_tv, R.id.mp_set, 4, 5);
		a.findViewById(R.id.timing_sd_at_cb).performClick();
		pick(a, R.id.timing_sd_at_tv, R.id.tp_set, 14, 30); // its wheels left at 14:30
		assertEquals("14:30", ((TextView) a.findViewById(R.id.timing_sd_at_tv)).getText().toString());
		assertEquals(30, prefs.getInt(TimingActivity.SHUTDOWN_AT_MIN, -1));
	}
}
