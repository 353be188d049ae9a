/*
 * Plays a radio stream in a service that clients drive over a Messenger: RadioServiceHandler turns
 * integer message codes into play, pause, stop or self-stop calls on one shared MediaPlayer.
 * Playback is asynchronous: playAudio resets the player and calls prepareAsync, and onPrepared
 * sets mPrepared and starts it; stop and resume check that flag. Starting the service, not just
 * binding it, posts a notification whose pause button broadcasts RADIO_INTENT_ACTION_PAUSE. The
 * receiver registered in onStartCommand maps that broadcast back to pauseAudio.
 */
package com.sina.radio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.sina.radio.R;

import java.io.IOException;
import java.util.HashMap;

public class RadioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, View.OnClickListener {
	private static final String TAG = "RadioService";

	// Client
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_RADIO_PLAY = 11;
	public static final int MSG_RADIO_STOP = 12;
	public static final int MSG_RADIO_PAUSE = 13;
	public static final int MSG_SERVICE_STOP = 21;

	// Radio
	private MediaPlayer mMediaPlayer;
	private String mCurPath;
	/**
	 * True only between onPrepared and the next reset or stop; it guards stop() and the resume
	 * branch of pauseAudio, which MediaPlayer rejects in other states.
	 */
	private boolean mPrepared;

	// Handler
	private Messenger mMessenger;
	/**
	 * Client Messengers keyed by the CLIENT_ID string from the message Bundle; a repeated id
	 * replaces the earlier Messenger.
	 */
	private HashMap<String, Messenger> mClients;

	// Notification
	public static final String CLIENT_ID = "client_id";
	/**
	 * The same id is used to post and to cancel, so re-posting replaces the shown notification
	 * instead of adding one.
	 */
	private static final int RADIO_ID = 1;
	private NotificationManager mNotificationManager;
	public static final String RADIO_INTENT_ACTION_PAUSE = "com.sina.radio.pause";
	private BroadcastReceiver mReceiver;

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate... ");
		super.onCreate();
		mClients = new HashMap<String, Messenger>(2);
		mMessenger = new Messenger(new RadioServiceHandler());

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnErrorListener(this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy... ");
		mMediaPlayer.release();
		mMediaPlayer = null;
		mMessenger = null;
		mClients = null;
		// The receiver exists only if onStartCommand ran; a service that was only bound never
		// registered one, so the null check avoids unregistering nothing.
		if (null != mReceiver) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (null != mNotificationManager) {
			mNotificationManager.cancel(RADIO_ID);
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showNotification();
		// Guarded so repeated start commands register the receiver once, while each start still
		// re-posts the notification.
		if (null == mReceiver) {
			mReceiver = new RadioBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(RadioService.RADIO_INTENT_ACTION_PAUSE);
			registerReceiver(mReceiver, filter);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null once onDestroy has cleared the Messenger.
		return mMessenger != null ? mMessenger.getBinder() : null;
	}

	// //////////////////////// MediaPlayer Listener
	// ///////////////////////////
	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		// Starts as soon as the async prepare finishes, so a play request needs no second call to
		// begin sound.
		mMediaPlayer.start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false marks the error as unhandled, so MediaPlayer goes on to call its
		// OnCompletionListener if one is set.
		return false;
	}

	// /////////////////////// Notification Listener
	// ///////////////////////////////
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.notification_pause) {
			pauseAudio();
		}
	}

	// ///////////////////////// Receive Broadcast
	// /////////////////////////
	final class RadioBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only the pause action is in the filter, so this toggles playback just like the
			// client pause message.
			if (action.equals(RadioService.RADIO_INTENT_ACTION_PAUSE)) {
				pauseAudio();
			}
		}
	}

	// //////////////////////// Radio Handler ///////////////////////////
	final class RadioServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				Log.d(TAG, "MSG_REGISTER_CLIENT");
				Bundle bundle = msg.getData();
				String id = bundle.getString(CLIENT_ID);
				// replyTo is stored as given, so a client that sends none is registered with a
				// null Messenger.
				mClients.put(id, msg.replyTo);
				break;

			case MSG_UNREGISTER_CLIENT:
				Log.d(TAG, "MSG_UNREGISTER_CLIENT");
				Bundle bud = msg.getData();
				String cid = bud.getString(CLIENT_ID);
				mClients.remove(cid);
				break;

			case MSG_RADIO_PLAY:
				Log.d(TAG, "MSG_RADIO_PLAY");
				Bundle bmsgPlay = msg.getData();
				new RadioMessage(bmsgPlay);
				String url = "http://audio.vojs.cn:8000/channel897";
				playAudio(url);
				break;

			case MSG_RADIO_PAUSE:
				Log.d(TAG, "MSG_RADIO_PAUSE");
				pauseAudio();
				break;

			case MSG_RADIO_STOP:
				Log.d(TAG, "MSG_RADIO_STOP");
				stopAudio();
				break;
			case MSG_SERVICE_STOP:
				Log.d(TAG, "MSG_SERVICE_STOP");
				stopSelf();
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	// ////////////////////////////// RadioPlay ///////////////////////////////

	private void playAudio(String path) {
		// The same path while already playing does nothing; the same path while paused or still
		// preparing restarts from a fresh prepare.
		if (path.equals(mCurPath) && mMediaPlayer.isPlaying()) {
			return;
		}
		mCurPath = path;
		try {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			// Cleared before reset so stop and pause cannot act on the player until onPrepared
			// fires for the new source.
			mPrepared = false;
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void stopAudio() {
		// After stopping, mPrepared is false, so pauseAudio will not resume and a new play request
		// is needed.
		if (mPrepared) {
			mMediaPlayer.stop();
			mPrepared = false;
		}
	}

	private void pauseAudio() {
		// Works as a toggle: pauses if playing, otherwise resumes only when a source has been
		// prepared, so it does nothing while a prepare is pending.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		} else if (mPrepared) {
			mMediaPlayer.start();
		}
	}

	// ////////////////////////// Radio Notification
	// ////////////////////////////
	private void showNotification() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, "test",
				System.currentTimeMillis());
		Intent intent = new Intent();
		intent.setAction(RadioService.RADIO_INTENT_ACTION_PAUSE);
		PendingIntent pIntent = PendingIntent
				.getBroadcast(this, 0, intent, 0);
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.notification);
		views.setOnClickPendingIntent(R.id.notification_pause, pIntent);
		notification.contentView = views;
		mNotificationManager.notify(RADIO_ID, notification);
	}
}
