/*
 * Runs the app once from a main method by handing one JUnit test class to JUnitCore, so
 * Robolectric and HttpRunner's class loading are set up as for a test. The test opens an activity,
 * advances it for five seconds, prints the visible text layer by layer, and renders the window and
 * any showing dialog to a PNG. The exit code is 0 only if the test passed.
 */
package com.sina.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would, under Robolectric (its host here); not a test. README "Start the
 * app": mvn -B -q test-compile exec:exec@start [-Dscreen=ui.TimingActivity]
 * [-Daccount=user:password]. Runs the stand-in web API, opens the manifest's launcher (or the
 * screen named), lets its background work run, prints the text on the screen and saves
 * target/screen.png.
 */
public final class Start {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Screen.class);
		for (Failure f : result.getFailures()) {
			// JUnitCore.run prints nothing itself, so each failure's trace is written out here.
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(HttpRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {
		@Test
		public void start() throws Exception {
			apistub.ApiServer.start();
			String account = System.getProperty("account", "");
			if (account.contains(":")) { // the device's Weibo account, for the SSO stand-in
				// Splits at the first colon, so the password may contain colons: "me:a:b" gives
				// user "me" and password "a:b".
				System.setProperty("weibo.account", account.substring(0, account.indexOf(':')));
				System.setProperty("weibo.password", account.substring(account.indexOf(':') + 1));
			}
			String screen = System.getProperty("screen", "");
			Intent intent = screen.isEmpty()
					? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sina.radio")
					: new Intent().setClassName("com.sina.radio", "com.sina.radio." + screen);
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs create, start, post-create, resume and visible, so the view tree is
			// laid out before it is printed.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			for (int i = 0; i < 50; i++) { // five seconds of the app's time: its handlers and worker threads run
				// idleFor advances the looper clock by 100 ms and runs the messages that fall due,
				// while the real sleep lets worker threads progress in wall time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			System.out.println("== " + cls.getName());
			View top = activity.getWindow().getDecorView();
			List<View> hidden = new ArrayList<View>();
			print(top, hidden);
			// hidden.size() is read every round, so invisible groups found while printing a hidden
			// layer are appended and visited too.
			for (int i = 0; i < hidden.size(); i++) { // e.g. menus that a button or a swipe opens
				System.out.println("== hidden layer " + hidden.get(i).getClass().getSimpleName());
				for (int j = 0; j < ((ViewGroup) hidden.get(i)).getChildCount(); j++) {
					print(((ViewGroup) hidden.get(i)).getChildAt(j), hidden);
				}
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			boolean showing = dialog != null && dialog.isShowing();
			if (showing) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView(), new ArrayList<View>());
			}
			try {
				Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				top.draw(canvas);
				if (showing) {
					View d = dialog.getWindow().getDecorView();
					canvas.drawColor(0x99000000);
					// Integer halves of the size difference: a 1080-wide screen and an 800-wide
					// dialog give a left shift of 140.
					canvas.translate((top.getWidth() - d.getWidth()) / 2, (top.getHeight() - d.getHeight()) / 2);
					d.draw(canvas);
				}
				try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("== picture: target/screen.png");
			} catch (Throwable e) {
				System.out.println("== no picture: this machine could not draw the screen (" + e + ")");
			}
		}

		/** Prints the text of v's shown views; invisible (not gone) groups go to hidden. */
		private static void print(View v, List<View> hidden) {
			// INVISIBLE groups are collected before the visibility check returns, so their
			// children can be printed later as a hidden layer; GONE views are skipped entirely.
			if (v.getVisibility() == View.INVISIBLE && v instanceof ViewGroup) {
				hidden.add(v);
			}
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				System.out.println(((TextView) v).getText());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					print(((ViewGroup) v).getChildAt(i), hidden);
				}
			}
		}
	}
}
