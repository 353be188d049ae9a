/*
 * Builds the settings panel. Its rows return to the sliding menu, open the timing, appointment,
 * suggestion and about screens, or bind or unbind a Weibo account. Login state lives in the static
 * WeiBoInfo.xauth and is stored with AccessTokenKeeper. Login and logout both call
 * Utils.sendWeiboBC with true or false, and the fragment's receiver for "weibo_account" sets the
 * sf_account label from the is_login extra. Listeners are attached in onActivityCreated, after the
 * SSO handler is taken from MainActivity, so the authorize calls always have a handler.
 */
package com.sina.radio.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.radio.R;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.util.AccessTokenKeeper;
import com.sina.radio.util.Utils;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

public class SettingFragment extends Fragment {

	/**
	 * Request codes given to AuthDialogListener to choose what happens after a successful login.
	 */
	private static final int TAG_SETTING_WEIBO = 11;
	private static final int TAG_SETTING_SUGGEST = 12;
	
	private LayoutInflater mInflater;
	private LinearLayout settings;
	private MainActivity mActivity;
	private Handler mHandler;
	private TextView account;
	private SsoHandler mSsoHandler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		// The host activity must be a MainActivity, or this cast throws.
		mActivity = (MainActivity) getActivity();
		mHandler = new Handler();
		
		View root = mInflater.inflate(R.layout.fragment_setting, null);
		settings = (LinearLayout) root.findViewById(R.id.setting_view);
		
		// With a valid token the label starts as "unbind"; otherwise it keeps the text from the
		// layout.
		if (isTokenValid()) {
			TextView account = (TextView) settings.findViewById(R.id.sf_account);
			account.setText(R.string.unbind);
		}
		
		// Stored in a field so the broadcast receiver can update the label later.
		account = (TextView) settings.findViewById(R.id.sf_account);
		
		return root;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSsoHandler = ((MainActivity) getActivity()).getSsoHandler();
		registerBroadcastReceiver();
		setListeners();
	}
	
	@Override
	public void onDestroy() {
		// Paired with the registration on the same activity in registerBroadcastReceiver.
		mActivity.unregisterReceiver(weiboReceiver);
		super.onDestroy();
	}
	
	
	private void registerBroadcastReceiver() { 
	     IntentFilter myIntentFilter = new IntentFilter(); 
	     myIntentFilter.addAction("weibo_account"); 
	     mActivity.registerReceiver(weiboReceiver, myIntentFilter); 
	}
	
	
	private BroadcastReceiver weiboReceiver = new BroadcastReceiver() { 
		@Override 
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("weibo_account")) {
				boolean isLogin = intent.getBooleanExtra("is_login", false);
				if (isLogin) {
					account.setText(R.string.unbind);
				} else {
					account.setText(R.string.bind);
				}
			}
		};
	};
	
	
	private void setListeners() {
		settings.findViewById(R.id.setting_to_category).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showMenu();
			}
		});
		
		settings.findViewById(R.id.sf_timing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity.getApplicationContext(), TimingActivity.class);
				mActivity.startActivity(intent);
			}
		});
		
		settings.findViewById(R.id.sf_appointment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mActivity, AppointmentActivity.class);
				mActivity.startActivity(mIntent);
			}
		});
		
		settings.findViewById(R.id.sf_suggest).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A suggestion requires login. Without it, authorization runs with
				// TAG_SETTING_SUGGEST, so onComplete opens the suggestion screen.
				if (!isTokenValid()) {
					// 授权弹出窗口
					boolean isConnected = Utils.isNetworkConnected(getActivity().getApplicationContext());
					if (isConnected) {
						mSsoHandler.authorize(new AuthDialogListener(TAG_SETTING_SUGGEST), "com.sina.radio");
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_network_connect), Toast.LENGTH_LONG).show();
					}
				} else {
					showSuggestActivity();
				}
			}
		});
		
		settings.findViewById(R.id.sf_weibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a valid token this row unbinds after confirmation. Otherwise it starts
				// authorization, or shows a network error when offline.
				if (isTokenValid()) {
					// 解除绑定
					showUnbindDialog();
				} else {
					// 授权
					boolean isConnected = Utils.isNetworkConnected(getActivity().getApplicationContext());
					if (isConnected) {
						mSsoHandler.authorize(new AuthDialogListener(TAG_SETTING_WEIBO), "com.sina.radio");
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_network_connect), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		settings.findViewById(R.id.sf_about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mActivity, AboutActivity.class);
				mActivity.startActivity(mIntent);
			}
		});
	}
	
	
	private void showSuggestActivity() {
		// The device product name and OS release are appended only when non-empty. Example: "foo"
		// and "4.0" give the resource text followed by "型号foo系统4.0". The result is passed as the
		// "info" extra.
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.android_suggestion));
		String model = Build.PRODUCT;
		if (model != null && model.length() != 0) {
			sb.append("型号" + model);
		}
		
		String ver = Build.VERSION.RELEASE;
		if (ver != null && ver.length() != 0) {
			sb.append("系统" + ver);
		}
		
		Intent mIntent = new Intent(mActivity, SuggestActivity.class);
		mIntent.putExtra("info", sb.toString());
		mActivity.startActivity(mIntent);
	}
	
	
	private void showUnbindDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(R.string.unbind)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Logout clears stored credentials, nulls the static token fields, and
						// then writes that empty state back.
						AccessTokenKeeper.clear(mActivity);
						WeiBoInfo.xauth.mAccessToken = null;
						WeiBoInfo.xauth.mExpiresIn = null;
						WeiBoInfo.xauth.mWeiboUid = null;
						AccessTokenKeeper.keepAccessToken(getActivity());
						
						RadioDataCache cache = RadioDataCache.getInstance();
						// Favourite radios in the shared cache are dropped along with the account.
						cache.getFavouriteRadios().clear();
						
						// The false broadcast lets the receiver switch the label back to "bind".
						Utils.sendWeiboBC(mActivity, false);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	private boolean isTokenValid() {
		return WeiBoInfo.xauth.isValid();
	}
	
	
	class AuthDialogListener implements WeiboAuthListener {
		/**
		 * One of the TAG_SETTING_* values, set when authorization starts.
		 */
		private int code;
		
		public AuthDialogListener(int requestCode) {
			code = requestCode;
		}
		
        @Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String uid = values.getString("uid");
            // Only the token decides success; expires_in and uid are stored even if absent.
            if(token != null){
            	Toast.makeText(getActivity(), "微博登录成功", Toast.LENGTH_LONG).show();
            	
            	new WeiBoInfo();
            	WeiBoInfo.xauth.mAccessToken = token;
            	WeiBoInfo.xauth.mExpiresIn = expires_in;
            	WeiBoInfo.xauth.mWeiboUid = uid;
            	
            	// Saves the new token, then announces the login before the follow-up action runs.
            	AccessTokenKeeper.keepAccessToken(getActivity());
            	
            	Utils.sendWeiboBC(getActivity(), true);
            	
            	switch (code) {
					case TAG_SETTING_SUGGEST: {
						showSuggestActivity();
						break;
					}
					case TAG_SETTING_WEIBO: {
						// 更新UI
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView account = (TextView) settings.findViewById(R.id.sf_account);
								account.setText(R.string.unbind);
							}
						});
						break;
					}
				}
            } else {
            	Toast.makeText(getActivity(), "授权失败！", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(WeiboDialogError e) {
        	Toast.makeText(getActivity(), "授权失败！", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            
        }

        @Override
        public void onWeiboException(WeiboException e) {
        	Toast.makeText(getActivity(), "授权失败！", Toast.LENGTH_LONG).show();
        }
    }

}
