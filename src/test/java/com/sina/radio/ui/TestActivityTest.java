/*
 * Builds a real RadioService and the developer TestActivity, clicks the activity's buttons one by
 * one and checks the service's media player after each click, then presses the stop-service
 * button. The service's binder is registered with the shadow application before the activity is
 * set up, so the activity's bindService receives it. startCommand is run by hand only after the
 * activity has asked to start the service, and only then is the player read.
 */
package com.sina.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.sina.radio.HttpRunner;
import com.sina.radio.R;
import com.sina.radio.service.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The developer screen's buttons send their commands to RadioService. HttpRunner: it also asks for the catalogue. */
@RunWith(HttpRunner.class)
public class TestActivityTest {

	@Test
	public void buttonsPlayPauseStopAndEndTheService() {
		Application app = RuntimeEnvironment.getApplication();
		// A one-hour stream (3,600,000 ms) with no preparation delay at the channel's address;
		// Robolectric's shadow player rejects a data source it has no media info for.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://audio.vojs.cn:8000/channel897"),
				new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// the service as Android runs it: created, started, and handed to the binding activity
		ServiceController<RadioService> sc = Robolectric.buildService(RadioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), sc.get().onBind(null));
		TestActivity a = Robolectric.buildActivity(TestActivity.class, new Intent(app, TestActivity.class)).setup().get();
		assertEquals(RadioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		sc.startCommand(0, 1);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(sc.get(), "mMediaPlayer"));

		// pause and stop before play, and pause after stop, leave the player as it is
		int[] buttons = { R.id.pause, R.id.stop, R.id.play, R.id.pause, R.id.pause, R.id.stop, R.id.pause };
		// The expected state after each click in turn: pause on a paused player starts it again,
		// so that button toggles.
		State[] states = { State.IDLE, State.IDLE, State.STARTED, State.PAUSED, State.STARTED, State.STOPPED, State.STOPPED };
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			// Runs what the click posted to the main thread before the state is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(states[i], player.getState());
		}
		a.findViewById(R.id.stop_service).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
	}

	@Test
	public void aServiceOnlyBoundEnds() {
		// Passes if a service that is created and destroyed without any onStartCommand throws
		// nothing.
		Robolectric.buildService(RadioService.class).create().destroy();
	}
}
