/*
 * Shows the program schedule of the station passed in the launching intent, reading schedule lists
 * from the shared RadioDataCache under the station id. When the cache has nothing for that id, it
 * shows a tip and starts an async query through RadioAsyncHandler for today's schedule.
 * onQueryComplete then re-reads the cache with reloadFlag false, so a second miss hides the tip
 * instead of querying again. A "programs_refresh" broadcast carrying the same rid repeats the
 * first load. Each row's button adds or removes an appointment in both the cache map and
 * RadioProvider, keyed by station id followed by program name.
 */
package com.sina.radio.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.radio.R;
import com.sina.radio.data.Constants;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;
import com.sina.radio.service.RadioAsyncHandler;
import com.sina.radio.util.QueryParamsBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ProgramsActivity extends TitleBarActivity implements RadioAsyncHandler.AsyncHandlerListener {
	
	private ListView mListView;
	private RadioAsyncHandler mHandler;
	private LayoutInflater mInflater;
	private TextView mProgramTips;
	/**
	 * Appointment map, fetched again from the cache on every isAppointed call so it reflects
	 * changes made by row clicks.
	 */
	private HashMap<String, ProgramInfo> mMap;
	
	private ProgramsAdapter adapter;
	
	private Radio radio;
	private String rid;
	private int provinceId;
	private String liveUrl;
	private RadioDataCache cache;
	/**
	 * Schedule list for the current rid. The adapter reads this field directly, and each initData
	 * call replaces it.
	 */
	private ArrayList<ProgramInfo> infos;
	
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_programs);
		
		mHandler = new RadioAsyncHandler(this);
		mHandler.setAsyncHandlerListener(this);
		
		mListView = (ListView) findViewById(R.id.programs_lv);
		mProgramTips = (TextView) findViewById(R.id.programs_tv);
		mListView.setDivider(null);
		mInflater = getLayoutInflater();
		cache = RadioDataCache.getInstance();
		
		
		Intent intent = getIntent();
		radio = (Radio) intent.getSerializableExtra("radio");
		// Without a radio extra, rid stays null: initData takes the empty branch and
		// getCurrentProgram does nothing.
		if (radio != null) {
			rid = String.valueOf(radio.rid);
			liveUrl = radio.liveUrl;
			provinceId = radio.provinceId;
		}
		
		// Paired with the unregisterReceiver call in onDestroy.
		registerBroadcastReceiver();
		
		initTitle();
		initData(true);
	}

	
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("programs_refresh");
		registerReceiver(programsReceiver, filter);
	}
	
	
	private BroadcastReceiver programsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String radioId = intent.getStringExtra("rid");
			if (radioId != null) {
				// Only refreshes for this screen's station; broadcasts without an rid extra are
				// ignored.
				if (radioId.equals(rid)) {
					initData(true);
				}
			}
		}
	};
	
	
	/**
	 * reloadFlag true means an empty cache triggers a network query; false means just hide the
	 * tip, which stops the query and reload cycle after one attempt.
	 */
	private void initData(boolean reloadFlag) {
		HashMap<String, ArrayList<ProgramInfo>> map = cache.getPrograms();
		infos = map.get(rid);
		
		// Any of null rid, empty rid, a missing list or an empty list counts as no data.
		if (rid == null || rid.length() == 0 || infos == null || infos.size() == 0) {
			mListView.setVisibility(View.GONE);
			
			if (reloadFlag) {
				mProgramTips.setVisibility(View.VISIBLE);
				getCurrentProgram();
			} else {
				mProgramTips.setVisibility(View.GONE);	
			}
		} else {
			mProgramTips.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// A new adapter is built on each load so the list binds to the freshly read infos.
			adapter = new ProgramsAdapter();
			mListView.setAdapter(adapter);
			
		}
		
	}
	
	private void getCurrentProgram() {
		if (radio != null) {
			int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			// Calendar counts Sunday as 1 through Saturday as 7. Decrementing gives Monday 1
			// through Saturday 6, and Sunday becomes 0, which is remapped to 7. Example: Tuesday
			// is 3, so day is 2.
			if (--day == 0) {
				day = 7;
			}
			
			QueryParamsBuilder builder = new QueryParamsBuilder();
			builder.add("source", "YOUR_APP_KEY")
					.add("city", radio.provinceSpell)
					.add("domain", radio.domain)
					.add("day", String.valueOf(day));
			String[] params = builder.getParams();
			
			Bundle data = new Bundle();
			data.putStringArray("params", params);
			// The token must match the case handled in onQueryComplete.
			mHandler.startQuery(Constants.Query.TOKEN_GET_PROGRAM, data);
		}
	}

	
	/**
	 * 初始化标题栏
	 */
	private void initTitle() {
		Button left = new Button(this);
		left.setBackgroundResource(R.drawable.title_left);
		left.setTextColor(Color.WHITE);
		left.setText(" 返回");
		left.setGravity(Gravity.CENTER);
		setTitleLeft(left);
		
		TextView middle = new TextView(this);
		middle.setTextColor(Color.WHITE);
		middle.setText("节目单");
		middle.setTextSize(20f);
		middle.setGravity(Gravity.CENTER);
		setTitleMiddle(middle);
	}
	
	/**
	 * The key format must match the one built in getView and onClick: the rid string followed by
	 * the program name.
	 */
	private boolean isAppointed(String id) {
		mMap = cache.getAppointment();
		return mMap != null && mMap.containsKey(id);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (programsReceiver != null) {
			unregisterReceiver(programsReceiver);
		}
	}
	
	private class ProgramsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < infos.size()) {
				return infos.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vw_program_list_item, null);
			}
			
			// Even rows get the white background and odd rows the blue one, reset on every bind
			// because rows are recycled.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.program_item_white);
			} else {
				convertView.setBackgroundResource(R.drawable.program_item_blue);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			final ProgramInfo info = (ProgramInfo) getItem(position);
			
			// A recycled row already carries its holder, so the findViewById lookups run once per
			// inflated view.
			if (holder == null) {
				holder = new ViewHolder();
				
				holder.time = (TextView) convertView.findViewById(R.id.pi_duration);
				holder.name = (TextView) convertView.findViewById(R.id.pi_name);
				holder.appointment = (Button) convertView.findViewById(R.id.pi_appoiont);
				convertView.setTag(holder);
			}
			
			holder.appointment.setTag(info);
			
			// Stamps the station id onto each item before the key is built. Example: rid "12" and
			// name "News" give the key "12News".
			info.rid = Integer.valueOf(rid);
			String alarmId = new StringBuilder(String.valueOf(info.rid)).append(info.name).toString();
			if (isAppointed(alarmId)) {
				holder.appointment.setText("取消");
			} else {
				holder.appointment.setText("预约");
			}
			
			holder.time.setText(new StringBuilder(String.valueOf(info.beginTime)) 
								.append(" - ").append(info.endTime).toString());
			holder.name.setText(info.name);
			
			holder.appointment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					info.setLiveUrl(liveUrl);
					String id = new StringBuilder(String.valueOf(ProgramsActivity.this.rid)).append(info.name).toString();
					RadioProvider provider = new RadioProvider(getApplicationContext());

					// Toggles the appointment: an existing key is removed from cache and provider,
					// otherwise the province id is stored and the item is added to both.
					if (isAppointed(id)) {
						cache.delAppointment(id);
						provider.deleteAppointmentProgram(info);
					} else {
						info.provinceId = provinceId;
						cache.setAppointment(id, info);
						provider.addAppointmentProgram(info);
					}
					
					// Rebinds the visible rows so the button label flips between 取消 and 预约.
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
	}

	private class ViewHolder {
		TextView time;
		TextView name;
		Button appointment;
	}


	@Override
	public void onQueryComplete(int token, Object result) {
		switch (token) {
			case Constants.Query.TOKEN_GET_PROGRAM:
				final ProgramInfo mCurProgram = (ProgramInfo) result;
				if (mCurProgram != null) {
					// An rid of -1 shows the not-ready message. Any other result reloads from the
					// cache through the handler's queue.
					if (mCurProgram.rid != -1) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								initData(false);
							}
						});
					} else {
						mProgramTips.setVisibility(View.VISIBLE);
						mProgramTips.setText(R.string.programs_not_ready);
					}
				} else {
					mProgramTips.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), getString(R.string.error_network_connect), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}


	/**
	 * This screen only issues queries, so the insert, update and delete callbacks do nothing.
	 */
	@Override
	public void onInsertComplete(int token, Object data, int result) {
		
	}

	@Override
	public void onUpdateComplete(int token, Object data, int result) {
		
	}

	@Override
	public void onDeleteComplete(int token, Object result) {
		
	}

}
