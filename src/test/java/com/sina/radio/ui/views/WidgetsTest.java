package com.sina.radio.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.util.TypedValue;

import com.sina.radio.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void draggingTimePickerWheelReportsHourAndMinute() {
		TimePicker picker = new TimePicker(ctx);
		final int[] got = new int[] { -1, -1 };
		picker.setOnChangeListener(new TimePicker.OnChangeListener() {
			@Override
			public void onChange(int hr, int min) {
				got[0] = hr;
				got[1] = min;
			}
		});
		WheelView hours = (WheelView) picker.findViewById(R.id.wheelView1);
		WheelView minutes = (WheelView) picker.findViewById(R.id.wheelView2);
		minutes.setCurrentItem(45);
		// content dragged down slowly by a bit more than two rows: the hour wheel turns back from 0 to 22
		float row = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, ctx.getResources().getDisplayMetrics());
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			hours.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, action, 10, 100 + i * row * 0.22f, 0));
		}
		assertEquals(22, got[0]);
		assertEquals(45, got[1]);
	}

	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, fromX + (toX - fromX) * i / 4, 400, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void slidingMenuOpensAndClosesByCallAndSwipe() {
		SlidingMenu menu = new SlidingMenu(ctx);
		menu.setContent(new View(ctx));
		menu.setMenu(new View(ctx));
		menu.setMode(2); // as MainActivity sets them: both menus
		menu.setTouchModeAbove(1); // a swipe anywhere on the content
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		final StringBuilder log = new StringBuilder();
		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			public void onOpened() { log.append('O'); }
		});
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			public void onClosed() { log.append('C'); }
		});
		menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		menu.layout(0, 0, 480, 800);
		View content = (View) menu.getChildAt(2);
		int menuWidth = 480 - ctx.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);

		menu.showMenu();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(true, menu.isMenuShowing());
		assertEquals(menuWidth, (int) content.getTranslationX());
		swipe(menu, 450, 450); // a tap on the content strip left visible closes
		assertEquals(false, menu.isMenuShowing());
		swipe(menu, 400, 100); // swipe left on the content: the right menu
		assertEquals(true, menu.isSecondaryMenuShowing());
		assertEquals(-menuWidth, (int) content.getTranslationX());
		swipe(menu, 200, 300); // too short: stays open
		assertEquals(true, menu.isSecondaryMenuShowing());
		menu.toggle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, (int) content.getTranslationX());
		assertEquals("OCOC", log.toString());
	}
}
