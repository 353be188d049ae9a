/*
 * Starts the app as a launch does, for UI tests. It starts the local API server, optionally sets a
 * Weibo account in system properties, empties RadioDataCache, and makes every radio url in the
 * catalogue file playable. It also hands a prebuilt AudioPlayService to bindService and marks the
 * guide as seen, then sets up MainActivity through its controller. The helpers advance the main
 * looper clock, run the services the app has started, and find, read and tap shown views by their
 * text. waitFor is the only helper that also sleeps in real time, so the app's worker threads can
 * answer while the looper clock moves.
 */
package com.sina.radio.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.radio.R;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.SharedPreferenceData;
import com.sina.radio.service.AudioPlayService;
import com.sina.radio.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test fixture: MainActivity started as the app starts (the launcher, set up and resumed), the
 * stand-in web API answering and every live url of its catalogue playable. Run the test with
 * HttpRunner.
 */
public final class AppFixture {
	public final MainActivity activity;
	/** Its lifecycle, e.g. the destroy that follows a finish. */
	public final ActivityController<MainActivity> controller;
	/**
	 * Keyed by service class. AudioPlayService is stored first, so service() returns the same
	 * instance MainFragment binds to.
	 */
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	/** Starts the app; account is the device's Weibo account "user:password" for the SSO stand-in, or null. */
	public AppFixture(String account) throws Exception {
		this(account, null);
	}

