/*
 * Tests TweetActivity (sharing) and SuggestActivity (feedback), built directly with the intents
 * the app's fragments send. The counter test covers the remaining-character count, the over-limit
 * warning, clearing, and the picture popup. It also shows that back closes the popup first and the
 * screen next, deleting the cached picture. The posting tests sign in through Api, then call
 * post(). post() presses the title bar's send button, waits for a toast and maps its text back to
 * one of six known string ids, failing on any other text.
 */
package com.sina.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sina.radio.Api;
import com.sina.radio.HttpRunner;
import com.sina.radio.R;
import com.sina.radio.model.Radio;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.util.AccessTokenKeeper;
import com.sina.radio.util.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** TweetActivity (share) and SuggestActivity (feedback): the text counter, clearing, the picture and posting. */
@RunWith(HttpRunner.class)
public class ShareAndFeedbackTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** The intent MainFragment.turnToTweet sends. */
	private Intent tweetIntent(String path) {
		Radio radio = new Radio();
		// The info, provinceSpell and domain feed the text the share screen fills in, checked in
		// the counter test.
		radio.info = "HITFM";
		radio.provinceSpell = "wangluo";
		radio.domain = "hitfm";
		return new Intent(ctx, TweetActivity.class).putExtra(MainFragment.INFO, "")
				.putExtra(MainFragment.PATH, path).putExtra("radio", radio);
	}

	@Test
	public void counterClearAndPicture() {
		// The saved picture's path goes into the intent, and the file must be gone once the screen
		// closes.
		String path = Utils.saveBitmap2Cache(ctx, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "shot");
		TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, tweetIntent(path)).setup().get();
		EditText text = (EditText) tweet.findViewById(R.id.et_mblog);
		TextView remain = (TextView) tweet.findViewById(R.id.tv_text_limit);
		assertTrue(text.getText().toString().contains("HITFM http://radio.weibo.com/wangluo/hitfm"));
		// 22 + 71 / 2 = 57.5, rounded up to 58, leaves 140 - 58 = 82.
		assertEquals("82", remain.getText().toString()); // 22 Chinese, 71 others counting half
		int color = remain.getCurrentTextColor();
		// 2.5 rounds up to 3, and 140 - 3 = 137.
		text.setText("ab中c"); // 0.5 + 0.5 + 1 + 0.5, rounded up
		assertEquals("137", remain.getText().toString());
		// 141 Chinese characters count 141, one over 140: the counter shows over_char with 1 in
		// red, and a content_full toast appears.
		text.setText(new String(new char[141]).replace('\0', '中'));
		assertEquals(ctx.getString(R.string.over_char, 1), remain.getText().toString());
		assertEquals(Color.RED, remain.getCurrentTextColor());
		assertEquals(ctx.getString(R.string.content_full), ShadowToast.getTextOfLatestToast());
		// Delete empties the text and restores both the count of 140 and the original colour.
		tweet.findViewById(R.id.iv_delete).performClick();
		assertEquals("", text.getText().toString());
		assertEquals("140", remain.getText().toString());
		assertEquals(color, remain.getCurrentTextColor());

		tweet.findViewById(R.id.iv_picture).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().performClick(); // tapping the big picture hides it
		assertFalse(popup.isShowing());
		tweet.findViewById(R.id.iv_picture).performClick();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The first back only hides the popup and keeps the screen; the second finishes it.
		tweet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(popup.isShowing());
		assertFalse(tweet.isFinishing());
		tweet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(tweet.isFinishing());
		assertFalse(new File(path).exists());
	}

	@Test
	public void sharePostedWithPicture() throws Exception {
		// Api.signIn returns the HTTP status, 200 on success.
		assertEquals(200, Api.signIn("host@example.com", "secret2"));
		String path = Utils.saveBitmap2Cache(ctx, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "share");
		TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, tweetIntent(path)).setup().get();
		EditText text = (EditText) tweet.findViewById(R.id.et_mblog);
		text.setText("");
		// Empty text is refused with not_null, before anything is sent.
		assertEquals(R.string.not_null, post(tweet));
		// A nanoTime status makes the first post new; posting the same text again must fail.
		String status = "分享 " + System.nanoTime();
		text.setText(status);
		assertEquals(R.string.share_send_success, post(tweet));
		assertTrue(tweet.isFinishing());
		assertFalse(new File(path).exists());
		// A null path gives a screen without a picture.
		tweet = Robolectric.buildActivity(TweetActivity.class, tweetIntent(null)).setup().get();
		((EditText) tweet.findViewById(R.id.et_mblog)).setText(status);
		assertEquals(R.string.share_fail, post(tweet)); // the same text again
		assertFalse(tweet.isFinishing());
		tweet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(tweet.isFinishing()); // no picture: back still leaves
	}

	@Test
	public void feedbackPostedWithKeptToken() throws Exception {
		assertEquals(200, Api.signIn("listener@example.com", "secret1"));
		// The token is kept in preferences and then blanked in memory, so the post can only
		// succeed if SuggestActivity reads the kept token.
		AccessTokenKeeper.keepAccessToken(ctx);
		WeiBoInfo.xauth.mAccessToken = "";
		// as SettingFragment.showSuggestActivity sends it
		String info = ctx.getString(R.string.android_suggestion) + "系统" + System.nanoTime();
		Intent intent = new Intent(ctx, SuggestActivity.class).putExtra("info", info);
		SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class, intent).setup().get();
		assertEquals(info, ((EditText) suggest.findViewById(R.id.et_mblog)).getText().toString());
		assertEquals(R.string.suggest_send_success, post(suggest));
		assertTrue(suggest.isFinishing());
		// The same intent again, so the same text is posted a second time.
		suggest = Robolectric.buildActivity(SuggestActivity.class, intent).setup().get();
		assertEquals(R.string.suggest_send_repeat_content, post(suggest));
		// With the kept token cleared, the next post fails with send_fail and the screen stays
		// open.
		AccessTokenKeeper.clear(ctx);
		assertEquals(R.string.send_fail, post(suggest));
		assertFalse(suggest.isFinishing());
	}

	/** Presses the title bar's right button and waits for the toast that tells the result. */
	private int post(Activity screen) throws InterruptedException {
		ShadowToast.reset();
		screen.findViewById(R.id.tb_title).findViewWithTag(3).performClick();
		// Polls for about 20 s at most, idling the main looper so the post's result can show its
		// toast.
		for (int i = 0; i < 2000 && ShadowToast.getLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		String shown = ShadowToast.getTextOfLatestToast();
		// Only these six texts are recognised; any other toast, or none, fails the test.
		for (int id : new int[] { R.string.not_null, R.string.share_send_success, R.string.share_fail,
				R.string.suggest_send_success, R.string.suggest_send_repeat_content, R.string.send_fail }) {
			if (ctx.getString(id).equals(shown)) {
				return id;
			}
		}
		throw new AssertionError("toast: " + shown);
	}
}
