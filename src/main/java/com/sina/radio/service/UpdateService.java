/*
 * Downloads an app update in the background and offers it for installation. onStartCommand reads
 * the "update_url" extra, queues a DownLoadTask on the shared TaskController and registers this
 * service as its listener. A notification keyed by the update_notification string resource is
 * shown while the service lives. When the download task reports back, the notification is
 * cancelled and the service stops itself. On a 200 status the downloaded file is opened with the
 * package-archive MIME type.
 */
package com.sina.radio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.sina.radio.R;
import com.sina.radio.controller.ATask;
import com.sina.radio.controller.DownLoadTask;
import com.sina.radio.controller.ITaskListener;
import com.sina.radio.controller.TaskController;

import java.io.File;

public class UpdateService extends Service implements ITaskListener {

	private final int NOTIFICATION = R.string.update_notification;

	private NotificationManager mNotificationManager;

	@Override
	public void onCreate() {
		Log.e("devlog", "service start");
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		showNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("devlog", "service onStartCommand");
		mUrl = intent.getStringExtra("update_url");
		downloadUpdate();
		// START_REDELIVER_INTENT makes the system restart the service with the same intent if it
		// is killed, so the URL is read again and the download re-queued.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.e("devlog", "service destroy");
		mNotificationManager.cancel(R.string.update_notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showNotification() {
		// 设置图标
		int icon = R.drawable.notification_icon;
		// 设置信息提示
		CharSequence tickerText = "微电台更新";
		// 设置信息发送的时间
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		// 点击通知跳转到的界面
		Intent notificationIntent = new Intent(this, UpdateService.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		CharSequence contentTitle = "微电台";
		CharSequence contentText = "微电台";
		// 设置notification的信息
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		// 显示notification
		mNotificationManager.notify(R.string.update_notification, notification);
	}

	private String mUrl = "";
	/**
	 * Created with the service on the main thread, so the Toast and startActivity posted below run
	 * there whatever thread OnTaskFinished is called on.
	 */
	private Handler mHandler = new Handler();

	// 直接下载升级
	private void downloadUpdate() {
		DownLoadTask newTask = new DownLoadTask(mUrl, this);
		newTask.setListener(this);
		TaskController.getInstance(this).pushTask(newTask);
	}

	@Override
	public void OnTaskFinished(int stateCode, ATask task, Object result) {
		// Only a download task's completion cancels the notification and stops the service; other
		// task types are ignored.
		if (task instanceof DownLoadTask) {
			mNotificationManager.cancel(R.string.update_notification);
			stopSelf();
			if ((stateCode == 200) && (mHandler != null)) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The file name is fixed here rather than taken from the task; if no file
						// with that name is in the download directory, nothing is installed.
						String filename = "sinanews_androidphone.apk";
						File f = new File(DownLoadTask
								.getDownloadDirectory(getApplicationContext()),
								filename);
						if (f.exists()) {
							Toast.makeText(UpdateService.this,
									f.getAbsolutePath(), Toast.LENGTH_SHORT)
									.show();
							// handle apk file
							Intent intent = new Intent();
							// NEW_TASK is needed because the activity is started from the
							// application Context, outside any activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = Uri.fromFile(f);
							String type = "application/vnd.android.package-archive";
							intent.setDataAndType(uri, type);
							getApplicationContext().startActivity(intent);
						}
					}
				});
			}
		}
	}
}
