package com.sina.radio.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sina.radio.Api;
import com.sina.radio.HttpRunner;
import com.sina.radio.controller.DownLoadTask;
import com.sina.radio.controller.GetImageTask;
import com.sina.radio.data.Constants;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.model.Operations;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;
import com.sina.radio.model.VersionInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The queries of RadioAsyncHandler answered by the stand-in web API, and the tasks they lead to. */
@RunWith(HttpRunner.class)
public class RadioQueriesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void catalogueReachesDatabaseAndCache() throws Exception {
		assertNotNull(Api.call('q', 18, "source", "k")); // CategoryFragment takes null for a network error
		assertEquals(2, RadioDataCache.getInstance().getSpecRadios(2).size());
		RadioProvider provider = new RadioProvider(ctx);
		assertEquals(2, provider.getRadiosByProvinceId(11).size());
		assertEquals(2, provider.getRadiosByProvinceId(2).size());
		assertEquals("http://radio.example/live/fm887", Constants.RADIO_HITFM_LIVEURL);
	}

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
	public void topRankedBySavesAndHotOnAirNow() throws Exception {
		assertTrue((Integer) Api.call('i', 32, "uid", "1002", "rid", "302") > 0);
		try {
			@SuppressWarnings("unchecked")
			ArrayList<Radio> top = (ArrayList<Radio>) Api.call('q', 24);
			assertEquals(6, top.size());
			assertEquals(302, top.get(0).rid);
			assertEquals("wangluo", top.get(0).provinceSpell);
		} finally {
			Api.call('d', 48, "uid", "1002", "rid", "302");
		}
		@SuppressWarnings("unchecked")
		ArrayList<Radio> hot = (ArrayList<Radio>) Api.call('q', 26);
		assertEquals(5, hot.size()); // every radio but 302, which has no programmes
		for (Radio r : hot) {
			assertFalse(r.programName.isEmpty());
		}
	}

	@Test
	public void bannersAndTheirImages() throws Exception {
		Operations ops = (Operations) Api.call('q', 23);
		assertEquals(2, ops.items.size());
		assertEquals("201", ops.items.get(1).rid);
		Object[] image = Api.run(new GetImageTask(ops.items.get(0).p_url, ctx));
		assertEquals(200, image[0]);
		assertEquals(64, ((Bitmap) image[1]).getWidth());
	}

	@Test
	public void newerVersionDownloaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VersionInfo info = (VersionInfo) Api.call('q', 25);
		assertEquals("2", info.version);
		assertEquals(200, Api.run(new DownLoadTask(info.url, ctx))[0]);
		File apk = new File(DownLoadTask.getDownloadDirectory(ctx), "sinanews_androidphone.apk");
		assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("apistub.dir", "stubs"), "data/radio-update-2.apk")), Files.readAllBytes(apk.toPath()));
	}

	private static String hhmm() {
		Calendar c = Calendar.getInstance();
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
}
