/*
 * Runs WeiboLoginActivity's password login three times against apistub.ApiServer. A wrong password
 * must start nothing, show the failure toast and leave no valid token. A right one must store the
 * token and uid, broadcast the login and start the screen the tag names, passing the info extra on
 * to SuggestActivity.
 */
package com.sina.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sina.radio.Api;
import com.sina.radio.HttpRunner;
import com.sina.radio.R;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.util.AccessTokenKeeper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** WeiboLoginActivity: the password login keeps the token and goes on to the screen its tag names. */
@RunWith(HttpRunner.class)
public class WeiboLoginTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void passwordLoginGoesOnByTag() throws Exception {
		apistub.ApiServer.start();
		AccessTokenKeeper.clear(ctx);
		// Clearing both the stored and the in-memory token keeps an earlier login from making the
		// failed one look valid.
		WeiBoInfo.xauth.mAccessToken = "";
		WeiboLoginActivity login = login(new Intent().putExtra("tag", "share"), "wrong");
		assertNull(shadowOf(login).getNextStartedActivity()); // not sent on to share
		assertEquals("授权失败！", ShadowToast.getTextOfLatestToast());
		AccessTokenKeeper.readAccessToken(ctx);
		assertFalse(WeiBoInfo.xauth.isValid());

		login = login(new Intent().putExtra("tag", "interact"), "secret1");
		assertEquals(InteractActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Blanked first, so a valid token after readAccessToken can only have come from storage.
		WeiBoInfo.xauth.mAccessToken = "";
		AccessTokenKeeper.readAccessToken(ctx);
		assertTrue(WeiBoInfo.xauth.isValid());
		assertEquals("1001", WeiBoInfo.xauth.mWeiboUid);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is the login one, with is_login true.
		assertEquals("weibo_account", sent.get(sent.size() - 1).getAction());
		assertTrue(sent.get(sent.size() - 1).getBooleanExtra("is_login", false));

		login = login(new Intent().putExtra("tag", "suggest").putExtra("info", "#反馈#"), "secret1");
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SuggestActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("#反馈#", next.getStringExtra("info"));
	}

	/** Types the account and password, presses login and waits until the screen closes. */
	private WeiboLoginActivity login(Intent intent, String password) throws InterruptedException {
		intent.setClass(ctx, WeiboLoginActivity.class);
		WeiboLoginActivity login = Robolectric.buildActivity(WeiboLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_id)).setText("listener@example.com ");
		((EditText) login.findViewById(R.id.login_pw)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// Up to 2000 rounds of 10 ms, about 20 s, idling the main looper each round so that work
		// posted to it runs; a wrong password also finishes the screen.
		for (int i = 0; i < 2000 && !login.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(login.isFinishing());
		Api.poolIdle();
		return login;
	}
}
