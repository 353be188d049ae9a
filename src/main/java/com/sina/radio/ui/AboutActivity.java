package com.sina.radio.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.sina.radio.R;
import com.sina.radio.util.Utils;

/**
 * 关于：显示应用的版本。
 */
public class AboutActivity extends TitleBarActivity {

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);
		setBackAndTitle(getString(R.string.about));
		TextView version = (TextView) findViewById(R.id.about_version1);
		version.setText(getString(R.string.about_version1, Utils.getAppVersionName(this)));
	}
}
