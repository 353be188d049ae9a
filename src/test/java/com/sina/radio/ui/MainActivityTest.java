/*
 * Drives MainActivity the way a user would, through AppFixture. AppFixture starts the app,
 * optionally with an account string or a launch intent, and offers taps, clock advances and
 * polling waits on texts. The tests walk the menus, the playing page, dialogs and the screens the
 * app starts. They then check visible texts, RadioDataCache, shared preferences, services, alarms
 * and notifications. The helpers build a launch intent that plays a radio at once, open the
 * right-hand menu and take the next started screen. RadioDataCache is a singleton, and bookings
 * and favourites persist beyond one run, so tests use nanoTime names or a finally block to keep
 * runs apart.
 */
package com.sina.radio.ui;

import static com.sina.radio.ui.AppFixture.dialog;
import static com.sina.radio.ui.AppFixture.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sina.radio.Api;
import com.sina.radio.HttpRunner;
import com.sina.radio.R;
import com.sina.radio.RadioApplication;
import com.sina.radio.controller.DownLoadTask;
import com.sina.radio.data.Constants;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.service.AppointmentService;
import com.sina.radio.service.AudioPlayService;
import com.sina.radio.service.UpdateService;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's work done as a user does it, from MainActivity started as the app starts. */
@RunWith(HttpRunner.class)
public class MainActivityTest {
	/**
	 * The application the fixtures start in, used for preferences, string resources and system
	 * services in assertions.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void launchShowsMenusThenRunsTheDelayedStart() throws Exception {
		// External storage must be mounted so that the update download has a directory to land in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A booking stored in the provider before launch, with a nanoTime name so earlier runs
		// cannot satisfy the check. The delayed start must load it into the cache under the key
		// rid followed by name.
		ProgramInfo booked = new ProgramInfo();
		booked.rid = 101;
		booked.name = "booked " + System.nanoTime();
		booked.beginTime = "23:00";
		booked.endTime = "23:59";
		new RadioProvider(RuntimeEnvironment.getApplication()).addAppointmentProgram(booked);
		AppFixture app = new AppFixture(null);
		View menu = app.leftMenu();
		// The default pictures hide only once the banner images have come, so this wait means the
		// gallery is filled.
		app.waitFor("the banners' images", () -> !menu.findViewById(R.id.promote_defaultpics).isShown());
		android.widget.Gallery banners = (android.widget.Gallery) menu.findViewById(R.id.promote_gallery);
		// Two banners: one turn moves the selection from 0 to 1, and the next turn wraps back to
		// 0.
		assertEquals(2, banners.getCount());
		menu.dispatchWindowVisibilityChanged(View.VISIBLE); // the window shows (Robolectric keeps it GONE): they turn
		// 100 ms after the window shows, the first turn has already happened.
		app.later(100);
		assertEquals(1, banners.getSelectedItemPosition());
		app.later(5000); // from the last back to the first
		assertEquals(0, banners.getSelectedItemPosition());
		banners.performItemClick(banners.getChildAt(0), 0, 0); // nothing played yet: the banner's radio plays
		// The page lists the station's name, and mf_pause_normal appears among its texts once
		// playback runs.
		app.waitFor("HITFM playing", () -> app.pageTexts().containsAll(Arrays.asList("中国国际广播电台HITFM", "mf_pause_normal")));
		app.leftMenu();
		assertTrue(texts(menu).toString(), texts(menu).containsAll(Arrays.asList("全部排行", "热播电台", "收藏电台", "传统电台", "网络电台")));
		app.activity.findViewById(R.id.mf_setting).performClick();
		app.later(500);
		// The settings menu lives in menu_frame_two; 500 ms of clock lets it come up before its
		// texts are read.
		assertTrue(texts(app.activity.findViewById(R.id.menu_frame_two)).containsAll(Arrays.asList("定时", "预约", "意见反馈", "绑定微博", "关于")));

		app.later(2000); // the delayed start
		RadioDataCache cache = RadioDataCache.getInstance();
		// The loads checked below run in the same delayed start, and they are asserted only once
		// the update offer has appeared.
		app.waitFor("the update offered", () -> dialog().contains("发现新版本"));
		assertEquals(6, cache.getTopRadios().size());
		assertEquals(5, cache.getHotRadios().size());
		// Booking keys concatenate rid and name, here "101" followed by the nanoTime name.
		assertTrue(cache.getAppointment().containsKey(101 + booked.name));
		// The device report is seen only through the log under tag "url", which must record a 200
		// answer.
		app.waitFor("the device reported", () -> ShadowLog.getLogsForTag("url").toString().contains("sign result: 200"));
		// Accepting the offer starts the download; the saved apk must equal the file under
		// apistub.dir (default "stubs") byte for byte.
		app.tap(app.dialogView(), "是");
		File apk = new File(DownLoadTask.getDownloadDirectory(app.activity), "sinanews_androidphone.apk");
		app.service(UpdateService.class);
		app.waitFor("the update downloaded", apk::exists);
		assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("apistub.dir", "stubs"), "data/radio-update-2.apk")), Files.readAllBytes(apk.toPath()));

		AppFixture again = new AppFixture(null); // offered again; 否 puts it off for that version
		again.later(2000);
		again.waitFor("the update offered again", () -> dialog().contains("发现新版本"));
		again.tap(again.dialogView(), "否");
		// Declining stores version_info with the offered version first, here "2_"; the next step
		// writes the same form, version then "_" then a time in milliseconds.
		assertTrue(again.activity.getSharedPreferences("app_info", 0).getString("version_info", "").startsWith("2_"));

		// Pretends version 10 was put off until a minute from now, so an offer of version 2, being
		// older, must not be shown.
		again.activity.getSharedPreferences("app_info", 0).edit().putString("version_info", "10_" + (System.currentTimeMillis() + 60000)).commit();
		AppFixture newer = new AppFixture(null); // version 10 put off: the offered 2 is older
		newer.later(2000);
		// The version check's queries run on the HandlerThread named AsyncWorker. Idling its
		// looper makes them finish first, so a missing dialog means the offer was suppressed and
		// not merely late.
		for (Thread t : Thread.getAllStackTraces().keySet()) { // the queries answered
			if (t instanceof HandlerThread && t.getName().equals("AsyncWorker")) {
				shadowOf(((HandlerThread) t).getLooper()).idle();
			}
		}
		newer.later(100);
		assertFalse(dialog().contains("发现新版本"));
	}

	@Test
	public void aListAnsweredAfterTheUserMovedOnLeavesTheShownList() throws Exception {
		AppFixture app = new AppFixture(null);
		View menu = app.leftMenu();
		View list = menu.findViewById(R.id.sub_list);
		app.tap(menu.findViewById(R.id.category_list), "全部排行");
		// Rows show frequency and name separated by two spaces, exactly as listed here.
		app.waitFor("the top list", () -> texts(list).contains("FM1006  北京新闻"));
		// Snapshot of the top list, to compare after the late hot answer has come.
		List<String> top = texts(list);
		menu.findViewById(R.id.area_to_category).performClick();
		app.tap(menu.findViewById(R.id.category_list), "热播电台"); // back to the top list before the hot list comes
		menu.findViewById(R.id.area_to_category).performClick();
		app.tap(menu.findViewById(R.id.category_list), "全部排行");
		// The hot answer has arrived once five hot radios are cached, even though the user is back
		// on the top list.
		app.waitFor("the hot list", () -> RadioDataCache.getInstance().getHotRadios().size() == 5);
		app.later(100);
		// The late answer filled the cache but must not have replaced the rows the user is looking
		// at.
		assertEquals(top, texts(list));
		// The rows kept on screen still play when tapped.
		app.tap(list, "FM1006  北京新闻");
		app.waitFor("北京新闻 playing", () -> app.pageTexts().containsAll(Arrays.asList("FM1006", "北京新闻", "mf_pause_normal")));
	}

	@Test
	public void traditionalRadioPlaysShowsItsProgrammeAndPauses() throws Exception {
		AppFixture app = new AppFixture(null);
		View menu = app.leftMenu();
		app.tap(menu, "传统电台");
		app.tap(menu, "北京");
		assertTrue(texts(menu).containsAll(Arrays.asList("中国", "北京", "上海", "FM97.4  北京音乐广播")));
		app.tap(menu, "FM100.6  北京新闻广播");
		// The expected programme is asked of the same server the app uses, so its name, duration
		// and DJs come from the data rather than constants.
		ProgramInfo news = onAir("beijing", "fm1006");
		// Compared with equals, so the page texts must match in this exact order; shown() drops an
		// empty duration or DJ text.
		app.waitFor("北京新闻 playing", () -> app.pageTexts().equals(shown("FM100.6", "北京新闻广播", news.name, news.duration, news.djs.toString(), "mf_save", "mf_pause_normal")));
		app.page().findViewById(R.id.pli_play).performClick();
		app.waitFor("paused", () -> app.pageTexts().contains("mf_play"));
		app.tap(app.leftMenu(), "FM100.6  北京新闻广播"); // the paused radio chosen again plays
		app.waitFor("playing on choosing it again", () -> app.pageTexts().contains("mf_pause_normal"));
		app.page().findViewById(R.id.pli_play).performClick();
		app.waitFor("paused again", () -> app.pageTexts().contains("mf_play"));
		app.page().findViewById(R.id.pli_play).performClick();
		app.waitFor("playing again", () -> app.pageTexts().contains("mf_pause_normal"));
		// Swiping up moves to the next radio of the province, and its own programme must replace
		// the first one's.
		app.swipeUp(app.activity.findViewById(R.id.mf_sl));
		ProgramInfo music = onAir("beijing", "fm974");
		app.waitFor("北京音乐's programme", () -> app.pageTexts().containsAll(Arrays.asList("北京音乐广播", music.name)));
	}

	@Test
	public void rankedHotAndNetworkRowsPlayAndSearchFindsByName() throws Exception {
		AppFixture app = new AppFixture(null);
		View menu = app.leftMenu();
		View list = menu.findViewById(R.id.sub_list);
		app.tap(menu.findViewById(R.id.category_list), "热播电台");
		app.waitFor("the hot list", () -> texts(list).contains("FM1057 上海交通"));
		menu.findViewById(R.id.area_to_category).performClick();
		app.tap(menu.findViewById(R.id.category_list), "全部排行");
		app.waitFor("the top list", () -> texts(list).contains("FM1006  北京新闻"));
		// Each list answer is cached apart, so loading one category leaves the other's five radios
		// in place.
		assertEquals(5, RadioDataCache.getInstance().getHotRadios().size()); // the top list came, the hot list stays
		menu.findViewById(R.id.area_to_category).performClick();
		// Each row gives the category, the list row to tap, then two texts the playing page must
		// show.
		String[][] rows = { { "全部排行", "FM1006  北京新闻", "FM1006", "北京新闻" },
				{ "热播电台", "FM1057 上海交通", "FM1057", "上海交通" }, { "网络电台", "NET  夜读网络台", "NET", "夜读网络台" } };
		for (String[] row : rows) {
			app.tap(menu.findViewById(R.id.category_list), row[0]);
			app.tap(list, row[1]);
			app.waitFor(row[1] + " playing", () -> app.pageTexts().containsAll(Arrays.asList(row[2], row[3], "mf_pause_normal")));
			// Going back to the category list after each row lets the next category tap find its
			// target.
			app.leftMenu().findViewById(R.id.area_to_category).performClick();
		}
		app.tap(menu.findViewById(R.id.category_list), "传统电台");
		EditText search = (EditText) menu.findViewById(R.id.search_edit);
		// A search term replaces the province tree with the matching radios, each preceded by its
		// number from 1; clearing the term brings the provinces back.
		search.setText("北京");
		app.waitFor("the radios named 北京", () -> texts(list).equals(Arrays.asList("1", "FM100.6  北京新闻广播", "2", "FM97.4  北京音乐广播")));
		search.setText("");
		app.waitFor("the provinces", () -> texts(menu.findViewById(R.id.area_expand_list)).equals(Arrays.asList("中国", "北京", "上海")));
	}

	@Test
	public void favouritesSavedAfterSigningInListedRemovedAndLimited() throws Exception {
		// The account string is what the fixture signs in with when the app asks for a sign-in.
		AppFixture app = new AppFixture("listener@example.com:secret1");
		View menu = app.leftMenu();
		try {
			app.tap(menu.findViewById(R.id.category_list), "传统电台");
			app.tap(menu, "北京");
			app.tap(menu, "FM100.6  北京新闻广播");
			app.waitFor("北京新闻 shown", () -> app.pageTexts().contains("北京新闻广播"));
			app.page().findViewById(R.id.pli_save).performClick(); // not signed in: it signs in, then saves
			app.waitFor("saved", () -> app.pageTexts().contains("mf_save_press"));
			// uid 1001 is this account's user, also used by the cleanup below.
			assertEquals("1001", WeiBoInfo.xauth.mWeiboUid);
			app.leftMenu().findViewById(R.id.area_to_category).performClick();
			app.tap(menu.findViewById(R.id.category_list), "收藏电台");
			app.waitFor("listed", () -> texts(menu.findViewById(R.id.sub_list)).equals(Arrays.asList("1", "FM100.6  北京新闻广播")));
			// showContent leaves the menu for the playing page, whose save marker must turn back
			// to mf_save.
			app.activity.showContent();
			app.page().findViewById(R.id.pli_save).performClick();
			app.waitFor("removed", () -> app.pageTexts().contains("mf_save"));
			app.leftMenu();
			// With no favourites the list shows the fav_weibo_no_data text.
			app.waitFor("none listed", () -> texts(menu).contains(app.activity.getString(R.string.fav_weibo_no_data)));

			app.activity.showContent();
			app.later(500);
			app.page().findViewById(R.id.pli_save).performClick();
			app.waitFor("saved again", () -> app.pageTexts().contains("mf_save_press"));
			// With two radios saved, a third save must be refused with the fav_count_out_limit
			// toast.
			app.swipeUp(app.activity.findViewById(R.id.mf_sl));
			app.waitFor("北京音乐 shown", () -> app.pageTexts().contains("北京音乐广播"));
			app.page().findViewById(R.id.pli_save).performClick();
			app.waitFor("two saved", () -> app.pageTexts().contains("mf_save_press"));
			app.leftMenu().findViewById(R.id.area_to_category).performClick();
			app.tap(menu.findViewById(R.id.category_list), "传统电台");
			app.tap(menu, "上海");
			app.tap(menu, "FM105.7  上海交通广播");
			app.waitFor("上海交通 shown", () -> app.pageTexts().contains("上海交通广播"));
			app.page().findViewById(R.id.pli_save).performClick();
			app.waitFor("over the limit", () -> app.activity.getString(R.string.fav_count_out_limit).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Removes both favourites on the server even when an assertion fails, so the next run
			// does not start at the limit. Rids 101 and 102 are 北京新闻 and 北京音乐 as used elsewhere in
			// these tests.
			Api.call('d', Constants.Delete.TOKEN_DEL_FAVORITE, "uid", "1001", "rid", "101");
			Api.call('d', Constants.Delete.TOKEN_DEL_FAVORITE, "uid", "1001", "rid", "102");
		}
	}

	/** The texts a page shows: the empty ones show nothing. */
	private static List<String> shown(String... texts) {
		// The list is copied because Arrays.asList is fixed-size and remove would throw.
		// remove(Object) drops only the first "", so at most one empty text goes.
		List<String> out = new ArrayList<String>(Arrays.asList(texts));
		out.remove("");
		return out;
	}

