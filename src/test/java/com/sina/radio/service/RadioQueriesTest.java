/*
 * Runs under HttpRunner. Api.call sends a query type, a token and key/value pairs through the
 * app's query handler to the local web API, and Api.run and Api.poolIdle drive the task pool's
 * image and download tasks. The checks cover the programme on air now, bookings stored through
 * RadioProvider and ProgramDao, favourites and bookings kept as JSON arrays in SharedPreferences,
 * and the answer to a duplicate favourite. They also cover image caching, download failures, and a
 * pool that keeps working after a task throws. Image tests share the cache directory, so fresh()
 * deletes any cached copy before a url is used.
 */
package com.sina.radio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sina.radio.Api;
import com.sina.radio.HttpRunner;
import com.sina.radio.RadioApplication;
import com.sina.radio.controller.ATask;
import com.sina.radio.controller.DownLoadTask;
import com.sina.radio.controller.GetImageTask;
import com.sina.radio.controller.GetLargeImageTask;
import com.sina.radio.controller.TaskController;
import com.sina.radio.data.Constants;
import com.sina.radio.data.DataStorage;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.db.ProgramDao;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;
import com.sina.radio.util.TextUtils;

import java.io.File;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The queries of RadioAsyncHandler answered by the stand-in web API, the pool's image and download tasks, and bookings and favourites as stored. */
@RunWith(HttpRunner.class)
public class RadioQueriesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void programOnAirNowAndDayCached() throws Exception {
		// The clock is read before and after the call, and the programme must cover one of the two
		// readings, so crossing a minute boundary during the call still passes.
		String before = hhmm();
		ProgramInfo now = (ProgramInfo) Api.call('q', Constants.Query.TOKEN_GET_PROGRAM, "city", "beijing", "domain", "fm974", "day", "3");
		String after = hhmm();
		assertEquals(102, now.rid);
		assertTrue(now.beginTime + "-" + now.endTime, (now.beginTime.compareTo(before) <= 0 && before.compareTo(now.endTime) <= 0)
				|| (now.beginTime.compareTo(after) <= 0 && after.compareTo(now.endTime) <= 0));
		// The call also caches the day's programmes under the string key "102".
		assertEquals(4, RadioDataCache.getInstance().getPrograms().get("102").size());
		// a radio without programmes
		assertEquals(-1, ((ProgramInfo) Api.call('q', Constants.Query.TOKEN_GET_PROGRAM, "city", "wangluo", "domain", "yedu", "day", "3")).rid);
		// asked at 23:30, a programme going on past midnight (22:00-05:59) is on air
		TimeZone zone = TimeZone.getDefault();
		// The offset is the number of seconds to add to UTC to make local time 23:30. Example: at
		// 10:00 UTC (36000 s), (84600 - 36000 + 86400) % 86400 = 48600.
		int offset = (23 * 3600 + 1800 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() + 86400) % 86400;
		// Offsets above 12 h are turned negative. In the example, 48600 becomes -37800 s, which is
		// UTC-10:30, and 10:00 UTC then reads 23:30 locally.
		TimeZone.setDefault(new SimpleTimeZone((offset > 43200 ? offset - 86400 : offset) * 1000, "late"));
		try {
			assertEquals("轻音乐夜间", ((ProgramInfo) Api.call('q', Constants.Query.TOKEN_GET_PROGRAM, "city", "wangluo", "domain", "qingyinyue", "day", "3")).name);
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
		// addAppointmentProgram answers a positive value when the row is written.
		assertTrue(new RadioProvider(ctx).addAppointmentProgram(booking) > 0);
		@SuppressWarnings("unchecked")
		ArrayList<ProgramInfo> booked = (ArrayList<ProgramInfo>) Api.call('q', Constants.Query.TOKEN_GET_LOCAL_APPO_PROGRAMS);
		// The newly written booking is the last one in the list.
		assertEquals("晚间热歌", booked.get(booked.size() - 1).name);
	}

	@Test
	public void bookingUpdatedAloneAmongItsRadiosBookings() throws Exception {
		ProgramDao dao = new ProgramDao(RadioApplication.getDataBase(ctx));
		ProgramInfo booking = new ProgramInfo();
		booking.rid = 101;
		booking.name = "早间新闻";
		booking.beginTime = "05:00";
		booking.endTime = "05:30";
		// Two bookings for rid 101 under different names. The update changes only the row named
		// like the object's current name, 晨间天气, so 早间新闻 keeps 05:30.
		dao.insert(booking);
		booking.name = "晨间天气";
		dao.insert(booking);
		booking.endTime = "05:45";
		dao.update(booking);
		ArrayList<ProgramInfo> news = dao.queryListByName("早间新闻");
		assertEquals(1, news.size());
		assertEquals("05:30", news.get(0).endTime);
		assertEquals("05:45", dao.queryListByName("晨间天气").get(0).endTime);
	}

