/*
 * Starts the app as on a first run, follows MainActivity to the user guide, swipes through the
 * guide's pages and checks the page dots, the start button (shown only on the page reached by the
 * second swipe) and the saved guide flag. The start button must open MainActivity and close the
 * guide. A MainActivity opened after that starts nothing, so the guide is not shown again.
 */
package com.sina.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sina.radio.HttpRunner;
import com.sina.radio.R;
import com.sina.radio.data.SharedPreferenceData;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpRunner.class)
public class UserGuideActivityTest {

	/** A slow drag of half the page leftwards, then the snap. */
	private static void swipeLeft(View v) {
		// From 90% to 30% of the width: on a 480 px view, that is 432 px to 144 px.
		float from = v.getWidth() * 0.9f, to = v.getWidth() * 0.3f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Five events 300 ms apart, 1.2 s in all, with x moving a quarter of the way at each
			// and y fixed at 200.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 300, action, from + (to - from) * i / 4, 200, 0));
		}
		// A second of clock lets the page settle before the dots are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The page the indicator marks (the one dot disabled). */
	private static int marked(ViewGroup dots) {
		int marked = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (!dots.getChildAt(i).isEnabled()) {
				// A second disabled dot fails here.
				assertEquals(-1, marked);
				marked = i;
			}
		}
		// -1 if no dot is disabled.
		return marked;
	}

	@Test
	public void firstStartShowsTheGuideUntilItsLastPageStartsTheApp() throws Exception {
		apistub.ApiServer.start();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.sina.radio");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
		UserGuideActivity a = Robolectric.buildActivity(UserGuideActivity.class, guide).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View pages = a.findViewById(R.id.myworkspace);
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.llayout);
		View start = a.findViewById(R.id.guide_start_btn);
		assertEquals(0, marked(dots));
		swipeLeft(pages);
		assertEquals(1, marked(dots));
		assertEquals(View.GONE, start.getVisibility());
		// The flag stays empty until the page with the start button is reached.
		assertEquals("", SharedPreferenceData.getStringSp(app, R.string.key_guide_showed_flag));
		swipeLeft(pages);
		assertEquals(2, marked(dots));
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals("1.0_true", SharedPreferenceData.getStringSp(app, R.string.key_guide_showed_flag));

		start.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, next).setup().get()).getNextStartedActivity());
	}
}