	/** Starts MainActivity with that intent (a notification's, a link's data), or as the launcher does when null. */
	public AppFixture(String account, Intent start) throws Exception {
		apistub.ApiServer.start();
		// Cleared first, so a null account leaves no account from an earlier fixture.
		System.clearProperty("weibo.account");
		if (account != null) {
			// Split at the first colon, so a password may itself contain colons; an account
			// without a colon makes substring throw.
			System.setProperty("weibo.account", account.substring(0, account.indexOf(':')));
			System.setProperty("weibo.password", account.substring(account.indexOf(':') + 1));
		}
		RadioDataCache cache = RadioDataCache.getInstance(); // static: empty it, as a new process has it
		cache.getFavouriteRadios().clear();
		cache.getAppointment().clear();
		cache.clearTopRadios();
		cache.clearHotRadios();
		// The catalogue lives under the apistub.dir system property, "stubs" by default.
		File radios = new File(System.getProperty("apistub.dir", "stubs"), "data/radios.json");
		JSONArray list = new org.json.JSONObject(new String(Files.readAllBytes(radios.toPath()), "UTF-8")).getJSONArray("radios");
		for (int i = 0; i < list.length(); i++) {
			// Each url is a day-long stream with no preparation delay, so it prepares on the next
			// looper step.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.getJSONObject(i).getString("http")),
					new ShadowMediaPlayer.MediaInfo(86400000, 0));
		}
		AudioPlayService player = Robolectric.buildService(AudioPlayService.class).create().get();
		services.put(AudioPlayService.class, player); // what MainFragment binds, as Android would give it
		// Binding to the AudioPlayService component yields this player's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioPlayService.class), player.onBind(null));
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false); // as Android
		// The stored value is the app's version name followed by "_true".
		SharedPreferenceData.writeStringSp(RuntimeEnvironment.getApplication(), R.string.key_guide_showed_flag,
				Utils.getAppVersionName(RuntimeEnvironment.getApplication()) + "_true"); // a later start: the guide was seen
		controller = Robolectric.buildActivity(MainActivity.class, start).setup();
		activity = controller.get();
	}

	/** The app's service of that class, after running (as Android would) those the app started since. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) throws Exception {
		// Drains started-service intents in order. Each class is built once, and every intent is
		// then delivered to onStartCommand with startId 1.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
			if (!services.containsKey(c)) {
				services.put(c, Robolectric.buildService(c, i).create().get());
			}
			services.get(c).onStartCommand(i, 0, 1);
		}
		// Returns null if no service of that class has been started or stored.
		return (T) services.get(cls);
	}

	/** Lets the app's clock run on by millis (its delayed work), then what is due now. */
	public void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, its clock 10 ms a step, while the app's worker threads answer, until done holds (20 s at most). */
	public void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms of looper time plus a 20 ms sleep, so roughly 20 s of real
		// time at most.
		for (int i = 0; i < 1000; i++) {
			later(10);
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// The failure message adds the main page's texts, or "closed" once MainActivity is
		// destroyed.
		throw new AssertionError("not seen: " + what + "; main page " + (activity.isDestroyed() ? "closed" : pageTexts()));
	}

	/** The text of each shown TextView (and Button) under root, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, null, out, new ArrayList<View>());
		return out;
	}

	/** The shown view under root whose text is text, or null. */
	public static View find(View root, String text) {
		List<View> found = new ArrayList<View>();
		collect(root, text, new ArrayList<String>(), found);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Walks depth-first in view order. A view that is not shown is skipped together with its
	 * children, and empty texts are skipped. A null text matches nothing.
	 */
	private static void collect(View v, String text, List<String> texts, List<View> found) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
			if (((TextView) v).getText().toString().equals(text)) {
				found.add(v);
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), text, texts, found);
		}
	}

	/** Taps the shown text under root: its list row, or the first clickable view holding it. */
	public void tap(View root, String text) {
		try {
			waitFor(text + " in " + texts(root), () -> find(root, text) != null);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		View v = find(root, text);
		// Climbs from the found view. At each level, a view whose parent is an AdapterView gets an
		// item click with its position and id; otherwise a clickable view gets performClick. If no
		// level qualifies, nothing is clicked.
		for (; v.getParent() instanceof View; v = (View) v.getParent()) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			} else if (v.isClickable()) {
				v.performClick();
				break;
			}
		}
		// Runs whatever the tap posted without advancing the clock.
		later(0);
	}

	/** The left menu (the categories under the banner), opened by the title bar's button. */
	public View leftMenu() {
		activity.findViewById(R.id.mf_sort).performClick();
		// Lets the menu's delayed work run before the frame is returned.
		later(500);
		return activity.findViewById(R.id.menu_frame);
	}

	/** The texts of the main page's radio page that shows now, then its save and play buttons' images. */
	public List<String> pageTexts() {
		List<String> out = new ArrayList<String>();
		if (page() == null) { // a new list, before the page turns to its radio
			return out;
		}
		out.addAll(texts(page()));
		for (int id : new int[] { R.id.pli_save, R.id.pli_play }) {
			ImageView v = (ImageView) page().findViewById(id);
			// The drawable's resource entry name, or "-" when the button is hidden or has no
			// drawable.
			out.add(v.isShown() && v.getDrawable() != null
					? activity.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId()) : "-");
		}
		return out;
	}

	/** The page of the main page's radio that shows now. */
	public View page() {
		ViewGroup pages = (ViewGroup) activity.findViewById(R.id.mf_sl);
		// The child at ScrollLayout's current screen index.
		return pages.getChildAt(((com.sina.radio.ui.views.ScrollLayout) pages).getCurScreen());
	}

	/** A finger's quick upward swipe across v. */
	public void swipeUp(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f;
		// Starts at 80% of the view's height and moves up 10% of the height per 10 ms step; the
		// finger lifts at 30% after five steps.
		float y = at[1] + v.getHeight() * 0.8f;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, down + i * 10, action, x, y - i * v.getHeight() * 0.1f, 0);
			activity.getWindow().getDecorView().dispatchTouchEvent(e);
			e.recycle();
		}
		later(0);
	}

	/** The window of the latest dialog. */
	public View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The text of the latest dialog while it shows, else empty. */
	public static List<String> dialog() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// An empty list when there is no dialog or the latest one is dismissed.
		return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : new ArrayList<String>();
	}
}