	@Test
	public void favouritesAndBookingsAppendedAsJsonArrays() throws Exception {
		// MainActivity stores an empty favourites list as "[]"; a text field may hold a "]"
		DataStorage.saveRadioList(ctx, DataStorage.CHANNEL_SAVE, new HashMap<Integer, Radio>());
		// The two saveRadioItem calls append in order, so the stored array holds them at indexes 0
		// and 1.
		DataStorage.saveRadioItem(ctx, new Radio("{\"rid\":99,\"info\":\"[HITFM]|FM88.7\"}"));
		DataStorage.saveRadioItem(ctx, new Radio("{\"rid\":101,\"info\":\"北京新闻|fm100.6\"}"));
		ProgramInfo booking = new ProgramInfo();
		booking.name = "[怀旧]金曲";
		DataStorage.saveAppointmentItem(ctx, 99, booking);
		booking.name = "晚间热歌";
		DataStorage.saveAppointmentItem(ctx, 99, booking);
		SharedPreferences sp = ctx.getSharedPreferences(DataStorage.CHANNELS, Context.MODE_PRIVATE);
		JSONArray saved = new JSONArray(sp.getString(DataStorage.CHANNEL_SAVE, ""));
		// Both values are joined into one string, so a failure shows order and content together.
		assertEquals("[HITFM]|FM88.7 北京新闻|fm100.6", saved.getJSONObject(0).getString("info") + " " + saved.getJSONObject(1).getString("info"));
		JSONArray booked = new JSONArray(sp.getString(DataStorage.CHANNEL_APPOINTMENT, ""));
		assertEquals("[怀旧]金曲 晚间热歌", booked.getJSONObject(0).getString("program_name") + " " + booked.getJSONObject(1).getString("program_name"));
	}

	@Test
	public void favouriteSavedTwiceAnsweredMinusFive() throws Exception {
		// 'i' adds and 'd' deletes. The second add for the same uid and rid answers -5, and the
		// final delete leaves no favourite behind for other tests.
		assertTrue((Integer) Api.call('i', Constants.Add.TOKEN_ADD_FAVORITE, "uid", "1001", "rid", "101") > 0);
		assertEquals(-5, Api.call('i', Constants.Add.TOKEN_ADD_FAVORITE, "uid", "1001", "rid", "101"));
		assertTrue((Integer) Api.call('d', Constants.Delete.TOKEN_DEL_FAVORITE, "uid", "1001", "rid", "101") > 0);
	}

	@Test
	public void smallImageAtItsSizeKeptMissingImageReported() throws Exception {
		GetImageTask small = new GetImageTask(fresh("http://api.example/images/banner1.png"), ctx);
		small.setType(GetImageTask.TYPE_SMALL_PIC); // asked at its own size, 64x32
		small.setWidth(64);
		small.setHeight(32);
		Object[] got = Api.run(small);
		// Api.run answers an array: index 0 is the status, index 1 the decoded bitmap.
		assertEquals(200, got[0]);
		assertFalse(((Bitmap) got[1]).isRecycled());
		String missing = fresh("http://api.example/images/none.png");
		assertEquals(ATask.TASK_ERR, Api.run(new GetLargeImageTask(missing, ctx))[0]);
		assertFalse(cached(missing).exists()); // the error page is not kept as the image
	}

	@Test
	public void updateDownloadFailuresReported() throws Exception {
		// With external storage mounted, the task writes into the download directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = DownLoadTask.getDownloadDirectory(ctx);
		// The package file is deleted first because File.delete does not remove a non-empty
		// directory.
		new File(dir, "sinanews_androidphone.apk").delete();
		dir.delete(); // the Download folder removed: the package can't be written
		try {
			assertEquals(ATask.TASK_ERR, Api.run(new DownLoadTask("http://update.example/download/radio-update-2.apk", ctx))[0]);
		} finally {
			// The directory is recreated for the tests that follow.
			dir.mkdirs();
		}
		// nothing answers on that port
		assertEquals(ATask.TASK_NETWORK_ERR, Api.run(new DownLoadTask("http://update.example:81/download/radio-update-2.apk", ctx))[0]);
	}

	@Test
	public void poolRunsTasksAfterOneThrows() throws Exception {
		TaskController.getInstance(ctx).releaseAllWorker(); // no idle worker left
		// A task whose run(HttpClient) throws, pushed straight into the pool.
		ATask failing = new ATask() {
			public void run() {
			}

			public void run(HttpClient client) {
				throw new IllegalStateException("task failed");
			}
		};
		failing.setUrl(fresh("http://api.example/images/u1002.png"));
		TaskController.getInstance(ctx).pushTask(failing);
		// Waits until the pool is idle, so the failing task has finished before the next one runs.
		Api.poolIdle();
		// the same url again, on the worker that ran the failed task
		assertEquals(200, Api.run(new GetImageTask(failing.getUrl(), ctx))[0]);
	}

	/** The cached copy of url's image. */
	private File cached(String url) {
		// The cache file name is TextUtils.getTempFileName of the url, inside the task cache
		// directory.
		return new File(TaskController.getCacheFilesDirectory(ctx), TextUtils.getTempFileName(url));
	}

	/** url, with no cached copy of its image. */
	private String fresh(String url) {
		cached(url).delete();
		return url;
	}

	private static String hhmm() {
		Calendar c = Calendar.getInstance();
		// Zero-padded "HH:mm", so comparing the strings orders them like the times.
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
}
