/*
 * Builds a time picker from one inflated layout that holds two cyclic wheels, 0-23 for hours and
 * 0-59 for minutes. Each wheel's change callback stores its new value in the shared time array. It
 * then reports both entries together, so every report pairs the latest hour with the latest
 * minute; each entry stays 0 until its wheel first changes.
 */
package com.sina.radio.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sina.radio.R;

/**
 * 选择时刻（小时 0-23，分钟 0-59）的选择框
 */
public class TimePicker extends LinearLayout {

	private OnChangeListener onChangeListener;

	/** 两个滚轮最近报告的值：0 小时，1 分钟 */
	private int[] time = new int[2];

	public interface OnChangeListener {
		public void onChange(int hr, int min);
	}

	public TimePicker(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.vw_timepicker_at, null);
		WheelView hour = (WheelView) view.findViewById(R.id.wheelView1);
		hour.setAdapter(new NumericWheelAdapter(0, 23));
		// Makes the wheel three rows tall, so the centred value shows with one neighbour on each
		// side.
		hour.setVisibleItems(3);
		hour.setCyclic(true);
		hour.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				time[0] = newValue;
				onChangeListener.onChange(time[0], time[1]);
			}
		});

		WheelView minute = (WheelView) view.findViewById(R.id.wheelView2);
		minute.setAdapter(new NumericWheelAdapter(0, 59));
		minute.setVisibleItems(3);
		minute.setCyclic(true);
		minute.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				time[1] = newValue;
				onChangeListener.onChange(time[0], time[1]);
			}
		});
		addView(view);
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}
}
