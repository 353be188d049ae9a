/*
 * Follows the wake-up alarm chain. WakefulBroadcastReceiver, given ACTION_WAKEUP_ALARM, starts a
 * service that the manifest resolves to WakefulIntentService. Its onHandleIntent opens
 * AlarmActivity, and that screen's ok button finishes it.
 */
package com.sina.radio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sina.radio.R;
import com.sina.radio.receiver.WakefulBroadcastReceiver;
import com.sina.radio.ui.AlarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakefulIntentServiceTest {

	@Test
	public void wakeUpAlarmOpensTheAlarmScreenWhichItsButtonCloses() {
		Application app = RuntimeEnvironment.getApplication();
		new WakefulBroadcastReceiver().onReceive(app, new Intent(WakefulBroadcastReceiver.ACTION_WAKEUP_ALARM));
		Intent start = shadowOf(app).getNextStartedService();
		// Resolving through the package manager checks the manifest mapping, whether the intent
		// names its component or not.
		assertEquals(WakefulIntentService.class.getName(),
				app.getPackageManager().resolveService(start, 0).serviceInfo.name);

		// onHandleIntent is called directly on the test thread, so the activity start is already
		// recorded on the next line.
		Robolectric.buildService(WakefulIntentService.class, start).create().get().onHandleIntent(start);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), opened.getComponent().getClassName());
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, opened).setup().get();
		alarm.findViewById(R.id.ok).performClick();
		assertTrue(alarm.isFinishing());
	}
}
