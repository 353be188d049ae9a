/*
 * Plays a radio station's live stream with the Vitamio audio player inside a foreground service
 * and reports player state to the UI through broadcasts. A bound activity passes request intents
 * to setActivity and initData, which open, reopen or toggle the stream through changeChannel and
 * onPauseResume. Player callbacks and a connectivity receiver send ACTION_PLAY, ACTION_PAUSE or
 * ACTION_ERROR with the station id and list position. A background HandlerThread rereads the
 * sleep-timer settings about every 50 seconds and stops playback just after a set time. stopPlayer
 * clears radioUrl and a network loss sets streamLost, so the next request for the same station
 * reopens it instead of toggling.
 */
package com.sina.radio.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.sina.radio.R;
import com.sina.radio.model.Radio;
import com.sina.radio.ui.MainActivity;
import com.sina.radio.util.Logger;
import com.sina.radio.util.Utils;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.AudioPlayer;

import java.util.Calendar;

public class AudioPlayService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {
	/**
	 * Broadcast action for player state: the extra "state" holds ACTION_PLAY, ACTION_PAUSE or
	 * ACTION_ERROR, plus "rid" and "position" when a station is set.
	 */
	public static final String AUDIO_PLAYER_STATE_ACTION = "audio_state";
	/**
	 * Broadcast action for error toasts, sent with the boolean extra "isError" set to true.
	 */
	public static final String AUDIO_PLAYER_STATE_TOAST = "toast_state";
	public static final String ACTION_PLAY = "audio_play";
	public static final String ACTION_PAUSE = "audio_pause";
	public static final String ACTION_ERROR = "audio_error";
	public static final String ACTION_LOADING = "audio_loading";
	/**
	 * Id of the ongoing notification posted in startPlayerForeground.
	 */
	public static final int NOTI_ID = 1366;
	/**
	 * Static, so it is shared by every instance: set true when an activity calls setActivity and
	 * false again in onDestroy.
	 */
	private static boolean isInitFinished = false;
	/**
	 * Static flag set through setBackgroundFlag; the after-a-delay sleep timer in doTimingCheck
	 * fires only while it is true.
	 */
	private static boolean isBackgroundPlaying = false;
	private AudioPlayer audioPlayer;
	private boolean isLibSupported = false;
	private Activity context;
	private HandlerThread thread;
	private Handler handler;
	/**
	 * List position of the current station from the request extras, echoed in each state broadcast
	 * that has a station.
	 */
	private int position = 0;
	private Radio radio;
	/**
	 * Live URL last opened. Null means nothing is open, so initData treats any station as new;
	 * stopPlayer sets it back to null.
	 */
	private String radioUrl;
	private static final int TIMING_CHECK = 1;
	private String tag = "### AudioPlayService";
	public static final String FLAG_INTERUPT_PLAYER = "flag_interupt_player";
	private SharedPreferences mPreferences;
	/**
	 * Absolute deadline in epoch milliseconds for the after-a-delay timer; 0 while background
	 * playing is off.
	 */
	private long timingAfterMills=0;

	/**
	 * Returned by onBind so a bound client can call the service's public methods directly.
	 */
	public class MyBinder extends Binder {
		public AudioPlayService getService() {
			return AudioPlayService.this;
		}
	}

	private MyBinder myBinder;

	@Override
	public void onCreate() {
		Logger.debug(tag, tag + " onCreate()");
		myBinder = new MyBinder();
		// Timer settings live in the private "timing" preferences and are reread on every check,
		// so a change applies without restarting the service.
		mPreferences = getSharedPreferences("timing", MODE_PRIVATE);
		// The handler thread must exist before the TIMING_CHECK message below is sent.
		initHandler();
		initAudioPlayer();
		// Starts the sleep-timer loop, which reschedules itself at the end of each doTimingCheck.
		handler.sendEmptyMessage(TIMING_CHECK);
		registerNetworkBroadcastReceiver();
		startPlayerForeground();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(tag, tag + " onStartCommand()");
		// Asks the system to recreate the service after it is killed; no intent data is read here,
		// so the stream is not reopened.
		return START_STICKY;
	}

	private void initAudioPlayer() {
		audioPlayer = new AudioPlayer(getApplicationContext());
		audioPlayer.setVideoQuality(16);
		audioPlayer.setOnPreparedListener(this);
		audioPlayer.setOnBufferingUpdateListener(this);
		audioPlayer.setOnCompletionListener(this);
		audioPlayer.setOnErrorListener(this);
		audioPlayer.setOnInfoListener(this);
	}

