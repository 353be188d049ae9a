/*
 * Runs a background loop that about once a minute reads the booked programs, raises a notification
 * for each one starting within the next minute and stores today's date as its last notification
 * date. onStartCommand sends the first check to a handler on a private background thread, and each
 * check then posts the next one through that same handler. onDestroy clears the pending work and
 * stops the thread. Tapping a notification opens MainActivity with a Radio built from the program.
 */
package com.sina.radio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.sina.radio.R;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;
import com.sina.radio.ui.MainActivity;
import com.sina.radio.util.Logger;
import com.sina.radio.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class AppointmentService extends Service {

	private static final int ACTION_START_SERVICE = 1;

	private Handler handler;

	private HandlerThread handlerThread;

	private NotificationManager notiManager;

	@Override
	public void onCreate() {
		super.onCreate();

		/**
		 * 创建handlerthread
		 */
		handlerThread = new HandlerThread("appo_service",
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		// The handler is bound to the background looper, so database reads and notifications run
		// off the main thread.
		handler = new Handler(handlerThread.getLooper()) {
			public void handleMessage(android.os.Message msg) {
				int what = msg.what;
				switch (what) {
				case ACTION_START_SERVICE:
					checkLocalAppointmentList();
					break;

				default:
					break;
				}
			}
		};
	}
	
	/**
	 * The next check is posted after 60000 ms even when the list is null, so the loop only ends
	 * when onDestroy removes the handler's callbacks.
	 */
	protected void checkLocalAppointmentList() {
		RadioProvider provider = new RadioProvider(getApplicationContext());

		// 获取本地预订节目相信信息列表，并检查时间比对
		ArrayList<ProgramInfo> appoList = provider
				.getNotiAppointmentPrograms();
		if (appoList != null) {
			if (appoList.size() > 0) {
				Logger.d("Service", "### Service: appoList : " + appoList.size());
			}

			for (int i = 0; i < appoList.size(); i++) {
				ProgramInfo proInfo = appoList.get(i);
				if (isShowTimeUp(proInfo)) {
					showNotification(proInfo);

					// 更新通知时间
					proInfo.lastNotiDate = Utils.getCurDateStr();
					provider.updateLastNotiDate(proInfo);
				}
			}
		}

		// 每隔一段时间循环检查一次
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				handler.sendEmptyMessage(ACTION_START_SERVICE);
			}
		}, 60000L);
	}

	/**
	 * 显示节目播出提示小时
	 * 
	 * @param proInfo
	 */
	private void showNotification(ProgramInfo proInfo) {
		int iconId = R.drawable.icon;
		if (notiManager == null) {
			// 创建状态管理器
			notiManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		}

		// 创建启动页面的intent，通过intent启动相应的页面
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);

		// Together these flags reuse an existing MainActivity in the task instead of stacking a
		// new copy on top of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The program's rid serves as both the pending intent request code and the notification
		// id, so one program updates a single notification.
		Radio radio = getRadioByProgramInfo(proInfo);
		intent.putExtra("radio", radio);
		intent.putExtra("flag_interupt_player", true);

		// 申明即将执行的intent
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
				proInfo.rid, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String tickerText = "节目 " + proInfo.name + " 即将播出，点击收听";
		// 创建一个notification
		Notification noti = new Notification(iconId, tickerText,
				System.currentTimeMillis());
		// 为notification设置参数
		String contentTitle = "微电台节目预约提醒";
		String contentText = tickerText;
		noti.setLatestEventInfo(AppointmentService.this, contentTitle,
				contentText, pi);
		noti.flags |= Notification.FLAG_AUTO_CANCEL;// 点击后自动清除

		// 广播出去
		notiManager.notify(proInfo.rid, noti);
	}

	/**
	 * 根据节目转化为需要播出的电台对象
	 * 
	 * @param proInfo
	 */
	private Radio getRadioByProgramInfo(ProgramInfo proInfo) {

		Radio radio = new Radio();
		radio.rid = proInfo.rid;
		radio.liveUrl = proInfo.liveUrl;
		radio.provinceId = proInfo.provinceId;

		return radio;
	}

	/**
	 * 是否到达节目播出时间
	 * 
	 * @param proInfo
	 */
	private boolean isShowTimeUp(ProgramInfo proInfo) {
		boolean isShow = false;

		// 组装节目开始时间
		String beginTime = proInfo.beginTime;
		// beginTime is joined to today's date with seconds added; for example "20:30" becomes
		// today's date followed by " 20:30:00".
		beginTime = Utils.getCurDateStr() + " " + beginTime + ":00";

		long beginTimeMills = Utils.getDateTimeMillsByDateStr(beginTime);
		long curTimemills = getCurTimeMills();
		// 如果当前时间早于节目开始时间且距开始时间在通知时间范围内，则需要提醒
		long dis = curTimemills - beginTimeMills;

		// 通知最后时间范围：1分钟
		if (dis < 0 && Math.abs(dis) <= (1000 * 60)) {
			// Only a start still in the future and at most 60000 ms away counts: at 20:29:30 for a
			// 20:30:00 start, dis is -30000, so the notification is shown, while at 20:30:00
			// itself dis is 0 and it is not.
			isShow = true;
		}

		return isShow;
	}

	private long getCurTimeMills() {
		Calendar calendar = Calendar.getInstance();

		return calendar.getTimeInMillis();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 创建状态管理器
		notiManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		handler.sendEmptyMessage(ACTION_START_SERVICE);

		// START_STICKY lets the system restart the service after killing it, and the restart calls
		// onStartCommand again, which begins a new check.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onDestroy() {
		// A null token removes both the delayed runnable and any queued messages, so no check runs
		// after the thread quits.
		handler.removeCallbacksAndMessages(null);
		handlerThread.quit();
		super.onDestroy();
	}

	/**
	 * 启动预约提醒服务
	 * 
	 * @param context
	 */
	public static void doAction(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AppointmentService.class);
		context.startService(intent);
	}

}
