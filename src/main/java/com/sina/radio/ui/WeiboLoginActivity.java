/*
 * Signs the user in with a password grant. LoginListener copies the trimmed username and password
 * into the shared WeiBoInfo.xauth object, builds the token request and hands an AuthenticationTask
 * to TaskController. The task reports back through OnTaskFinished, which posts its work to the
 * Handler made in init so UI changes run on the main thread. The tag extra set by the caller
 * decides which screen opens after a successful login.
 */
package com.sina.radio.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.radio.R;
import com.sina.radio.controller.ATask;
import com.sina.radio.controller.AuthenticationTask;
import com.sina.radio.controller.ITaskListener;
import com.sina.radio.controller.TaskController;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.util.AccessTokenKeeper;
import com.sina.radio.util.PostParameter;
import com.sina.radio.util.Utils;

import java.util.LinkedList;
import java.util.List;

public class WeiboLoginActivity extends TitleBarActivity implements
		ITaskListener {

	/**
	 * Extra key for the tag. TAG_INTERACT, TAG_SUGGEST and TAG_SHARE pick a follow-up screen,
	 * while any other tag only closes this screen.
	 */
	public static final String INTENT_TAG = "tag";

	public static final String TAG_BOUND = "bound";
	public static final String TAG_SUGGEST = "suggest";
	public static final String TAG_INTERACT = "interact";
	public static final String TAG_SAVE = "save";
	public static final String TAG_SHARE = "share";
	private String tag;

	private EditText username;
	private EditText password;
	private Button login;
	private TextView content;
	/**
	 * 用于在主线程执行回调
	 */
	private Handler handler;
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);
		initTitle();

		username = (EditText) findViewById(R.id.login_id);
		password = (EditText) findViewById(R.id.login_pw);
		login = (Button) findViewById(R.id.login_btn);
		content = (TextView) findViewById(R.id.login_result);
		login.setOnClickListener(new LoginListener());
		// Created in init on the main thread, so runnables posted from task callbacks run there.
		handler = new Handler();
		tag = getIntent().getStringExtra(INTENT_TAG);
	}

	private void initTitle() {
		Button left = new Button(this);
		left.setBackgroundResource(R.drawable.title_left);
		left.setTextColor(Color.WHITE);
		left.setText(" 返回");
		left.setGravity(Gravity.CENTER);
		setTitleLeft(left);

		TextView middle = new TextView(this);
		middle.setTextSize(20);
		middle.setTextColor(Color.WHITE);
		middle.setGravity(Gravity.CENTER);
		middle.setText("登录");
		setTitleMiddle(middle);
	}

	private class LoginListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The credentials are trimmed and stored on the shared xauth object, which the task
			// also receives through setXAuth.
			WeiBoInfo.xauth.username = username.getText().toString().trim();
			WeiBoInfo.xauth.password = password.getText().toString().trim();
			String url = "https://api.weibo.com/oauth2/access_token";
			String method = "Post";
			List<PostParameter> params = new LinkedList<PostParameter>();
			if (params != null) {
				params.add(new PostParameter("client_id", "YOUR_CLIENT_ID"));
				params.add(new PostParameter("client_secret",
						"YOUR_CLIENT_SECRET"));
				// The password grant type exchanges the username and password directly for an
				// access token at the token endpoint.
				params.add(new PostParameter("grant_type", "password"));
				params.add(new PostParameter("username",
						WeiBoInfo.xauth.username));
				params.add(new PostParameter("password",
						WeiBoInfo.xauth.password));
				AuthenticationTask task = new AuthenticationTask(
						WeiboLoginActivity.this, WeiboLoginActivity.this, url,
						method, params, null, null);
				if (task != null) {
					task.setXAuth(WeiBoInfo.xauth);
					// The controller queues the task; its result arrives later through
					// OnTaskFinished.
					TaskController.getInstance(WeiboLoginActivity.this)
							.pushTask(task);
				}
			}

		}
	}

	@Override
	public void OnTaskFinished(final int stateCode, final ATask task,
			final Object result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only status 200 saves the token, broadcasts the login and goes on to the next
				// screen. Other codes tell the user that the login failed.
				if (stateCode == 200) {
					// The token is saved and the login broadcast is sent before any follow-up
					// screen opens.
					AccessTokenKeeper.keepAccessToken(WeiboLoginActivity.this);
					Utils.sendWeiboBC(WeiboLoginActivity.this, true);
				} else {
					Toast.makeText(WeiboLoginActivity.this, "授权失败！", Toast.LENGTH_LONG).show();
				}
				Intent intent = new Intent();
				// Routing needs both a 200 code and a non-empty tag. After a failure, or with the
				// bound or save tag, no screen is started.
				if (stateCode == 200 && tag != null && tag.length() != 0) {
					if (tag.equals(TAG_INTERACT)) {
						intent.setClass(WeiboLoginActivity.this, InteractActivity.class);
						startActivity(intent);
						finish();
					} else if (tag.equals(TAG_SUGGEST)) {
						// The suggestion and share screens receive extras read from the intent
						// that started this screen, passed on unchanged.
						String info = getIntent().getStringExtra("info");
						intent.setClass(WeiboLoginActivity.this, SuggestActivity.class);
						intent.putExtra("info", info);
						startActivity(intent);
						finish();
					} else if(tag.equals(TAG_SHARE)){
						String info = getIntent().getStringExtra("radio_info");
						String path = getIntent().getStringExtra("picture_path");
						intent.setClass(WeiboLoginActivity.this, TweetActivity.class);
						intent.putExtra("radio_info", info);
						intent.putExtra("picture_path", path);
						startActivity(intent);
						finish();
					}
				}
				// Runs on every path, so this screen always closes after a result, whether it
				// failed or not; in the branches that have already finished, this is a repeat
				// call.
				finish();
			}
		});
	}

}