	private void startPlayerForeground() {
		Intent notificationIntent = new Intent(getApplicationContext(),
				MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// initData reads FLAG_INTERUPT_PLAYER with a default of true. If this intent reaches it,
		// false means a same-station request does not pause a playing station.
		notificationIntent.putExtra(FLAG_INTERUPT_PLAYER, false);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
		// 0, so the false flag above takes effect.
		PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(R.drawable.icon, "点击收听节目",
				System.currentTimeMillis());
		String contentTitle = "微电台";
		String contentText = "点击收听节目";
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		// These flags keep the notification from being swiped away or cleared while the service is
		// in the foreground.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		startForeground(NOTI_ID, notification);
	}

	// 注册网络变化广播
	private void registerNetworkBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, intentFilter);
	}

	/**
	 * Built with the field rather than in onCreate, so it is non-null when registered and when
	 * unregistered.
	 */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				Logger.debug("", "#### networkReceiver Action="+action);
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo info = intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (info != null) {
						NetworkInfo.State state = info.getState();
						if (state.equals(NetworkInfo.State.CONNECTED)) {
							Logger.debug("",
									"#### networkReceiver : CONNECTED");
						} else if (state.equals(NetworkInfo.State.DISCONNECTED)) {
							Logger.debug("",
									"#### networkReceiver : DISCONNECTED");
							// Only an opened station reacts to a disconnect: playback pauses, the
							// UI gets ACTION_ERROR, and streamLost makes the next same-station
							// request reopen the URL rather than toggle.
							if (audioPlayer != null && radio != null) {
								if (audioPlayer.isPlaying()) {
									audioPlayer.pause();
								}
								sendBroadcastToUI(ACTION_ERROR);
								streamLost = true;
								clearNotification();
							}
						}
					}
				}
			}
		}
	};

	private void initHandler() {
		// Background-priority thread that runs only the timing checks, off the main thread.
		thread = new HandlerThread("radioTiming",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TIMING_CHECK: {
					doTimingCheck();
				}
					break;
				default:
					break;
				}

			}

		};

	}

	/**
	 * 定时 定点关闭
	 * 
	 * 如果A时间是11:05，B时间为11:07
	 * 怎么处理呢，就是两次检查时间A和B,如果A在B后，小于1分钟，就停止
	 * 
	 * **/
	protected void doTimingCheck() {
		// The at-a-time setting takes precedence; the after-a-delay setting is checked only when
		// it is off and background playing is on.
		boolean mSetTimingAt = mPreferences.getBoolean("setShutDownAt", false);
		boolean mSetTimingAfter = mPreferences.getBoolean("setShutDownAfter",
				false);
		if (mSetTimingAt) {
			int hour=mPreferences.getInt("setShutDownHour", 0);
			int min=mPreferences.getInt("setShutDownMin", 0);
			// Today at hour:min:00. Example: setting 11:05 gives 11:05:00 today.
			long timeMillsAt=getTimeMillsByHourAndMin(hour,min);
			long nowMills = Calendar.getInstance().getTimeInMillis();
			long timeAtDis=timeMillsAt-nowMills;
			Logger.d("service", "### timeAtDis : "+timeAtDis);
			// Stops only if the target passed less than a minute ago. Example: target 11:05, now
			// 11:05:30 gives -30000 and stops; now 11:04:30 gives +30000 and waits. Later checks
			// that day are more than a minute past and leave playback alone.
			if(timeAtDis<0&&Math.abs(timeAtDis)<60000){
				stopPlayer();
			}
			
		} else if (mSetTimingAfter && isBackgroundPlaying) {
			long curMills=Calendar.getInstance().getTimeInMillis();
			// Example: 30 minutes set at 10:00 makes timingAfterMills 10:30; a check at 10:30:20
			// gives -20000 and stops playback.
			long timeAfterDis=timingAfterMills-curMills;
			Logger.d("service", "### timeAfterDis : "+timeAfterDis);
			if(timeAfterDis<0&&Math.abs(timeAfterDis)<60000){
				stopPlayer();
			}
		}
		// The next check comes 50 seconds later, less than the 60-second window above, so a check
		// normally lands inside it; onDestroy ends the loop by removing callbacks.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(TIMING_CHECK);
			}
		}, 50000);
		
	}
	
	/**
	 * Does nothing unless the player is playing. Unlike stop, it tells the UI ACTION_PAUSE,
	 * cancels notifications and clears radioUrl so the next initData opens the station fresh.
	 */
	public void stopPlayer() {
		if (audioPlayer != null && audioPlayer.isPlaying()) {
			audioPlayer.stopPlayback();
			sendBroadcastToUI(ACTION_PAUSE);
			clearNotification();
			radioUrl = null;
		}
	}
	
	/**
	 * Today's date at hour:min:00.000 in the default time zone; a time earlier than now lies in
	 * the past and is not moved to tomorrow.
	 */
	private long getTimeMillsByHourAndMin(int hour,int min){
		Calendar mCalendar=Calendar.getInstance();
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, min);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Stops playback without a broadcast, a notification change or a radioUrl reset, so a later
	 * same-station request toggles instead of reopening.
	 */
	public void stop() {
		if (audioPlayer != null) {
			if (audioPlayer.isPlaying()) {
				audioPlayer.stopPlayback();
			}
		}
	}
	
	

	/**
	 * Keeps the activity and checks the Vitamio libraries until one check succeeds; a check that
	 * throws is only logged, and the request intent is handled either way.
	 */
	public void setActivity(Activity context, Intent data) {
		Logger.debug(tag, tag + " setActivity()");
		this.context = context;
		try {
			if (!isLibSupported) {
				isLibSupported = LibsChecker.checkVitamioLibs(context);
			}
		} catch (Exception e) {
			Logger.debug(tag,
					"### checkVitamioLibs error" + e.getMessage());
		}
		isInitFinished = true;
		initData(data);

	}

	// 初始化数据
	public void initData(Intent data) {
		// First or different station: open it. Same URL after a network loss: reopen. Same URL
		// otherwise: toggle if FLAG_INTERUPT_PLAYER is true or absent, else resume a paused one. No
		// extras: nothing happens.
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			radio = (Radio) bundle.get("radio");
			position = bundle.getInt("position");
			boolean interuptFlag = bundle.getBoolean(FLAG_INTERUPT_PLAYER, true);
			Logger.debug(tag, String.valueOf(radio));
			if (radio != null && radioUrl == null) {
				streamLost=false;
				radioUrl = radio.liveUrl;
				changeChannel(radioUrl);
			} else if (radio != null) {
				// radioUrl is non-null here because the branch above handles null.
				if (radioUrl.equals(radio.liveUrl)) {
					if (streamLost) {
						streamLost=false;
						changeChannel(radio.liveUrl);
					}else if(interuptFlag || !audioPlayer.isPlaying()){
						onPauseResume(true);
					}
				} else {
					streamLost=false;
					radioUrl = radio.liveUrl;
					changeChannel(radioUrl);
				}
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug(tag, tag + " onBind");
		return myBinder;
	}

	/**
	 * Pauses any current playback, then opens the new URL and starts it; onPrepared later
	 * broadcasts ACTION_PLAY and calls start again.
	 */
	private void changeChannel(String liveUrl) {
		Logger.debug(tag, tag + " onPauseResume()");
		if (audioPlayer != null && audioPlayer.isPlaying()) {
			audioPlayer.pause();
		}
		// Removes every "amp;", turning an escaped "&amp;" into "&". Example: "x=1&amp;y=2"
		// becomes "x=1&y=2".
		String url = liveUrl.replace("amp;", "");
		Logger.debug(tag, "##### open url: " + url);
		audioPlayer.setVideoPath(url);
		audioPlayer.start();
	}

	/**
	 * If the player is in error or the device is offline, it only reports: ACTION_ERROR when
	 * sendBroadcastFlag is true, and an error toast always. Otherwise the state broadcast goes out
	 * before the player pauses or starts.
	 */
	public void onPauseResume(boolean sendBroadcastFlag) {
		boolean isNetWorkConnected = Utils
				.isNetworkConnected(getApplicationContext());
		Logger.debug(tag, tag + " onPauseResume() sendBroadcastFlag: "
				+ sendBroadcastFlag);
		if (audioPlayer.isInErrorState() || !isNetWorkConnected) {
			if (sendBroadcastFlag)
				sendBroadcastToUI(ACTION_ERROR);
			sendErrorToastBroadcastToUI();
		} else {
			if (audioPlayer.isPlaying()) {
				if (sendBroadcastFlag)
					sendBroadcastToUI(ACTION_PAUSE);
				audioPlayer.pause();
			} else {
				if (sendBroadcastFlag)
					sendBroadcastToUI(ACTION_PLAY);
				audioPlayer.start();
			}
		}
	}

	/**
	 * The toast broadcast carries no station data, only isError.
	 */
	private void sendErrorToastBroadcastToUI() {
		Intent intent = new Intent(AUDIO_PLAYER_STATE_TOAST);
		intent.putExtra("isError", true);
		sendBroadcast(intent);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
		return false;
	}

	/**
	 * Every player error reaches the UI as ACTION_ERROR; returning false tells the player the
	 * error was not handled here.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int arg1, int arg2) {
		Logger.debug(tag, tag + " onError() arg1: " + arg1 + " arg2:" + arg2);
		sendBroadcastToUI(ACTION_ERROR);
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
		Logger.debug(tag, tag + " onCompletion()");
	}
	private int count=0;

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int arg1) {

	}

	private boolean sendBroadcastFlag = true;

	/**
	 * Runs once the opened stream is ready: the UI is told it is playing and playback starts.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.debug(tag, tag + " onPrepared()");
		sendBroadcastToUI(ACTION_PLAY);

		audioPlayer.start();

	}

	/**
	 * Without a station the broadcast carries only the state, with no rid or position.
	 */
	public void sendBroadcastToUI(String state) {
		Intent intent = new Intent(AUDIO_PLAYER_STATE_ACTION);
		intent.putExtra("state", state);
		if (radio != null) {
			intent.putExtra("rid", radio.rid);
			intent.putExtra("position", position);
		}
		sendBroadcast(intent);
	}

	/**
	 * Set when the network drops while a station is open and cleared whenever initData opens a
	 * URL; it decides whether a same-station request reopens the stream.
	 */
	private boolean streamLost=false;

	/**
	 * cancelAll removes every notification this app posted, not only NOTI_ID.
	 */
	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug(tag, "#### service onUnbind()");
		super.onUnbind(intent);
		return true;
	}

	/**
	 * Callbacks are removed before the thread quits, so no pending timing check runs after
	 * teardown; playback is stopped last.
	 */
	@Override
	public void onDestroy() {
		Logger.debug(tag, "#### service onDestroy()");
		Log.d(tag, "### onDestroy...");
		isInitFinished = false;
		stopForeground(true);
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		handler.removeCallbacksAndMessages(null);
		thread.quit();
		audioPlayer.stopPlayback();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Logger.debug(tag, "#### service onLowMemory()");
		super.onLowMemory();
	}

	/**
	 * Lets a UI resync with the player: an error state wins over playing, and any other state is
	 * reported as paused.
	 */
	public void remindUiPlayServiceState() {
		Logger.debug(tag, tag + " remindUiPlayServiceState()");
		if (audioPlayer.isInErrorState()) {
			sendBroadcastToUI(ACTION_ERROR);
		}else if (audioPlayer.isPlaying()) {
			sendBroadcastToUI(ACTION_PLAY);
		} else {
			sendBroadcastToUI(ACTION_PAUSE);
		}
	}

	public boolean isPlaying() {
		boolean isPlaying = false;
		if (audioPlayer != null) {
			isPlaying = audioPlayer.isPlaying();
		}
		return isPlaying;
	}

	/**
	 * Returns the last requested station, even if playback has since stopped or failed.
	 */
	public Radio getRadioPlaying() {
		return radio;
	}

	/**
	 * Turning background mode on sets the deadline from "setShutDownMinute"; a value of 0 or less
	 * leaves the previous deadline unchanged. Turning it off resets the deadline to 0.
	 */
	public void setBackgroundFlag(boolean flag) {
		isBackgroundPlaying = flag;
		if(isBackgroundPlaying){
			int minute=mPreferences.getInt("setShutDownMinute", 0);
			if(minute>0){
				timingAfterMills=getTimeMillsByNextMinutes(minute);
			}
		}else{
			timingAfterMills=0;
		}
	}

	/**
	 * Example: minute 30 at 10:00:00 returns 10:30:00, that is now plus 1,800,000 ms.
	 */
	private long getTimeMillsByNextMinutes(int minute) {
		Calendar mCalendar=Calendar.getInstance();
		long nowMills=mCalendar.getTimeInMillis();
		return nowMills+1000*60*minute;
	}

}
