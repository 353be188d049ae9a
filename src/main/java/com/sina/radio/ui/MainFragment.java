/*
 * Shows the station list as pages of a horizontally scrolling layout, drives playback through a
 * bound AudioPlayService, and fetches today's program for the visible station through
 * RadioAsyncHandler. Play requests come from activity start, notifications and other screens into
 * playRadio, which picks mRadios from RadioDataCache, rebuilds the pages, asks for the current
 * program and hands the station to the service, binding it first when needed. The service reports
 * back through "audio_state" broadcasts, which set ridSelected and audioPlayerState and redraw the
 * pages; the async query, insert and delete callbacks update mCurProgram and the favourites, then
 * redraw too. Sharing, interaction, favourites and suggestions need a valid Weibo token, and
 * AuthDialogListener resumes the requested action after SSO login. The receivers registered in
 * onActivityCreated are unregistered in onDestroy, so the two must stay paired.
 */
package com.sina.radio.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.radio.R;
import com.sina.radio.data.Constants;
import com.sina.radio.data.DataStorage;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.db.DatabaseOpenHelper;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.service.AudioPlayService;
import com.sina.radio.service.RadioAsyncHandler;
import com.sina.radio.service.RadioAsyncHandler.AsyncHandlerListener;
import com.sina.radio.ui.views.ScrollLayout;
import com.sina.radio.ui.views.ScrollLayout.OnViewScrollListener;
import com.sina.radio.util.AccessTokenKeeper;
import com.sina.radio.util.Logger;
import com.sina.radio.util.QueryParamsBuilder;
import com.sina.radio.util.Utils;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Fragment hosted by MainActivity; it is its own click listener for each page's save button, and
 * its own scroll listener for the page layout, so every page change triggers a program query.
 */