	private static ProgramInfo onAir(String city, String domain) throws Exception {
		// Asks today's programme for a city and domain with the app's own query token. The answer
		// is cast to a single ProgramInfo, the one on air.
		return (ProgramInfo) Api.call('q', Constants.Query.TOKEN_GET_PROGRAM, "city", city, "domain", domain, "day", "1");
	}

	/** The app started with a radio handed in its data: rid/domain/info/provinceId/liveUrl. */
	private static AppFixture startPlaying(String account, int rid, String domain, String info, int provinceId) throws Exception {
		String live = "http://radio.example/live/" + domain;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sina.radio");
		launch.setData(Uri.parse("radio://" + rid + "/" + domain + "/" + URLEncoder.encode(info, "UTF-8") + "/" + provinceId
				+ "/" + URLEncoder.encode(live, "UTF-8")));
		AppFixture app = new AppFixture(account, launch);
		// The name is the text before '|', e.g. "北京新闻广播" from "北京新闻广播|FM100.6"; info without '|'
		// makes indexOf return -1 and substring throw.
		String name = info.substring(0, info.indexOf('|'));
		app.waitFor(name + " playing", () -> app.pageTexts().containsAll(Arrays.asList(name, "mf_pause_normal")));
		app.later(1000); // the page turns to the radio
		return app;
	}

