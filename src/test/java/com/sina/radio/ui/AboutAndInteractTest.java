/*
 * Opens AboutActivity and InteractActivity with the intents their callers use and checks what they
 * show and how their buttons act. For About, that is the version text and the title bar's back
 * button. For InteractActivity, it is the WebView address built from the proName and domain
 * extras, plus the back, forward and refresh buttons.
 */
package com.sina.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.sina.radio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** AboutActivity and InteractActivity, opened as SettingFragment and MainFragment open them. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndInteractTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void aboutShowsVersionAndBackCloses() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(ctx, AboutActivity.class)).setup().get();
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.about_version1)).getText().toString());
		// The title bar's back button carries the Integer tag 1, which findViewWithTag matches
		// with equals.
		about.findViewById(R.id.tb_title).findViewWithTag(1).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void interactLoadsRadioPageAndNavigates() {
		Intent intent = new Intent(ctx, InteractActivity.class).putExtra("domain", "hitfm").putExtra("proName", "wangluo");
		InteractActivity interact = Robolectric.buildActivity(InteractActivity.class, intent).setup().get();
		WebView web = (WebView) interact.findViewById(R.id.interact_webview);
		ShadowWebView shadow = shadowOf(web);
		// The address is the base followed by proName and then domain: "wangluo", then "hitfm".
		assertEquals("http://radio.weibo.com/wangluo/hitfm", shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl()); // the page, then a link followed in it
		shadow.pushEntryToHistory("http://radio.weibo.com/wangluo/hitfm/program");
		// With two history entries, back returns to the first page.
		interact.findViewById(R.id.btn_back).performClick();
		assertEquals("http://radio.weibo.com/wangluo/hitfm", web.getUrl());
		interact.findViewById(R.id.btn_back).performClick(); // nothing further back
		// At the start of history the second press does not call goBack, so the count stays at 1.
		assertEquals(1, shadow.getGoBackInvocations());
		interact.findViewById(R.id.btn_forward).performClick();
		assertEquals("http://radio.weibo.com/wangluo/hitfm/program", web.getUrl());
		interact.findViewById(R.id.btn_refresh).performClick();
		// Refresh reloads the page once.
		assertEquals(1, shadow.getReloadInvocations());
	}
}
