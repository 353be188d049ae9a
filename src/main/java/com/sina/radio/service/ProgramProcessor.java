package com.sina.radio.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.radio.data.Constants;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Programs;
import com.sina.radio.net.NetEngine;
import com.sina.radio.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles TOKEN_GET_PROGRAMS, TOKEN_GET_PROGRAM and TOKEN_GET_LOCAL_APPO_PROGRAMS. The context is
 * held weakly; once it is collected, query returns null.
 */
public class ProgramProcessor implements IProcessor {
	private static final String TAG = "ProgramProcessor";
	private WeakReference<Context> mContextWeakRef;

	public ProgramProcessor(Context context) {
		mContextWeakRef = new WeakReference<Context>(context);
	}

	@Override
	public Object query(int token, Bundle args) {
		Object result = null;
		Context context = mContextWeakRef.get();
		if (context != null) {
			NetEngine netEngine = NetEngine.getInstance();
			switch (token) {
			// TOKEN_GET_LOCAL_APPO_PROGRAMS reads appointment programs from the local RadioProvider.
			case Constants.Query.TOKEN_GET_LOCAL_APPO_PROGRAMS: {
				RadioProvider radioProvider = new RadioProvider(
						mContextWeakRef.get());
				result = radioProvider.getAppointmentPrograms();
			}
				break;
			// TOKEN_GET_PROGRAMS returns the raw response, or null when the request yields none.
			case Constants.Query.TOKEN_GET_PROGRAMS: {
				String[] params = args.getStringArray("params");
				Programs programResponse = netEngine.netGetPrograms(context,
						"/programs.json", "", "",
						params);
				if (programResponse != null) {
					result = programResponse;
				}
			}
				break;
			case Constants.Query.TOKEN_GET_PROGRAM: {
				String[] params = args.getStringArray("params");
				Programs programResponse = netEngine.netGetPrograms(context,
						"/programs.json", "", "",
						params);
				Log.i(TAG, "TOKEN_GET_PROGRAM");
				if (programResponse != null) {
					if (programResponse.errorCode == -9) {
						// 异常--服务器返回该台没有节目
						ProgramInfo program = new ProgramInfo();
						// rid -1 marks a "no program" result for the caller.
						program.rid = -1;
						result = program;
					} else {
						RadioDataCache radioDataCache = RadioDataCache
								.getInstance();
						// The whole list is cached under the response rid before the current
						// program is picked.
						radioDataCache.setPrograms(programResponse.rid,
								programResponse.programInfos);

						Calendar calendar = Calendar.getInstance();
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);
						// Minutes since midnight. Example: 13:45 gives 825.
						int curTime = hour * 60 + minute;
						ArrayList<ProgramInfo> programInfos = programResponse.programInfos;
						for (ProgramInfo programInfo : programInfos) {
							int[] begin = Utils.convertTime(programInfo.beginTime);
							int[] end = Utils.convertTime(programInfo.endTime);

							int beginMinute = begin[0] * 60 + begin[1];
							int endMinute = end[0] * 60 + end[1];
							// Both ends are inclusive, so at a shared boundary minute the earlier
							// entry in list order wins. An entry whose end is before its begin
							// goes on past midnight, e.g. 22:00-00:30 matches 23:10 and 00:10.
							if (endMinute < beginMinute ? (curTime >= beginMinute || curTime <= endMinute)
									: (curTime >= beginMinute && curTime <= endMinute)) {
								result = programInfo;
								break;
							}
						}
						// 异常--服务器返回数据，但是没有该时间段(当前时段)的节目
						if (result == null) {
							ProgramInfo program = new ProgramInfo();
							program.rid = -1;
							result = program;
						}
					}
				}
			}
				break;
			default:
				break;
			}
		}
		return result;
	}

	@Override
	public int insert(int token, Bundle args) {
		return 0;
	}

	@Override
	public int update(int token, Bundle args) {
		return 0;
	}

	@Override
	public int delete(int token, Bundle args) {
		return 0;
	}
}