	/**
	 * Taps the title bar's right button and gives it 500 ms of clock before returning the second
	 * menu frame.
	 */
	private static View rightMenu(AppFixture app) {
		app.activity.findViewById(R.id.iv_title_right).performClick();
		app.later(500);
		return app.activity.findViewById(R.id.menu_frame_two);
	}

	private static Intent started(AppFixture app) throws InterruptedException {
		// A one-element array lets the lambda keep the intent it found while waitFor polls.
		// getNextStartedActivity consumes what it returns, so each call yields the next screen.
		Intent[] next = new Intent[1];
		app.waitFor("a screen started", () -> (next[0] = shadowOf(app.activity).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void settingsBindAndUnbindWeiboAndOpenTheirScreens() throws Exception {
		AppFixture app = new AppFixture("listener@example.com:secret1");
		View settings = rightMenu(app);
		app.tap(settings, "绑定微博");
		app.waitFor("bound", () -> texts(settings).contains("解除绑定"));
		View banner = app.leftMenu();
		ImageView portrait = (ImageView) banner.findViewById(R.id.promote_portrait);
		app.waitFor("the user in the banner", () -> texts(banner).contains("听众甲")
				&& ((BitmapDrawable) portrait.getDrawable()).getBitmap().getWidth() == 16); // stubs/data/images/u1001.png
		app.tap(banner, "传统电台"); // the menu still lays out after the portrait came
		app.waitFor("the provinces", () -> texts(banner).contains("北京"));
		assertEquals("1001", WeiBoInfo.xauth.mWeiboUid);
		// Binding stores the session's access token in the radio_token preferences.
		assertEquals(WeiBoInfo.xauth.mAccessToken, ctx.getSharedPreferences("radio_token", 0).getString("token", ""));

		// A favourite added by hand, so that unbinding can be seen to empty the favourites.
		RadioDataCache.getInstance().addFavouriteRadios(new Radio("{\"rid\":101}"));
		app.tap(rightMenu(app), "解除绑定");
		app.tap(app.dialogView(), ctx.getString(R.string.confirm));
		assertTrue(texts(settings).contains("绑定微博"));
		assertTrue(texts(app.leftMenu()).contains("未登录"));
		assertFalse(WeiBoInfo.xauth.isValid());
		// Unbinding empties the kept token as well as the in-memory session.
		assertEquals("", ctx.getSharedPreferences("radio_token", 0).getString("token", ""));
		assertTrue(RadioDataCache.getInstance().getFavouriteRadios().isEmpty());

		String[][] rows = { { "定时", "TimingActivity" }, { "预约", "AppointmentActivity" }, { "关于", "AboutActivity" },
				{ "意见反馈", "SuggestActivity" } }; // the last signs in first
		for (String[] row : rows) {
			app.tap(rightMenu(app), row[0]);
			Intent next = started(app);
			// substring(4) drops the first four characters of the short class name, e.g.
			// ".ui.TimingActivity" becomes "TimingActivity".
			assertEquals(row[1], next.getComponent().getShortClassName().substring(4));
			// Each started screen is built from its own intent so that its start-up code runs.
			// SuggestActivity's start-up signs in again, which the check after the loop relies on.
			Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
		}
		assertTrue(WeiBoInfo.xauth.isValid());
	}

	@Test
	public void shareButtonOpensTweetWithTheScreenAndPostsIt() throws Exception {
		// A second account, so the post below does not depend on the other tests' sign-in.
		AppFixture app = startPlaying("host@example.com:secret2", 99, "fm887", "中国国际广播电台HITFM|FM88.7", 1);
		app.activity.findViewById(R.id.mf_tweet).performClick(); // signs in first
		TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, started(app)).setup().get();
		String text = ((EditText) tweet.findViewById(R.id.et_mblog)).getText().toString();
		assertTrue(text, text.startsWith("我正在使用#微电台#客户端收听CRI HITFM") && text.contains("http://radio.weibo.com/china/fm887"));
		Bitmap shot = ((BitmapDrawable) ((ImageView) tweet.findViewById(R.id.iv_picture)).getDrawable()).getBitmap();
		// The screenshot's width must be half that of the window's decor view.
		assertEquals(app.activity.getWindow().getDecorView().getWidth() / 2, shot.getWidth()); // read at half size
		// Reset first so that the only toast seen is the post's result.
		ShadowToast.reset();
		// The title bar's buttons are found by tag, not by id.
		tweet.findViewById(R.id.tb_title).findViewWithTag(3).performClick(); // 发布
		app.waitFor("posted", () -> ShadowToast.getLatestToast() != null);
		assertEquals(ctx.getString(R.string.share_send_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookedProgrammeNotifiesAMinuteAheadAfterExitAndItsTapPlaysTheRadio() throws Exception {
		RadioApplication.closeDataBase(); // static: this test's app opens its own
		AppFixture app = startPlaying(null, 101, "fm1006", "北京新闻广播|FM100.6", 11);
		app.swipeUp(app.activity.findViewById(R.id.mf_sl));
		app.waitFor("北京音乐 shown", () -> app.pageTexts().contains("北京音乐广播"));
		// Sleeps while the seconds are past 40 or the time is 23:59 (1439 minutes), so adding a
		// minute gives a start 20 to 60 s away on the same day. E.g. at 10:15:45 it waits until
		// 10:16:00, and the programme begins at 10:17.
		Calendar next = Calendar.getInstance(); // today's programme starting 20 to 60 s from now
		for (; next.get(Calendar.SECOND) > 40 || next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE) == 1439; next = Calendar.getInstance()) {
			Thread.sleep(500);
		}
		next.add(Calendar.MINUTE, 1);
		String name = "节目" + System.nanoTime();
		ArrayList<ProgramInfo> day = new ArrayList<ProgramInfo>(); // the day's list, as TOKEN_GET_PROGRAM caches it
		// %tR formats the Calendar as HH:MM, dropping the seconds.
		day.add(new ProgramInfo(String.format("{\"program_name\":\"%s\",\"begintime\":\"%tR\",\"endtime\":\"23:59\"}", name, next)));
		// Filling the cache for rid 102 lets ProgramsActivity list this programme without asking
		// the server.
		RadioDataCache.getInstance().getPrograms().put("102", day);
		app.activity.findViewById(R.id.mf_auxiliary).performClick();
		ProgramsActivity programs = Robolectric.buildActivity(ProgramsActivity.class, started(app)).setup().get();
		app.tap(programs.findViewById(R.id.programs_lv), "预约");

		app.later(2000); // the delayed start offers the update: put off
		app.waitFor("the update offered", () -> dialog().contains("发现新版本"));
		app.tap(app.dialogView(), "否");
		app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.tap(app.dialogView(), "退出"); // the app closes; its booking service goes on
		// Tearing the activity down shows that the notification comes without any screen alive.
		app.controller.pause().stop().destroy();

		app.service(AppointmentService.class);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's id, 102, matches the booked radio's rid.
		app.waitFor("the booking's notification", () -> shadowOf(nm).getNotification(102) != null);
		Notification n = shadowOf(nm).getNotification(102);
		assertEquals("节目 " + name + " 即将播出，点击收听", n.tickerText);
		// The intent saved in the notification starts a new app, which must play the booked radio.
		AppFixture tapped = new AppFixture(null, shadowOf(n.contentIntent).getSavedIntent());
		tapped.waitFor("北京音乐 playing", () -> tapped.pageTexts().containsAll(Arrays.asList("北京音乐广播", "mf_pause_normal")));
	}

	@Test
	public void backWhilePlayingAsksAndExitStopsThePlayer() throws Exception {
		AppFixture app = startPlaying(null, 99, "fm887", "中国国际广播电台HITFM|FM88.7", 1);
		// Earlier dialogs are cleared so the checks below see only what back produces.
		ShadowDialog.reset();
		app.leftMenu(); // back with a menu open only closes the menu
		app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(app.activity.getSlidingMenu().isMenuShowing());
		assertTrue(dialog().isEmpty());
		app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialog().toString(), dialog().containsAll(Arrays.asList("后台播放", "退出")));
		// The player is fetched before exit so its state can still be checked afterwards.
		AudioPlayService player = app.service(AudioPlayService.class);
		app.tap(app.dialogView(), "退出");
		assertFalse(player.isPlaying());
		assertTrue(app.activity.isFinishing());
		app.controller.pause().stop().destroy();

		AppFixture quick = new AppFixture(null); // back at once, nothing played: it closes
		// A full press, DOWN then UP, through dispatchKeyEvent rather than a direct onKeyDown
		// call.
		quick.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		quick.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(quick.activity.isFinishing());
		quick.controller.pause().stop().destroy();
	}

	@Test
	public void dueTimerStopsThePlayerAndCloses() throws Exception {
		AppFixture app = startPlaying(null, 99, "fm887", "中国国际广播电台HITFM|FM88.7", 1);
		app.tap(rightMenu(app), "定时");
		TimingActivity timing = Robolectric.buildActivity(TimingActivity.class, started(app)).setup().get();
		// Ticking this box schedules the alarm that the next step fires by hand.
		timing.findViewById(R.id.timing_sd_after_cb).performClick();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		shadowOf(am).getNextScheduledAlarm().operation.send(); // the timer is due
		// later(0) runs what the fired alarm posted without moving the clock.
		app.later(0);
		assertFalse(app.service(AudioPlayService.class).isPlaying());
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void wifiDialogOnAMobileNetworkUntilItsCheckbox() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network as the active one makes the app warn at start.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		AppFixture app = new AppFixture(null);
		assertTrue(dialog().contains(ctx.getString(R.string.tips_alert_msg)));
		// Ticking not_remind_again before OK keeps the choice, so the next start shows no dialog
		// at all.
		app.tap(app.dialogView(), ctx.getString(R.string.not_remind_again));
		app.tap(app.dialogView(), ctx.getString(R.string.tips_ok));
		assertTrue(dialog().isEmpty());
		ShadowDialog.reset();
		new AppFixture(null);
		assertNull(ShadowDialog.getLatestDialog());
	}
}
