package com.sina.radio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.radio.Api;
import com.sina.radio.HttpRunner;
import com.sina.radio.controller.SignToServerTask;
import com.sina.radio.model.Radio;
import com.sina.radio.model.UserInfo;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.model.WeiboParameters;
import com.sina.radio.util.Utils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Sign-in, user info, favourites and statuses of a Weibo account, and the device sign, at the stand-in web API. */
@RunWith(HttpRunner.class)
public class WeiboAccountTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void passwordLoginAndUserInfo() throws Exception {
		assertEquals(400, Api.signIn("listener@example.com", "wrong"));
		assertEquals("", WeiBoInfo.xauth.mAccessToken);
		assertEquals(200, Api.signIn("listener@example.com", "secret1"));
		assertTrue(WeiBoInfo.xauth.isValid());
		assertEquals("1001", WeiBoInfo.xauth.mWeiboUid);
		UserInfo user = (UserInfo) Api.call('q', 27);
		assertEquals("听众甲", user.screen_name);
		assertEquals("http://api.example/images/u1001.png", user.portrait_url);
	}

	@Test
	public void favouritesAddedListedDeleted() throws Exception {
		assertTrue((Integer) Api.call('i', 32, "uid", "1001", "rid", "101") > 0);
		assertEquals(-5, Api.call('i', 32, "uid", "1001", "rid", "101"));
		assertTrue((Integer) Api.call('i', 32, "uid", "1001", "rid", "99") > 0);
		assertEquals(-6, Api.call('i', 32, "uid", "1001", "rid", "201")); // the user's limit is 2
		@SuppressWarnings("unchecked")
		ArrayList<Radio> saved = (ArrayList<Radio>) Api.call('q', 22, "uid", "1001");
		assertEquals(2, saved.size());
		assertEquals("http://radio.example/live/fm1006", saved.get(0).liveUrl);
		assertTrue((Integer) Api.call('d', 48, "uid", "1001", "rid", "101") > 0);
		assertTrue((Integer) Api.call('d', 48, "uid", "1001", "rid", "99") > 0);
		assertEquals(0, ((ArrayList<?>) Api.call('q', 22, "uid", "1001")).size());
	}

	@Test
	public void statusesPostedOnceEach() throws Exception {
		assertEquals(200, Api.signIn("host@example.com", "secret2"));
		String text = "正在收听 HITFM " + System.nanoTime();
		String pic = Utils.saveBitmap2Cache(ctx, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "shot");
		String withPic = NetUtil.postTweet(ctx, "https://upload.api.weibo.com/2/statuses/upload.json", status(text), pic);
		assertTrue(withPic, withPic.startsWith("200") && withPic.contains("original_pic"));
		String plain = NetUtil.postTweet(ctx, "https://api.weibo.com/2/statuses/update.json", status(text + "!"), null);
		assertTrue(plain, plain.startsWith("200") && plain.contains("主播乙"));
		String again = NetUtil.postTweet(ctx, "https://api.weibo.com/2/statuses/update.json", status(text), null);
		assertTrue(again, again.startsWith("400") && again.contains("20019"));
		WeiBoInfo.xauth.mAccessToken = "";
		assertTrue(NetUtil.postTweet(ctx, "https://api.weibo.com/2/statuses/update.json", status("x"), null).startsWith("401"));
	}

	@Test
	public void deviceSignedToServer() throws Exception {
		assertEquals(200, new SignToServerTask(ctx).execute().get(20, TimeUnit.SECONDS).getStatusCode());
	}

	private static WeiboParameters status(String text) {
		WeiboParameters params = new WeiboParameters();
		params.add("status", text);
		params.add("access_token", WeiBoInfo.xauth.mAccessToken);
		return params;
	}
}
