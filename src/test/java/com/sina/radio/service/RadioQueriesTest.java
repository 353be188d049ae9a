package com.sina.radio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sina.radio.Api;
import com.sina.radio.HttpRunner;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The queries of RadioAsyncHandler answered by the stand-in web API. */
@RunWith(HttpRunner.class)
public class RadioQueriesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void programOnAirNowAndDayCached() throws Exception {
		String before = hhmm();
		ProgramInfo now = (ProgramInfo) Api.call('q', 20, "city", "beijing", "domain", "fm974", "day", "3");
		String after = hhmm();
		assertEquals(102, now.rid);
		assertTrue(now.beginTime + "-" + now.endTime, (now.beginTime.compareTo(before) <= 0 && before.compareTo(now.endTime) <= 0)
				|| (now.beginTime.compareTo(after) <= 0 && after.compareTo(now.endTime) <= 0));
		assertEquals(4, RadioDataCache.getInstance().getPrograms().get("102").size());
		// a radio without programmes
		assertEquals(-1, ((ProgramInfo) Api.call('q', 20, "city", "wangluo", "domain", "yedu", "day", "3")).rid);
		// asked at 23:30, a programme going on past midnight (22:00-05:59) is on air
		TimeZone zone = TimeZone.getDefault();
		int offset = (23 * 3600 + 1800 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() + 86400) % 86400;
		TimeZone.setDefault(new SimpleTimeZone((offset > 43200 ? offset - 86400 : offset) * 1000, "late"));
		try {
			assertEquals("轻音乐夜间", ((ProgramInfo) Api.call('q', 20, "city", "wangluo", "domain", "qingyinyue", "day", "3")).name);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void bookingWrittenAfterNameSearch() throws Exception {
		ArrayList<Radio> found = new RadioProvider(ctx).getRadiosByName(ctx, "HITFM");
		assertEquals(99, found.get(0).rid);
		ProgramInfo booking = new ProgramInfo();
		booking.rid = 99;
		booking.name = "晚间热歌";
		booking.beginTime = "18:00";
		booking.endTime = "23:59";
		assertTrue(new RadioProvider(ctx).addAppointmentProgram(booking) > 0);
		@SuppressWarnings("unchecked")
		ArrayList<ProgramInfo> booked = (ArrayList<ProgramInfo>) Api.call('q', 28);
		assertEquals("晚间热歌", booked.get(booked.size() - 1).name);
	}

	@Test
	public void favouriteSavedTwiceAnsweredMinusFive() throws Exception {
		assertTrue((Integer) Api.call('i', 32, "uid", "1001", "rid", "101") > 0);
		assertEquals(-5, Api.call('i', 32, "uid", "1001", "rid", "101"));
		assertTrue((Integer) Api.call('d', 48, "uid", "1001", "rid", "101") > 0);
	}

	private static String hhmm() {
		Calendar c = Calendar.getInstance();
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
}
