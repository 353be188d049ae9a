/*
 * Exercises AudioPlayService through its binder, the way a bound fragment uses it. setActivity
 * starts a radio, initData toggles or switches it, stopPlayer and onDestroy end it, and
 * doTimingCheck applies the stored shutdown time. Robolectric's ShadowMediaPlayer plays the urls:
 * each gets media info with a preparation delay, every created player is recorded, and states are
 * read back from the AUDIO_PLAYER_STATE_ACTION broadcasts. Preparation completes only when the
 * main looper clock moves, so tests call prepared() before asserting playback.
 */
package com.sina.radio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;

import com.sina.radio.model.Radio;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playing radios through AudioPlayService as MainFragment binds it. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayServiceTest {
	/**
	 * Two urls, so switching radios makes the service create a second player.
	 */
	private static final String LIVE1 = "http://live.example/1";
	private static final String LIVE2 = "http://live.example/2";

	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private AudioPlayService service;
	private Activity activity;

	@Before
	public void setUp() {
		for (String url : new String[] { LIVE1, LIVE2 }) {
			// Each url is an hour-long stream that takes 500 ms to prepare.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 500));
		}
		// Shadows are recorded in creation order, so players.get(0) is the first player and
		// current() the latest.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		AudioPlayService created = Robolectric.buildService(AudioPlayService.class).create().get();
		service = ((AudioPlayService.MyBinder) created.onBind(new Intent())).getService();
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	/** The data MainFragment hands over for a radio of the catalogue. */
	private static Intent radio(int rid, String live) throws Exception {
		Intent data = new Intent();
		// A Radio built from JSON holding only rid and http, sent at list position 0.
		data.putExtra("radio", new Radio("{\"rid\":" + rid + ",\"http\":\"" + live + "\"}"));
		data.putExtra("position", 0);
		return data;
	}

	private static void prepared() {
		// Moves the main looper clock one second, past the 500 ms preparation delay, so the
		// prepared callback runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static List<String> states() {
		List<String> states = new ArrayList<String>();
		// Reads every broadcast sent so far, so the list holds the whole history of the test, not
		// just the newest state.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (AudioPlayService.AUDIO_PLAYER_STATE_ACTION.equals(i.getAction())) {
				states.add(i.getStringExtra("state"));
			}
		}
		return states;
	}

	private ShadowMediaPlayer current() {
		return players.get(players.size() - 1);
	}

	@Test
	public void playsPausesResumesSwitchesAndStops() throws Exception {
		Intent one = radio(1, LIVE1);
		service.setActivity(activity, one);
		// Nothing is broadcast until preparation finishes.
		assertTrue(states().isEmpty());
		prepared();
		assertEquals(DataSource.toDataSource(LIVE1), current().getDataSource());
		assertTrue(service.isPlaying());
		assertEquals(Arrays.asList("audio_play"), states());

		// initData with the radio that is already playing pauses it; the second call resumes it,
		// and each call broadcasts its state.
		service.initData(one);
		assertFalse(service.isPlaying());
		service.initData(one);
		assertTrue(service.isPlaying());
		assertEquals(Arrays.asList("audio_play", "audio_pause", "audio_play"), states());

		// A different radio gets a new player, and the first one is released to END.
		service.initData(radio(2, LIVE2));
		prepared();
		assertEquals(DataSource.toDataSource(LIVE2), current().getDataSource());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(service.isPlaying());

		service.stopPlayer();
		assertFalse(service.isPlaying());
		// Trace: the switch added a second "audio_play" and stopPlayer added "audio_pause".
		assertEquals(Arrays.asList("audio_play", "audio_pause", "audio_play", "audio_play", "audio_pause"), states());
	}

	@Test
	public void playerErrorIsBroadcastAndTheSameRadioStaysInError() throws Exception {
		Intent one = radio(1, LIVE1);
		service.setActivity(activity, one);
		prepared();
		// After the error, initData on the same radio broadcasts "audio_error" again instead of
		// restarting the stream.
		current().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertFalse(service.isPlaying());
		service.initData(one);
		assertEquals(Arrays.asList("audio_play", "audio_error", "audio_error"), states());
	}

	@Test
	public void afterANetworkLossTheSameRadioReopensOnceThenPausesAgain() throws Exception {
		Intent one = radio(1, LIVE1);
		service.setActivity(activity, one);
		prepared();
		// A CONNECTIVITY_ACTION broadcast carrying a disconnected wifi NetworkInfo; idling the
		// looper delivers it to the service.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
				ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isPlaying());
		service.initData(one); // the network is back: the stream is opened again
		prepared();
		assertTrue(service.isPlaying());
		// With the stream playing again, initData on the same radio pauses it, as in the first
		// test.
		service.initData(one);
		prepared();
		assertFalse(service.isPlaying());
		assertEquals("audio_pause", states().get(states().size() - 1));
	}

	@Test
	public void destroyEndsTheStreamAndTheTimingThread() throws Exception {
		service.setActivity(activity, radio(1, LIVE1));
		prepared();
		// Reads the private field "thread" by reflection, so renaming that field breaks this test.
		HandlerThread timing = ReflectionHelpers.getField(service, "thread");
		service.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, current().getState());
		// Waits up to 5 s for the thread to end after onDestroy.
		timing.join(5000);
		assertFalse(timing.isAlive());
	}

	@Test
	public void timedStopStopsPlaybackWhenItsTimeHasCome() throws Exception {
		service.setActivity(activity, radio(1, LIVE1));
		prepared();
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, 2);
		// Two minutes ahead, so the check must leave playback running.
		shutDownAt(time);
		service.doTimingCheck();
		assertTrue(service.isPlaying());

		time = Calendar.getInstance();
		// away from a minute's edge, so the check runs in the minute it names, after it began
		while (time.get(Calendar.SECOND) == 0 || time.get(Calendar.SECOND) >= 58) {
			Thread.sleep(200);
			time = Calendar.getInstance();
		}
		shutDownAt(time);
		service.doTimingCheck();
		assertFalse(service.isPlaying());
		assertEquals("audio_pause", states().get(states().size() - 1));
	}

	/** What TimingActivity stores for "shutdown at". */
	private void shutDownAt(Calendar time) {
		// The "timing" preferences in mode 0 (MODE_PRIVATE); commit writes synchronously, so
		// doTimingCheck sees the new values.
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("timing", 0);
		sp.edit().putBoolean("setShutDownAt", true).putInt("setShutDownHour", time.get(Calendar.HOUR_OF_DAY))
				.putInt("setShutDownMin", time.get(Calendar.MINUTE)).commit();
	}
}
