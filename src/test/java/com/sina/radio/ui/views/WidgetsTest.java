/*
 * Drives three custom views with hand-made MotionEvents: TimePicker's hour wheel, SlidingMenu
 * opened from either side by call and by swipe, and MyGallery turning and snapping its pages. Each
 * event carries an explicit time, so a drag is slow or fast as the test needs. The main looper is
 * advanced afterwards so the views' animations and posted steps finish before the asserts.
 */
package com.sina.radio.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.util.TypedValue;

import com.sina.radio.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void draggingTimePickerWheelReportsHourAndMinute() {
		TimePicker picker = new TimePicker(ctx);
		// -1 until the listener has been called.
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
		// The minute is set before the drag, and onChange must report it together with the new
		// hour.
		minutes.setCurrentItem(45);
		// content dragged down slowly by a bit more than two rows: the hour wheel turns back from 0 to 22
		float row = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, ctx.getResources().getDisplayMetrics());
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			hours.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, action, 10, 100 + i * row * 0.22f, 0));
		}
		// Asserted with no looper idle, so the listener is called during the event dispatch.
		assertEquals(22, got[0]);
		assertEquals(45, got[1]);
	}

	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Four steps 20 ms apart, a fast swipe at y 400.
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
		// Measured and laid out by hand at 480 × 800, because the menu is not in a window.
		menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		menu.layout(0, 0, 480, 800);
		// Child 2 is taken as the content; its translationX shows how far the content has slid.
		View content = (View) menu.getChildAt(2);
		int menuWidth = 480 - ctx.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);

		menu.showMenu();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(true, menu.isMenuShowing());
		// The left menu pushes the content right by the menu width.
		assertEquals(menuWidth, (int) content.getTranslationX());
		swipe(menu, 450, 450); // a tap on the content strip left visible closes
		assertEquals(false, menu.isMenuShowing());
		swipe(menu, 400, 100); // swipe left on the content: the right menu
		assertEquals(true, menu.isSecondaryMenuShowing());
		// The right menu slides the content left by the same width.
		assertEquals(-menuWidth, (int) content.getTranslationX());
		swipe(menu, 200, 300); // too short: stays open
		assertEquals(true, menu.isSecondaryMenuShowing());
		menu.toggle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, (int) content.getTranslationX());
		// One O and one C for each opening and closing: left opened, tap closed, right opened,
		// toggle closed; the short swipe adds nothing.
		assertEquals("OCOC", log.toString());
	}

	@Test
	public void galleryLaysOutItsPagesAndSnapsBackADragTakenBack() {
		// A real activity, so setContentView attaches the gallery and the looper idle lays it out.
		final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MyGallery gallery = new MyGallery(a);
		gallery.setAdapter(new BaseAdapter() {
			public int getCount() { return 3; }
			public Object getItem(int i) { return i; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View convertView, ViewGroup parent) {
				FrameLayout page = new FrameLayout(a);
				page.addView(new View(a)); // filling its page
				return page;
			}
		});
		final StringBuilder pages = new StringBuilder();
		gallery.setOnPageChangeListener(page -> pages.append(page));
		a.setContentView(gallery);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(gallery.getWidth(), ((ViewGroup) gallery.getChildAt(0)).getChildAt(0).getWidth());

		// a drag to the left turns to the second page; there a drag past the turn, taken back to
		// almost where it started, turns none
		for (float[] xs : new float[][] { { 200, 150, 100, 100 }, { 200, 150, 100, 150, 198, 198 } }) {
			long t = SystemClock.uptimeMillis();
			for (int i = 0; i < xs.length; i++) {
				// The first drag ends 100 px left of its start; the second goes 100 px left, then
				// back to 198, 2 px short of its start.
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], 100, 0));
			}
			for (int i = 0; i < 40; i++) { // its snap runs one step a frame
				SystemClock.sleep(16);
				// SystemClock.sleep moves Robolectric's clock 16 ms, so each task sees one frame
				// of time pass; 40 frames come to about 640 ms.
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// Only the first drag turned a page.
		assertEquals("1", pages.toString());
		// After the taken-back drag, the second page is flush at left 0 again.
		assertEquals(0, gallery.getChildAt(1).getLeft());
	}
}