public class MainFragment extends Fragment implements OnClickListener, OnItemSelectedListener,
		AsyncHandlerListener, OnViewScrollListener {
	private static final String TAG = "MainFragment";
	/**
	 * Codes given to AuthDialogListener; after a successful login, the code picks which
	 * interrupted action runs: interact, share, bind, favourite or suggestion.
	 */
	private static final int TAG_INTERACT = 0x01;
	private static final int TAG_SHARE = 0x02;
	private static final int TAG_SETTING_WEIBO = 0x03;
	private static final int TAG_FAV_SAVE = 0x04;
	private static final int TAG_SETTING_SUGGEST = 0x05;

	/**
	 * Extra key for TweetActivity's text; turnToTweet always puts an empty string under it.
	 */
	public static final String INFO = "radio_info";

	/**
	 * Extra key for TweetActivity holding the path returned by Utils.saveBitmap2Cache for the
	 * cropped screenshot.
	 */
	public static final String PATH = "picture_path";

	MainActivity mActivity;

	LayoutInflater mInflater;
	ScrollLayout mScrollLayout;
	ImageView sort;
	ImageView setting;
	ImageView tweet;
	ImageView auxiliary;
	ImageView interact;

	/**
	 * Refreshed from isTokenValid whenever the tweet or interact button is pressed, just before it
	 * is tested.
	 */
	boolean login = false;

	/**
	 * Backing list of the scroll pages: page index N shows mRadios.get(N), so screen indexes and
	 * list positions are used interchangeably. getRadioList replaces it with cache lists, and
	 * several paths check it for null before use.
	 */
	private ArrayList<Radio> mRadios = new ArrayList<Radio>();

	private RadioDataCache mCache;
	private RadioAsyncHandler mAsyncHandler;

	/**
	 * rid of the station last passed to saveOrDeleteRadio; the insert and delete callbacks use it
	 * to update the favourite map, since their results carry no rid.
	 */
	private int favoriteRid;
	/**
	 * Compared with a radio's provinceId before reloading that province's list; nothing in this
	 * class assigns it, so it keeps its default 0.
	 */
	private int mCurProvinceId;
	/**
	 * Program from the latest TOKEN_GET_PROGRAM result; fillScrollLayout shows it only on the page
	 * whose rid matches mCurProgram.rid.
	 */
	private ProgramInfo mCurProgram;

	private SsoHandler mSsoHandler;

	private AudioPlayService audioService;

	/**
	 * rid reported by the service in the last "audio_state" broadcast (0 before any); with
	 * audioPlayerState it decides which single page shows a non-default play button.
	 */
	private int ridSelected = 0;
	/**
	 * Page index for the delayed snap; written by playRadio and by the audio-state receiver, and
	 * read when the snap runnable runs.
	 */
	private int position;
	/**
	 * Player state string from the service; fillScrollLayout reacts to null, "audio_play",
	 * "audio_pause", "audio_error" and "audio_loading", and playRadio sets "audio_loading" itself
	 * before asking the service.
	 */
	private String audioPlayerState = null;

	/**
	 * Radio last handed to playRadioViaAudioPlayerService; it is saved through DataStorage, feeds
	 * the notification text and lets playCategoryRadio tell a replay of the same station from a
	 * new one.
	 */
	private Radio lastRadioPlaying;

	float startY;
	float endY;
	float deltaY;

	int p;

	/**
	 * One connection object reused for every bind; setRadio and setPosition load it with the
	 * request that caused the bind, so onServiceConnected can pass that request to the service.
	 */
	private RadioServiceConnection conn = new RadioServiceConnection();
	LinearLayout settings;
	TextView account;

	RelativeLayout main;

	/**
	 * Keeps the settings panel's bind or unbind label in step with the "weibo_account" broadcast
	 * and its is_login extra.
	 */
	private BroadcastReceiver weiboReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context content, Intent intent) {
			String action = intent.getAction();

			// account is assigned in onCreateView, which runs before onActivityCreated registers
			// this receiver, so it is set by the time a broadcast arrives.
			if (action.equals("weibo_account")) {
				boolean isLogin = intent.getBooleanExtra("is_login", false);

				if (isLogin) {
					account.setText(R.string.unbind);
				} else {
					account.setText(R.string.bind);
				}
			}

		}
	};

	private Handler mHandler;

	/**
	 * Builds the view: caches the inflater and host, creates mHandler on the main thread, then
	 * finds views and wires listeners. The host cast means this fragment only works inside
	 * MainActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInflater = inflater;
		mActivity = (MainActivity) getActivity();
		// Created here on the UI thread so the async callbacks and the delayed snap can post UI
		// work to it.
		mHandler = new Handler();

		View result = mInflater.inflate(R.layout.fragment_main, container,
				false);
		main = (RelativeLayout) result.findViewById(R.id.linearLayout1);
		main.setBackgroundResource(R.drawable.mf_bg);
		// Must come before setListeners, which reads the fields filled here, such as settings and
		// the toolbar images.
		findViews(result);
		setListeners(); // 先注册监听器

		// 初始化settings view中的"绑定微博"状态
		if (isTokenValid()) {
			((TextView) settings.findViewById(R.id.sf_account)).setText(R.string.unbind);
		}

		// Cached for weiboReceiver; the label text set just above comes from the same view.
		account = (TextView) settings.findViewById(R.id.sf_account);

		return result;
	}

	/**
	 * On leaving the screen, raises the foreground notification if audio is playing and marks the
	 * service as running in background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		showNotification();

		if (audioService != null) {
			audioService.setBackgroundFlag(true);
		}
		
	}

	/**
	 * Raises an ongoing notification only when the service is bound, playing, the network is up
	 * and a station has been played. The title is the station info with two fixed name prefixes
	 * shortened to "CNR " and "CRI "; the text names lastRadioPlaying.programName when it is set.
	 * Tapping it reopens MainActivity with the radio and flag_interupt_player false, so the
	 * resumed start does not restart the stream.
	 */
	private void showNotification() {
		if (audioService != null) {
			boolean isNetworkConnected = Utils.isNetworkConnected(mActivity);
			if (audioService.isPlaying() && isNetworkConnected && lastRadioPlaying != null) {
				int iconId = R.drawable.icon;
				String tickerText = "微电台播放中...";
				String title = "微电台播放中...";
				String text = "节目播放中...";
				String info = lastRadioPlaying.info;

				if (info != null && !"".equals(info)) {
					info = info.replace("中央人民广播电台", "CNR ").replace("中国国际广播电台", "CRI ");
					title = info;
				}

				if (lastRadioPlaying.programName != null) {
					text = "节目 " + lastRadioPlaying.programName + " 播放中...";
				}

				Notification notification = new Notification(iconId, tickerText, System.currentTimeMillis());
				Intent intent = new Intent(mActivity.getApplicationContext(), MainActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("radio", lastRadioPlaying);
				intent.putExtra("flag_interupt_player", false);

				// getActivity is null once detached, for example when a late state broadcast
				// reaches fillScrollLayout; then no notification is posted.
				Context context = getActivity();
				if (context != null) {
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// replaces its extras, so the notification always carries the latest radio.
					PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,
							intent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(context.getApplicationContext(), title, text, pendingIntent);
					notification.flags |= Notification.FLAG_ONGOING_EVENT;//放到正在运行里面
					notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;//前台服务
					notification.flags |= Notification.FLAG_NO_CLEAR;//禁止清除
					// Makes the service foreground under NOTI_ID; stopPlayerService removes it
					// again with stopForeground(true).
					audioService.startForeground(AudioPlayService.NOTI_ID, notification);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Unregisters the five receivers registered by registerBroadcastReceiver; unregistering a
	 * receiver that was never registered throws IllegalArgumentException, so this list must match
	 * that method.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "###onDestroy...");
		mActivity.unregisterReceiver(weiboReceiver);
		mActivity.unregisterReceiver(audioPlayServiceReceiver);
		mActivity.unregisterReceiver(notificationReceiver);
		mActivity.unregisterReceiver(setToTargetReceiver);
		mActivity.unregisterReceiver(toastReceiver);

		super.onDestroy();
	}

	/**
	 * Saves lastRadioPlaying as the radio to resume on the next start; a JSONException is ignored
	 * so playback goes on unaffected.
	 */
	public void saveLastRadioPlaying() {
		if (lastRadioPlaying != null) {
			try {
				DataStorage.saveLastRadio(getActivity(), lastRadioPlaying);
			} catch (JSONException e) {

			}
		}
	}

	/**
	 * Startup: takes the SSO handler from the host, registers receivers, creates the async
	 * handler, and plays a radio with categoryId 0. The radio is the one saved by DataStorage
	 * unless the host carries one from a notification or widget, whose interrupt flag is then used
	 * too.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "##### onActivityCreated...");
		super.onActivityCreated(savedInstanceState);
		// 获取试用SSOToken的SsoHandler对象
		mSsoHandler = ((MainActivity) getActivity()).getSsoHandler();

		registerBroadcastReceiver();

		// 获取最后一次所播放的电台
		mCache = RadioDataCache.getInstance();
		// The async handler reports back through the AsyncHandlerListener methods of this
		// fragment: onQueryComplete, onInsertComplete and onDeleteComplete.
		mAsyncHandler = new RadioAsyncHandler(getActivity());
		mAsyncHandler.setAsyncHandlerListener(this);

		Radio radio = DataStorage.getLastRadio(getActivity().getApplicationContext());
		boolean interuptFlag = true;

		if (mActivity.radio != null) { // 主要来自通知 和桌面widget
			radio = mActivity.radio;
			interuptFlag = mActivity.interuptFlag;
			Logger.d("", "##### MainFragment radio: " + radio.toString());
		}

		playRadio(radio, 0, interuptFlag);
		// Clearing the host's radio and restoring the default flag keeps a later recreation from
		// replaying the same intent radio.
		mActivity.radio = null;
		mActivity.interuptFlag = true;
	}

	/**
	 * When the requested station has the same rid as the one playing, the interrupt flag is forced
	 * to false, so choosing the current station again keeps the stream running; any other case
	 * passes the caller's flag.
	 */
	public void playCategoryRadio(Radio radio, int categoryId, boolean interuptPlayerFlag) {
		if (lastRadioPlaying == null || radio == null) {
			playRadio(radio, categoryId, interuptPlayerFlag);
		} else if (lastRadioPlaying.rid == radio.rid) {
			playRadio(radio, categoryId, false);
		} else {
			playRadio(radio, categoryId, interuptPlayerFlag);
		}

	}

	/**
	 * Null radio does nothing. Otherwise it loads the list for categoryId, redraws every page with
	 * "audio_loading", finds the radio's index, requests its program, then plays the list entry
	 * (or the given radio if not found). If no live URL can be found even via the province list, a
	 * toast replaces playback and no snap happens.
	 */
	public void playRadio(Radio radio, int categoryId, boolean interuptPlayerFlag) {
		Logger.d(TAG, "###playRadio...");

		if (radio != null) {
			getRadioList(radio, categoryId);

			if (mRadios != null) {
				audioPlayerState = "audio_loading";
				// The loading state is drawn on the page of ridSelected, the rid last reported by
				// the service, until the next "audio_state" broadcast names the new station.
				fillScrollLayout(ridSelected, audioPlayerState);
			}
			// Equals mRadios.size() when the rid is absent, e.g. 5 for a five-entry list; the size
			// check below then keeps the given radio and getCurrentProgram skips the query.
			position = getRadioPositionInRadioList(radio);
			Logger.d(TAG, "###playRadio... provinceId= position=" + position);

			// 更新当前电台的节目单
			getCurrentProgram(position);

			Radio radioToPlay = radio;

			if (mRadios != null && mRadios.size() > position) {
				radioToPlay = mRadios.get(position);
			}

			// List entries may lack a live URL; the same rid in the province list from the cache
			// is tried instead.
			if (radioToPlay.liveUrl == null) {
				Logger.d(TAG, "###playRadio... liveUrl is null");
				radioToPlay = getRadioFromNormalList(radio);
			}

			if (radioToPlay.liveUrl == null) {
				Logger.d(TAG, "###playRadio... liveUrl is stil null");
				Toast.makeText(getActivity(), "抱歉，暂时无法获取该节目链接", Toast.LENGTH_LONG).show();
			} else {
				Logger.d(TAG, "#### playRadio... liveUrl: " + radioToPlay.liveUrl);
				playRadioViaAudioPlayerService(radioToPlay, interuptPlayerFlag);

				snapToScreen();
			}
		}
	}

	/**
	 * Rebuilds only when the list is null or holds one entry, replaying the last station without
	 * interrupting it; a nonempty list of any other size is left alone.
	 */
	public void updateScrollLayout() {
		if (mRadios == null || mRadios.size() == 1) {
			if (lastRadioPlaying != null) {
				playRadio(lastRadioPlaying, 0, false);
			}
		}
	}

	/**
	 * Returns the entry with the same rid from the radio's province list (the last one when
	 * several match), or the radio itself when the province matches mCurProvinceId, the list is
	 * null or no rid matches.
	 */
	private Radio getRadioFromNormalList(Radio radio) {
		int provinceId = radio.provinceId;
		Radio mRadio = radio;

		if (mCurProvinceId != provinceId) {
			ArrayList<Radio> list = mCache.getSpecRadios(provinceId);

			if (list != null) {
				for (Radio item : list) {
					if (item.rid == radio.rid) {
						mRadio = item;
					}
				}
			}
		}
		return mRadio;
	}

	/**
	 * The three category constants pick the top, hot or network list; any other categoryId uses
	 * the radio's province list, reloaded only when provinceId differs from mCurProvinceId,
	 * otherwise mRadios stays as it is.
	 */
	private void getRadioList(Radio radio, int categoryId) {
		if (categoryId == Constants.CATEGORY_TOP_PID) {
			mRadios = mCache.getTopRadios();
		} else if (categoryId == Constants.CATEGORY_HOT_PID) {
			mRadios = mCache.getHotRadios();
		} else if (categoryId == Constants.CATEGORY_NETWORK_PID) {
			mRadios = mCache.getSpecRadios(Constants.CATEGORY_NETWORK_PID);
		} else {
			int provinceId = radio.provinceId;
			if (mCurProvinceId != provinceId) {
				mRadios = mCache.getSpecRadios(provinceId);
			}
		}
	}

	/**
	 * Scrolls to the position field one second later; the field is read when the runnable runs, so
	 * a playRadio or state broadcast in that second decides the target page.
	 */
	private void snapToScreen() {
		// 延迟一秒后滚动到当前电台位置
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScrollLayout.snapToScreen(position);
			}
		}, 1000);
	}

	/**
	 * Hiding uses INVISIBLE, which keeps the panel's layout space, while the category button hides
	 * it with GONE.
	 */
	public void showSettingView(boolean isShow) {
		if (isShow) {
			settings.setVisibility(View.VISIBLE);
		} else {
			settings.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * View.isShown is also false when any ancestor is hidden, unlike isSettingLayoutVisible, which
	 * checks only the panel's own visibility.
	 */
	public boolean isShowSettings() {
		return settings.isShown();
	}

	/**
	 * Registers all five receivers on the host activity; onDestroy must unregister the same five.
	 */
	private void registerBroadcastReceiver() {
		// 微博账号绑定状态
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("weibo_account");
		mActivity.registerReceiver(weiboReceiver, myIntentFilter);

		// 通知播放电台
		IntentFilter noti_intent_filter = new IntentFilter();
		noti_intent_filter.addAction("noti_action");
		mActivity.registerReceiver(notificationReceiver, noti_intent_filter);

		// 更新位置
		IntentFilter passValueTarget = new IntentFilter();
		passValueTarget.addAction("set_to_target_position");
		mActivity.registerReceiver(setToTargetReceiver, passValueTarget);

		// 音频服务状态改变
		IntentFilter audioPlayerFilter = new IntentFilter();
		audioPlayerFilter.addAction("audio_state");
		mActivity.registerReceiver(audioPlayServiceReceiver, audioPlayerFilter);
		
		//toast状态
		IntentFilter toastFilter = new IntentFilter();
		toastFilter.addAction("toast_state");
		mActivity.registerReceiver(toastReceiver, toastFilter);
	}

	/**
	 * Plays the radio carried by a "noti_action" broadcast with categoryId 0; a missing flag extra
	 * means interrupt, and a missing radio is ignored.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context content, Intent intent) {

			String action = intent.getAction();
			if (action.equals("noti_action")) {
				Radio radio = (Radio) intent.getSerializableExtra("radio");
				boolean interuptFlag = intent.getBooleanExtra("flag_interupt_player", true);
				if (radio != null) {
					playRadio(radio, 0, interuptFlag);
				}
			}
		}
	};
	
	/**
	 * Shows a playback failure toast when a "toast_state" broadcast has isError true; otherwise
	 * does nothing.
	 */
	private BroadcastReceiver toastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context content, Intent intent) {

			String action = intent.getAction();
			if (action.equals("toast_state")) {
				boolean isError = intent.getBooleanExtra("isError", false);
				if(isError){
					Toast.makeText(getActivity(), "播放失败，请检查网络连接", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	// 更新至播放状态
	private BroadcastReceiver audioPlayServiceReceiver = new BroadcastReceiver() {
		// Applies the service's state: when no list is loaded yet it initializes the cache and
		// uses province list 1, then stores the reported rid and state, recomputes the page index
		// and redraws all pages. An unknown rid gives position equal to the list size, so no page
		// shows the state.
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("audio_state")) {
				if (mRadios == null) {
					new DatabaseOpenHelper(context);

					RadioDataCache cache = RadioDataCache.getInstance();
					cache.initCache(context);

					mRadios = cache.getSpecRadios(1);
				}

				ridSelected = intent.getIntExtra("rid", 0);

				Radio radio = new Radio();
				radio.rid = ridSelected;
				position = getRadioPositionInRadioList(radio);
				audioPlayerState = intent.getStringExtra("state");

				Logger.debug("audioPlayServiceReceiver", 
						"###audioPlayServiceReceiver#ridSelected: " + ridSelected
						+ " position : " + position + " audioPlayerState: " + audioPlayerState);
				fillScrollLayout(ridSelected, audioPlayerState);
			}
		}
	};

	/**
	 * Re-runs the delayed snap to the current position field when "set_to_target_position"
	 * arrives.
	 */
	private BroadcastReceiver setToTargetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context content, Intent intent) {

			String action = intent.getAction();
			if (action.equals("set_to_target_position")) {
				snapToScreen();
			}
		}
	};

	/**
	 * Queries today's program for the station at position; nothing is sent for a null list or an
	 * out-of-range position. The reply arrives in onQueryComplete under TOKEN_GET_PROGRAM.
	 */
	private void getCurrentProgram(int position) {
		if (mRadios != null && position < mRadios.size()) {
			Radio radio = mRadios.get(position);

			// 查询今天的节目单
			Calendar c = Calendar.getInstance();

			// c.get(Calendar.DAY_OF_WEEK) 返回值：1,2,3,4,5,6,7
			// 其中1为星期天，2~7分别为：星期一~星期六
			// 转换为1~7对应星期一~星期天
			int day = c.get(Calendar.DAY_OF_WEEK);
			// Calendar gives 1 for Sunday to 7 for Saturday; shifting down and mapping 0 to 7
			// gives Monday=1 through Sunday=7, e.g. Sunday 1 becomes 0 then 7, Monday 2 becomes 1.
			--day;
			if (day == 0) {
				day = 7;
			}
			QueryParamsBuilder builder = new QueryParamsBuilder();
			// The city and domain parameters come from the station at position, so a page scroll
			// changes both.
			builder.add("source", "YOUR_APP_KEY").add("city", radio.provinceSpell)
					.add("domain", radio.domain).add("day", String.valueOf(day));

			String[] params = builder.getParams();
			Bundle bundle = new Bundle();
			bundle.putStringArray("params", params);

			mAsyncHandler.startQuery(Constants.Query.TOKEN_GET_PROGRAM, bundle);
		}
	}

	/**
	 * Sends an add-favourite request for the radio's rid and the stored Weibo uid; callers reach
	 * it only after a valid token check, and the result comes to onInsertComplete.
	 */
	private void addFavorite(Radio radio) {
		String uid = WeiBoInfo.xauth.mWeiboUid;

		QueryParamsBuilder builder = new QueryParamsBuilder();
		builder.add("source", "YOUR_APP_KEY").add("uid", uid).add("rid", String.valueOf(radio.rid));

		String[] params = builder.getParams();
		Bundle bundle = new Bundle();
		bundle.putStringArray("params", params);

		mAsyncHandler.startInsert(Constants.Add.TOKEN_ADD_FAVORITE, bundle);
	}

	/**
	 * Sends a delete-favourite request like addFavorite; the outcome reaches onDeleteComplete,
	 * whose cookie holds the result code.
	 */
	private void delFavorite(Radio radio) {
		String uid = WeiBoInfo.xauth.mWeiboUid;

		QueryParamsBuilder builder = new QueryParamsBuilder();
		builder.add("source", "YOUR_APP_KEY").add("uid", uid).add("rid", String.valueOf(radio.rid));

		String[] params = builder.getParams();
		Bundle bundle = new Bundle();
		bundle.putStringArray("params", params);

		mAsyncHandler.startDelete(Constants.Delete.TOKEN_DEL_FAVORITE, bundle);
	}

	/**
	 * Drawing cache is enabled on the scroll layout, and the tweet button destroys that cache
	 * before taking a screenshot.
	 */
	private void findViews(View result) {
		mScrollLayout = (ScrollLayout) result.findViewById(R.id.mf_sl);
		mScrollLayout.setDrawingCacheEnabled(true);

		mScrollLayout.setOnViewScrollListener(this); // 滑动后更新节目单

		sort = (ImageView) result.findViewById(R.id.mf_sort);
		setting = (ImageView) result.findViewById(R.id.mf_setting);
		tweet = (ImageView) result.findViewById(R.id.mf_tweet);
		auxiliary = (ImageView) result.findViewById(R.id.mf_auxiliary);
		interact = (ImageView) result.findViewById(R.id.mf_interact);

		settings = (LinearLayout) result.findViewById(R.id.setting_view);
	}

	/**
	 * Radio on the current page, or null when the list is null or the page index is past its end.
	 */
	public Radio getCurRadio() {
		Radio radio = null;
		int index = mScrollLayout.getCurScreen();
		if (mRadios != null && index < mRadios.size()) {
			radio = mRadios.get(index);
		}

		return radio;
	}

	/**
	 * Index of the first entry with the radio's rid; 0 for a null list, and the list size when
	 * absent. Example: list rids [3, 7, 9] gives 1 for rid 7 and 3 for rid 5.
	 */
	public int getRadioPositionInRadioList(Radio radio) {
		int position = 0;
		if (mRadios == null) {
			return position;
		}
		
		for (position = 0; position < mRadios.size(); ++position) {
			if (radio.rid == mRadios.get(position).rid) {
				break;
			}
		}
		return position;
	}

	/**
	 * Rebuilds every page from scratch for each call, so any change to mRadios, favourites,
	 * program or player state needs a full call. Each page shows the station text, a favourite
	 * icon, a play button chosen from the state, and program rows only when mCurProgram belongs to
	 * that station.
	 */
	private void fillScrollLayout(int ridSelected, String audioPlayerState) {
		Logger.debug("", "###fillScrollLayout#");
		mScrollLayout.removeAllViewsInLayout();

		int size = mRadios.size();

		for (int index = 0; index < size; ++index) {
			// Inflated with no parent, so the tag is always empty at first and a new holder is
			// built for every page.
			View vChild = mInflater.inflate(R.layout.vw_playlist_item, null);

			final Radio radio = mRadios.get(index);
			ViewHolder holder = (ViewHolder) vChild.getTag();

			if (holder == null) {
				holder = new ViewHolder();

				holder.domain = (TextView) vChild.findViewById(R.id.pli_domain);
				holder.save = (ImageView) vChild.findViewById(R.id.pli_save);
				holder.info = (TextView) vChild.findViewById(R.id.pli_info);
				holder.program = (TextView) vChild.findViewById(R.id.pli_program);
				holder.duration = (TextView) vChild.findViewById(R.id.pli_duration);
				holder.broadcaster = (TextView) vChild.findViewById(R.id.pli_broadcasters);
				holder.play = (ImageView) vChild.findViewById(R.id.pli_play);
				holder.loadingLayout = (RelativeLayout) vChild.findViewById(R.id.pli_play_loading);

				vChild.setTag(holder);
			}

			final ViewHolder targetHolder = holder;

			// The save button goes to this fragment's onClick, which acts on the current screen's
			// radio rather than this page's; the play button below shows its spinner at once and
			// plays this page's radio.
			holder.save.setOnClickListener(this);
			holder.play.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					targetHolder.loadingLayout.setVisibility(View.VISIBLE);
					targetHolder.play.setVisibility(View.GONE);
					playOrPauseRadio(radio);
				}
			});

			if (radio != null) {
				String domain = radio.domain;
				String info = radio.info;

				String[] infoParts = new String[2];

				// Info of the form "text|code" is split at the first bar: e.g. "Music|fm1" shows
				// domain "FM1" and info "Music". Without a bar, the radio's own domain and info
				// are shown.
				if (info.contains("|")) {
					infoParts[0] = info.substring(0, info.indexOf("|"));
					infoParts[1] = info.substring((info.indexOf("|") + 1));
				}

				if (infoParts[1] != null) {
					domain = infoParts[1].toUpperCase();
					info = infoParts[0];
				}

				if (isFavourite(radio.rid)) {
					holder.save.setImageResource(R.drawable.mf_save_press);
				} else {
					holder.save.setImageResource(R.drawable.mf_save);
				}

				holder.domain.setText(domain);
				holder.info.setText(info);
				holder.play.setClickable(true);

				// Pages other than ridSelected, and every page while no state has arrived, get the
				// default visible button; only the selected page reflects the state.
				if (audioPlayerState == null || radio.rid != ridSelected) {
					targetHolder.loadingLayout.setVisibility(View.GONE);
					targetHolder.play.setVisibility(View.VISIBLE);
				} else if ("audio_play".equals(audioPlayerState)) {
					targetHolder.loadingLayout.setVisibility(View.GONE);
					targetHolder.play.setVisibility(View.VISIBLE);
					holder.play.setImageResource(R.drawable.mf_pause_normal);

					// Each redraw in play state refreshes the foreground notification, so the
					// program name set on lastRadioPlaying reaches it.
					showNotification();
				} else if ("audio_pause".equals(audioPlayerState)) {
					targetHolder.loadingLayout.setVisibility(View.GONE);
					targetHolder.play.setVisibility(View.VISIBLE);
					holder.play.setImageResource(R.drawable.mf_play);
				} else if ("audio_error".equals(audioPlayerState)){
					targetHolder.loadingLayout.setVisibility(View.GONE);
					targetHolder.play.setVisibility(View.VISIBLE);
					holder.play.setImageResource(R.drawable.mf_warning);
				}
				else if ("audio_loading".equals(audioPlayerState)) {
					targetHolder.loadingLayout.setVisibility(View.VISIBLE);
					targetHolder.play.setVisibility(View.GONE);
				}

				// Writing programName onto the list radio also lets the notification show the
				// program once that radio becomes lastRadioPlaying.
				if (mCurProgram != null && mCurProgram.rid == radio.rid) {
					radio.programInfo = mCurProgram;
					radio.programName = mCurProgram.name; // 供通知栏显示节目名
					holder.program.setText(mCurProgram.name);
					holder.duration.setText(mCurProgram.duration);
					holder.broadcaster.setText(mCurProgram.djs.toString());
				} else {
					holder.program.setText(null);
					holder.duration.setText(null);
					holder.broadcaster.setText(null);
				}
			}

			mScrollLayout.addView(vChild);
		}
	}

	/**
	 * Prefers the cached copy when the page's radio has no live URL; an empty or null URL only
	 * shows a toast. Otherwise it tags the radio with the current program name and calls the
	 * service with interrupt set to true.
	 */
	private void playOrPauseRadio(Radio radioPlay) {
		Radio radio = radioPlay;
		if (radio != null && radio.liveUrl == null) {
			Radio cachedRadio = mCache.getCacheRadio(radio);
			if (cachedRadio != null) {
				radio = cachedRadio;
			}
		}

		if ("".equals(radio.liveUrl) || radio.liveUrl == null) {
			Toast.makeText(getActivity(), "获取数据失败(播放连接为空)", Toast.LENGTH_LONG).show();
		} else {
			if (mCurProgram != null) {
				radio.programName = mCurProgram.name;
			}

			playRadioViaAudioPlayerService(radio, true);
		}
	}

	// 设置监听
	private void setListeners() {
		// Wires the toolbar and settings panel. Each Weibo-gated button follows one pattern: with
		// a valid token it acts at once; otherwise, if the network is up, it starts SSO login with
		// a TAG code so AuthDialogListener can resume the action; else it shows a network error
		// toast.
		sort.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showMenu();
			}
		});

		setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showSecondaryMenu();
			}
		});

		tweet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login = isTokenValid();
				mScrollLayout.destroyDrawingCache();
				if (login) {
					turnToTweet(getCurRadio());
				} else {
					boolean isNetworkConnected = Utils
							.isNetworkConnected(getActivity().getApplicationContext());
					if (isNetworkConnected) {
						mSsoHandler.authorize(new AuthDialogListener(TAG_SHARE), "com.sina.radio");
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_network_connect),
								Toast.LENGTH_LONG).show();
					}

				}
			}
		});

		// 打开节目单界面
		auxiliary.setOnClickListener(new OnClickListener() {
			// Opens the program list for the current page's radio; nothing starts when the page is
			// past the list end or the radio has rid 0.
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, ProgramsActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				if (mScrollLayout.getCurScreen() <= mRadios.size() - 1) {
					Radio radio = mRadios.get(mScrollLayout.getCurScreen());

					if (radio != null && radio.rid != 0) {
						i.putExtra("radio", radio);
						startActivity(i);
					}

				}
			}
		});

		// 转至互动界面
		interact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login = isTokenValid();
				if (login) {
					turnToInteract();
				} else {
					boolean isNetworkConnected = Utils
							.isNetworkConnected(getActivity().getApplicationContext());
					if (isNetworkConnected) {
						mSsoHandler.authorize(new AuthDialogListener(TAG_INTERACT), "com.sina.radio");
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_network_connect),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// 进入分类页面
		settings.findViewById(R.id.setting_to_category).setOnClickListener(
				new OnClickListener() {
					// Hides the settings panel when the host reports it shown, before toggling the
					// host's right-side view.
					@Override
					public void onClick(View v) {
						if (mActivity.isShowSettings()) {
							settings.setVisibility(View.GONE);
						}

						mActivity.toggleHostRight();
					}
				});

		// 进入电台定时界面
		settings.findViewById(R.id.sf_timing).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity.getApplicationContext(), TimingActivity.class);
				mActivity.startActivity(intent);
			}
		});

		// 进入电台预约
		settings.findViewById(R.id.sf_appointment).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mActivity, AppointmentActivity.class);
				mActivity.startActivity(mIntent);
			}
		});

		settings.findViewById(R.id.sf_suggest).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!isTokenValid()) {
					boolean isNetworkConnected = Utils.isNetworkConnected(getActivity()
							.getApplicationContext());
					if (isNetworkConnected) {
						mSsoHandler.authorize(new AuthDialogListener(TAG_SETTING_SUGGEST),
								"com.sina.radio");
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_network_connect),
								Toast.LENGTH_LONG).show();
					}
				} else {
					showSuggestActivity();
				}

			}

		});

		// 绑定或解除绑定
		settings.findViewById(R.id.sf_weibo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTokenValid()) {
					showUnbindDialog();
				} else {
					boolean isNetworkConnected = Utils
							.isNetworkConnected(getActivity().getApplicationContext());
					if (isNetworkConnected) {
						mSsoHandler.authorize(new AuthDialogListener(TAG_SETTING_WEIBO),
								"com.sina.radio");
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_network_connect),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// 关于界面
		settings.findViewById(R.id.sf_about).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mActivity, AboutActivity.class);
				mActivity.startActivity(mIntent);
			}
		});
	}

	/**
	 * Builds the suggestion info from the base string plus "型号" and Build.PRODUCT and "系统" and the
	 * release version, each skipped when empty.
	 */
	private void showSuggestActivity() {
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.android_suggestion));

		String mProduct = Build.PRODUCT;
		if (mProduct != null && mProduct.length() != 0) {
			sb.append("型号" + mProduct);
		}

		String mVersion = android.os.Build.VERSION.RELEASE;// android系统版本号
		if (mVersion != null && mVersion.length() != 0) {
			sb.append("系统" + mVersion);
		}

		Intent mIntent = new Intent(mActivity, SuggestActivity.class);
		mIntent.putExtra("info", sb.toString());

		mActivity.startActivity(mIntent);
	}

	// 解绑定对话框
	private void showUnbindDialog() {
		// On confirm, clears the stored token, nulls the in-memory token, expiry and uid, writes
		// that empty state back, empties the cached favourite map so pages draw unsaved icons, and
		// broadcasts logged-out; cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(R.string.unbind)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AccessTokenKeeper.clear(mActivity);

						WeiBoInfo.xauth.mAccessToken = null;
						WeiBoInfo.xauth.mExpiresIn = null;
						WeiBoInfo.xauth.mWeiboUid = null;

						AccessTokenKeeper.keepAccessToken(getActivity());

						RadioDataCache cache = RadioDataCache.getInstance();
						HashMap<Integer, Radio> favRadio = cache.getFavouriteRadios();
						favRadio.clear();

						Utils.sendWeiboBC(mActivity, false);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * All login checks in this fragment go through WeiBoInfo.xauth.isValid, the state that
	 * AuthDialogListener and the unbind dialog write.
	 */
	private boolean isTokenValid() {
		return WeiBoInfo.xauth.isValid();
	}

	/**
	 * Favourite status is membership of the rid in the cache's favourite map, which the add,
	 * delete and unbind paths change.
	 */
	private boolean isFavourite(int rid) {
		HashMap<Integer, Radio> favRadio = mCache.getFavouriteRadios();
		return favRadio.containsKey(rid);
	}

	/**
	 * Saves a screenshot under a name from the current time in milliseconds and passes its path,
	 * an empty text and the radio to TweetActivity.
	 */
	private void turnToTweet(Radio radio) {
		Intent intent = new Intent(mActivity, TweetActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// 发送信息
		intent.putExtra(INFO, "");
		intent.putExtra(PATH, Utils.saveBitmap2Cache(mActivity, getScreenShot(),
				String.valueOf(System.currentTimeMillis())));
		intent.putExtra("radio", radio);

		startActivity(intent);
	}

	// 进入互动界面
	private void turnToInteract() {
		// Replaces the current radio with the same-rid entry from its province list to take domain
		// and provinceSpell from it; with no radio or rid 0, the activity starts without those
		// extras.
		Intent intent = new Intent(mActivity, InteractActivity.class);

		Radio radio = getCurRadio();

		if (radio != null && radio.rid != 0) {
			ArrayList<Radio> mList = mCache.getSpecRadios(radio.provinceId);

			for (int i = 0; mList != null && i < mList.size(); i++) {
				Radio mRadio = mList.get(i);
				if (mRadio.rid == radio.rid) {
					radio = mRadio;
				}
			}
			intent.putExtra("domain", radio.domain);
			intent.putExtra("proName", radio.provinceSpell);
		}

		startActivity(intent);
	}

	/**
	 * Crops the status bar from the window's drawing cache: for a 1280-pixel display with
	 * frame.top 50, rows 50 to 1279 give a bitmap 1230 high and full display width.
	 */
	protected Bitmap getScreenShot() {
		View view = getActivity().getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap decorBitmap = view.getDrawingCache();

		Rect frame = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		System.out.println(statusBarHeight);
		int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();

		Bitmap bitmap = Bitmap.createBitmap(decorBitmap, 0, statusBarHeight, width, getActivity()
				.getWindowManager().getDefaultDisplay().getHeight()
				- statusBarHeight);
		view.destroyDrawingCache();
		return bitmap;
	}

	/**
	 * Reads the current screen's radio before branching. Save either starts login under
	 * TAG_FAV_SAVE or toggles the favourite; play repeats playOrPauseRadio's checks without the
	 * spinner.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		Radio radio = mRadios.get(mScrollLayout.getCurScreen());
		// 页面内按钮的点击事件
		if (id == R.id.pli_save) {
			if (!isTokenValid()) {
				boolean isNetworkConnected = Utils.isNetworkConnected(getActivity()
						.getApplicationContext());
				if (isNetworkConnected) {
					mSsoHandler.authorize(new AuthDialogListener(TAG_FAV_SAVE),
							getActivity().getPackageName());
				} else {
					Toast.makeText(getActivity(), getString(R.string.error_network_connect),
							Toast.LENGTH_LONG).show();
				}
			} else {
				saveOrDeleteRadio(getCurRadio());
			}
		} else if (id == R.id.pli_play) {
			if (radio != null && radio.liveUrl == null) {
				Radio cachedRadio = mCache.getCacheRadio(radio);
				if (cachedRadio != null) {
					radio = cachedRadio;
				}
			}

			if ("".equals(radio.liveUrl) || radio.liveUrl == null) {
				Toast.makeText(getActivity(), "获取数据失败(播放连接为空)", Toast.LENGTH_LONG).show();
			} else {
				if (mCurProgram != null) {
					radio.programName = mCurProgram.name;
				}

				playRadioViaAudioPlayerService(radio, true);
			}
		}
	}

	/**
	 * Records favoriteRid for the callbacks. Adding marks the favourite in the cache at once, and
	 * onInsertComplete removes it on failure; deleting changes the cache only after
	 * onDeleteComplete reports success. "radio_fav" is sent now and again from the callbacks.
	 */
	private void saveOrDeleteRadio(Radio curRadio) {
		favoriteRid = curRadio.rid;

		// 从收藏中移除
		if (isFavourite(curRadio.rid)) {
			delFavorite(curRadio);
		}
		// 添加到收藏
		else {
			addFavorite(curRadio);
			mCache.addFavouriteRadios(curRadio);
		}

		// 发送广播给favourite页面更新
		Intent favIntent = new Intent("radio_fav");
		getActivity().getApplicationContext().sendBroadcast(favIntent);
	}

	/**
	 * With a bound service, a non-interrupting request while playing leaves the stream alone and
	 * calls remindUiPlayServiceState; otherwise the radio, position and flag go to initData.
	 * Unbound, the radio and position ride on conn into a bind, without the flag. Both paths
	 * broadcast, then record and save the radio.
	 */
	public void playRadioViaAudioPlayerService(Radio radio, boolean interuptPlayerFlag) {
		Logger.debug(TAG, "##### playRadioViaAudioPlayerService live_rul: " + radio.liveUrl);

		// This local index shadows the position field and is sent only to the service.
		int position = getRadioPositionInRadioList(radio);

		if (audioService != null) {
			Logger.debug(TAG, "### playRadioViaAudioPlayerService AudioPlayService.getPlayService(): != null");
			Logger.debug(TAG,  "### playRadioViaAudioPlayerService interuptPlayerFlag: " + interuptPlayerFlag
							+ " audioService.isPlaying():" + audioService.isPlaying());
			if (!interuptPlayerFlag && audioService.isPlaying()) {
				audioService.remindUiPlayServiceState();
			} else {
				Logger.debug(TAG, "### playRadioViaAudioPlayerService initData()");
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("radio", radio);
				bundle.putInt("position", position);
				bundle.putBoolean("flag_interupt_player", interuptPlayerFlag);
				data.putExtras(bundle);
				audioService.initData(data);
			}
		} else {
			Logger.debug(TAG, "### playRadioViaAudioPlayerService is null");

			Intent radioService = new Intent(getActivity().getApplicationContext(),
					AudioPlayService.class);
			conn.setRadio(radio);
			conn.setPosition(position);
			getActivity().getApplicationContext().bindService(radioService, conn,
					Context.BIND_AUTO_CREATE);
		}

		// 发送广播
		sendRadioPlayBroadcast(radio);
		lastRadioPlaying = radio;

		saveLastRadioPlaying();
	}

	/**
	 * Carries the request that caused the bind; onServiceConnected passes its radio and position
	 * to the service with the current activity.
	 */
	class RadioServiceConnection implements ServiceConnection {
		private Radio radio;
		private int position;

		public void setRadio(Radio radioSelected) {
			radio = radioSelected;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		/**
		 * The system calls this when the bound service's process is lost; the service is stopped
		 * and the reference cleared, so the next play binds again.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug(TAG, "### onServiceDisconnected");
			audioService.stopSelf();
			audioService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works because AudioPlayService returns its own MyBinder to this client.
			AudioPlayService.MyBinder binder = (AudioPlayService.MyBinder) service;
			audioService = binder.getService();

			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("radio", radio);
			bundle.putInt("position", position);
			data.putExtras(bundle);
			audioService.setActivity(getActivity(), data);
			Logger.debug(TAG,  "### onServiceConnected");
		}
	}

	/**
	 * Announces the station's info text under "radio_name" in a "radio_play" broadcast through the
	 * application context.
	 */
	private void sendRadioPlayBroadcast(Radio radio) {
		// 发送正在播放电台的广播
		Intent intent = new Intent("radio_play");
		intent.putExtra("radio_name", radio.info);
		getActivity().getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * View references for one page, kept as the page view's tag.
	 */
	class ViewHolder {
		TextView domain;
		ImageView save;
		TextView info;
		TextView program;
		TextView duration;
		TextView broadcaster;
		ImageView play; // changable
		RelativeLayout loadingLayout;
	}

	/**
	 * A null result means a network error toast; a program with rid -1 is ignored without a
	 * message; any other program is stored, names the playing radio's program if rids match, and
	 * triggers a redraw plus a "programs_refresh" broadcast, both posted to the main-thread
	 * handler.
	 */
	@Override
	public void onQueryComplete(int token, Object result) {
		switch (token) {
			case Constants.Query.TOKEN_GET_PROGRAM: {
				Log.i(TAG, "### TOKEN_GET_PROGRAM onQueryComplete..." + token);
				mCurProgram = (ProgramInfo) result;

				// lastRadio存在并且与查询所得的电台相同，则更新
				if (mCurProgram != null && lastRadioPlaying != null 
						&& lastRadioPlaying.rid == mCurProgram.rid) {
					lastRadioPlaying.programName = mCurProgram.name;
				}
				
				if (mCurProgram != null) {
					if (mCurProgram.rid != -1) { // 查询运行正常
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// 查询到当前播放的电台，加载节目单信息
								fillScrollLayout(ridSelected, audioPlayerState);

								Intent intent = new Intent("programs_refresh");
								if (getActivity() != null) {
									getActivity().getApplicationContext().sendBroadcast(intent);
								}
							}
						});
					} else if (getActivity() != null) { // rid 是-1，接口异常，不提示
					}

				} else if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.error_network_connect), Toast.LENGTH_SHORT).show();

				}
				break;
			}
		}
	}

	/**
	 * On success the pages are redrawn. On failure, 0 gives a network toast, -6 a favourite limit
	 * toast and -5 a redraw; any non-positive result then removes favoriteRid from the map, before
	 * the posted redraw runs. "radio_fav" is broadcast in every case.
	 */
	@Override
	public void onInsertComplete(int token, Object cookie, int result) {
		switch (token) {
			case Constants.Add.TOKEN_ADD_FAVORITE: {
				if (result > 0) {
					Log.i(TAG, "add... successful");
					mHandler.post(new Runnable() {
						public void run() {
							fillScrollLayout(ridSelected, audioPlayerState);
						}
					});
				} else {
					if (result == 0) { // 断网
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.error_network_connect), Toast.LENGTH_SHORT).show();
					} else if (result == -6) { // 已收藏的数量已达到
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.fav_count_out_limit), Toast.LENGTH_SHORT)
								.show();
					} else if (result == -5) {
						mHandler.post(new Runnable() {
							public void run() {
								fillScrollLayout(ridSelected, audioPlayerState);
							}
						});
					}

					// 添加失败后移除对应电台的收藏标识
					HashMap<Integer, Radio> favRadio = mCache.getFavouriteRadios();
					favRadio.remove(favoriteRid);
				}

				// 发送广播给favourite页面更新
				Intent favIntent = new Intent("radio_fav");
				getActivity().getApplicationContext().sendBroadcast(favIntent);
				break;
			}
		}
	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {

	}

	/**
	 * The result code arrives as the cookie; a positive value removes favoriteRid from the map,
	 * redraws the pages and broadcasts "radio_fav", anything else shows a network toast.
	 */
	@Override
	public void onDeleteComplete(int token, Object cookie) {
		switch (token) {
			case Constants.Delete.TOKEN_DEL_FAVORITE: {
				int r = (Integer) cookie;
				if (r > 0) {
					Log.i(TAG, "del... successful");
					
					// 在FavouriteRadios中删除被删除的电台
					HashMap<Integer, Radio> favRadio = mCache.getFavouriteRadios();
					favRadio.remove(favoriteRid);

					mHandler.post(new Runnable() {
						public void run() {
							fillScrollLayout(ridSelected, audioPlayerState);
						}
					});

					// 发送广播给favourite页面更新
					Intent favIntent = new Intent("radio_fav");
					getActivity().getApplicationContext().sendBroadcast(favIntent);
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.error_network_connect), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * SSO callback that stores a granted token and then resumes the action chosen by code; a
	 * cancel gives no feedback, while errors show a failure toast.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		private int code;

		public AuthDialogListener(int token_code) {
			code = token_code;
		}

		/**
		 * Without access_token, login counts as failed. Otherwise the token, expiry and uid go to
		 * WeiBoInfo.xauth and are saved, a logged-in broadcast is sent, and code picks the
		 * follow-up.
		 */
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			if (token != null) {
				Toast.makeText(getActivity(), "微博登录成功", Toast.LENGTH_LONG).show();
				new WeiBoInfo();

				WeiBoInfo.xauth.mAccessToken = token;
				WeiBoInfo.xauth.mExpiresIn = expires_in;
				WeiBoInfo.xauth.mWeiboUid = uid;

				AccessTokenKeeper.keepAccessToken(getActivity());

				Utils.sendWeiboBC(getActivity(), true);

				switch (code) {
					case TAG_INTERACT:
						turnToInteract();
						break;
					case TAG_SHARE:
						turnToTweet(getCurRadio());
						break;
					case TAG_SETTING_WEIBO:
						// The bind label update runs through runOnUiThread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 设置设置页面的解除绑定
								((TextView) settings.findViewById(R.id.sf_account))
										.setText(R.string.unbind);
							}
						});
						break;
					case TAG_FAV_SAVE:
						saveOrDeleteRadio(getCurRadio());
						break;
					case TAG_SETTING_SUGGEST:
						showSuggestActivity();
						break;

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
		public void onWeiboException(WeiboException arg0) {
			Toast.makeText(getActivity(), "授权失败！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Requests the program for the selected item's position.
	 */
	@Override
	public void onItemSelected(AdapterView<?> view, View arg1, int position, long id) {
		getCurrentProgram(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * The pos argument is ignored; the program is requested for the scroll layout's current
	 * screen.
	 */
	@Override
	public void onViewScroll(int pos) {
		getCurrentProgram(mScrollLayout.getCurScreen());
	}

	/**
	 * Checks only the panel's own visibility, so INVISIBLE and GONE both count as hidden.
	 */
	public boolean isSettingLayoutVisible() {
		return settings.getVisibility() == View.VISIBLE;
	}

	public SsoHandler getSsoHandler() {
		return mSsoHandler;
	}

	public Radio getPlayingRadio() {
		return lastRadioPlaying;
	}

	public AudioPlayService getAudioPlayService() {
		return audioService;
	}

	/**
	 * Removes the foreground notification, stops the player and unbinds; unbind errors are only
	 * logged. Clearing audioService makes the next play bind again through conn.
	 */
	public void stopPlayerService() {
		if (audioService != null) {
			audioService.stopForeground(true);
			audioService.stopPlayer();
			try {
				getActivity().getApplicationContext().unbindService(conn);
			} catch (Exception e) {
				Logger.e(TAG, "### stopPlayerService() unbindService() error!");
			}
			audioService = null;
		}
	}
}
