package com.sina.radio.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.radio.R;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.model.ProgramInfo;

import java.util.ArrayList;

/**
 * 预约管理：列出已预约的节目，每个都可取消（同 ProgramsActivity：数据库和缓存里都删掉）。
 */
public class AppointmentActivity extends TitleBarActivity {

	private ListView mListView;
	private TextView mTips;
	private RadioProvider mProvider;
	private ArrayList<ProgramInfo> mInfos;
	private AppointmentAdapter mAdapter;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_appointment);
		setBackAndTitle(getString(R.string.appointment_manager));
		mListView = (ListView) findViewById(R.id.appointment_lv);
		mTips = (TextView) findViewById(R.id.appointment_tv);
		mProvider = new RadioProvider(getApplicationContext());
		mInfos = mProvider.getAppointmentPrograms();
		if (mInfos == null) {
			mInfos = new ArrayList<ProgramInfo>();
		}
		mAdapter = new AppointmentAdapter();
		mListView.setAdapter(mAdapter);
		showTips();
	}

	private void showTips() {
		boolean empty = mInfos.isEmpty();
		mTips.setVisibility(empty ? View.VISIBLE : View.GONE);
		mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	private void cancel(ProgramInfo info) {
		// The appointment key is rid followed by the program name, as ProgramsActivity keeps it.
		RadioDataCache.getInstance().delAppointment(info.rid + info.name);
		mProvider.deleteAppointmentProgram(info);
		mInfos.remove(info);
		mAdapter.notifyDataSetChanged();
		showTips();
	}

	private class AppointmentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.vw_appointment_list_item, parent, false);
			}
			final ProgramInfo info = mInfos.get(position);
			((TextView) convertView.findViewById(R.id.ai_duration)).setText(info.beginTime + " - " + info.endTime);
			((TextView) convertView.findViewById(R.id.ai_name)).setText(info.name);
			convertView.findViewById(R.id.ai_appoiont).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel(info);
				}
			});
			return convertView;
		}
	}
}
