/*
 * Drives the Schedule receiver with an appointment key as the "rid" extra. A key held in
 * RadioDataCache opens DialogActivity with the programme's name. The value "999", sent later,
 * makes that open dialog finish. The appointment is removed in the finally block because the cache
 * singleton outlives the test.
 */
package com.sina.radio.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sina.radio.R;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.ui.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	@Test
	public void aRidOpensTheReminderAnd999ClosesIt() {
		Application app = RuntimeEnvironment.getApplication();
		ProgramInfo info = new ProgramInfo();
		info.rid = 12;
		info.name = "早新闻";
		// The key is the rid followed by the programme name, "12" + "早新闻", and the intent must
		// carry exactly that string.
		RadioDataCache.getInstance().setAppointment("12早新闻", info);
		try {
			new Schedule().onReceive(app, new Intent().putExtra("rid", "12早新闻"));
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(DialogActivity.class.getName(), opened.getComponent().getClassName());
			// The recorded start intent is replayed into a real activity so its tip text can be
			// read.
			DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, opened).setup().get();
			assertTrue(((TextView) dialog.findViewById(R.id.dialog_tips)).getText().toString().contains("早新闻"));

			new Schedule().onReceive(app, new Intent().putExtra("rid", "999"));
			// The dialog's finishing is checked only after the main looper has run whatever the
			// second broadcast queued.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(dialog.isFinishing());
		} finally {
			RadioDataCache.getInstance().delAppointment("12早新闻");
		}
	}
}
