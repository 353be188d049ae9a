/*
 * Tests the programme list ProgramsActivity shows for radio 102 and the bookings screen,
 * AppointmentActivity, under HttpRunner. openPrograms loads the catalogue, picks radio 102 of
 * province 11 and drops its cached day so that the activity fetches it. It then polls the main
 * looper until rows appear. Bookings are checked both in the RadioProvider database and in the
 * cache's appointment map, and every click idles the looper so that its effect is visible at once.
 */
package com.sina.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.radio.Api;
import com.sina.radio.HttpRunner;
import com.sina.radio.R;
import com.sina.radio.data.Constants;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The programme list of a radio with its bookings, and the bookings screen. */
@RunWith(HttpRunner.class)
public class ProgramsActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Singleton shared with the activities under test, so its contents carry over between tests.
	 */
	private final RadioDataCache cache = RadioDataCache.getInstance();

	/** Opens ProgramsActivity as MainFragment does, for radio 102 of the catalogue, and waits for its list. */
	private ListView openPrograms() throws Exception {
		Api.call('q', Constants.Query.TOKEN_GET_RADIOS, "source", "k");
		Radio radio = null;
		// radio stays null if 102 is not in province 11, and the intent then carries null.
		for (Radio r : cache.getSpecRadios(11)) {
			if (r.rid == 102) {
				radio = r;
			}
		}
		cache.getPrograms().remove("102"); // the day's list comes from the server
		Intent i = new Intent(app, ProgramsActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("radio", radio);
		ProgramsActivity a = Robolectric.buildActivity(ProgramsActivity.class, i).setup().get();
		ListView list = (ListView) a.findViewById(R.id.programs_lv);
		// Up to 2000 rounds of 10 ms, about 20 s, letting the server answer's callback fill the
		// list.
		for (int n = 0; n < 2000 && list.getChildCount() == 0; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private boolean booked(String name) {
		for (ProgramInfo p : new RadioProvider(app).getAppointmentPrograms()) {
			// True if either the database or the cache holds the booking, so a false result means
			// neither does.
			if (p.rid == 102 && p.name.equals(name)) {
				return true;
			}
		}
		// Cache keys join rid and name, e.g. "102音乐早餐".
		return cache.getAppointment().containsKey("102" + name);
	}

	private void click(ListView list, int row, int id) {
		list.getChildAt(row).findViewById(id).performClick();
		// Runs what the click posted before the test reads the row again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dayListedInStripesBookedAndUnbooked() throws Exception {
		ListView list = openPrograms();
		assertEquals(4, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("08:00 - 11:59", text(row, R.id.pi_duration));
		assertEquals("音乐早餐", text(row, R.id.pi_name));
		for (int n = 0; n < 4; n++) {
			int bg = shadowOf(list.getChildAt(n).getBackground()).getCreatedFromResId();
			// Rows alternate backgrounds: even indices white, odd ones blue.
			assertEquals(n % 2 == 0 ? R.drawable.program_item_white : R.drawable.program_item_blue, bg);
		}
		assertFalse(booked("音乐早餐"));
		assertEquals("预约", text(row, R.id.pi_appoiont));
		click(list, 1, R.id.pi_appoiont);
		assertTrue(booked("音乐早餐") && cache.getAppointment().containsKey("102音乐早餐"));
		assertEquals("取消", text(list.getChildAt(1), R.id.pi_appoiont));
		click(list, 1, R.id.pi_appoiont);
		assertFalse(booked("音乐早餐"));
		assertEquals("预约", text(list.getChildAt(1), R.id.pi_appoiont));
	}

	@Test
	public void bookingsListedAndCancelled() throws Exception {
		click(openPrograms(), 2, R.id.pi_appoiont);
		AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class, new Intent(app, AppointmentActivity.class)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.appointment_lv);
		TextView tips = (TextView) a.findViewById(R.id.appointment_tv);
		assertEquals(View.GONE, tips.getVisibility());
		boolean listed = false;
		for (int n = 0; n < list.getChildCount(); n++) {
			listed |= text(list.getChildAt(n), R.id.ai_name).equals("古典时光");
		}
		assertTrue(listed);
		// Each cancel removes row 0 from the adapter, so clicking row 0 until it is empty cancels
		// every booking, including ones left by other tests.
		while (list.getAdapter().getCount() > 0) { // cancel every booking
			click(list, 0, R.id.ai_appoiont);
		}
		assertFalse(booked("古典时光"));
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(app.getString(R.string.no_appointment), tips.getText().toString());
	}
}
