package com.sina.radio.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sina.radio.R;

/**
 * 互动：在 WebView 里打开电台的页面 http://radio.weibo.com/<proName>/<domain>，可后退、前进、刷新。
 */
public class InteractActivity extends TitleBarActivity implements View.OnClickListener {

	private WebView mWebView;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_interact);
		setBackAndTitle(getString(R.string.interact));
		mWebView = (WebView) findViewById(R.id.interact_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen, not in a browser.
		mWebView.setWebViewClient(new WebViewClient());
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_forward).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);

		String proName = getIntent().getStringExtra("proName");
		String domain = getIntent().getStringExtra("domain");
		String url = "http://radio.weibo.com/";
		if (proName != null && domain != null) {
			url += proName + "/" + domain;
		}
		mWebView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
			break;
		case R.id.btn_forward:
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			}
			break;
		case R.id.btn_refresh:
			mWebView.reload();
			break;
		}
	}
}
