/*
 * Builds a two-wheel picker in which each wheel chooses one digit, with each wheel given an
 * adapter over the range 0 to 9. Each wheel's change listener stores its new value in the shared
 * time array and reports both values to the registered OnChangeListener. Those listeners call it
 * without a null check, so setOnChangeListener must come before any wheel change. The getters
 * return the stored values, and every measure pass pushes them back onto the wheels.
 */
package com.sina.radio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sina.radio.R;

/**
 * 获取分钟的选择框
 * 
 * 
 */
public class MinutePicker extends LinearLayout {

	private OnChangeListener onChangeListener;

	/**
	 * Last value reported by each wheel, index 0 for the first and 1 for the second; both start at
	 * 0.
	 */
	private int[] time = new int[2];
	private WheelView min1, min2;
	private LayoutInflater mInflater;

	public interface OnChangeListener {
		public void onChange(int min1, int min2);
	}

	public MinutePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MinutePicker(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {

		mInflater = LayoutInflater.from(context);
		// Inflated with no parent, so the layout's root params are not resolved, and the result is
		// added as this view's single child.
		View view = mInflater.inflate(R.layout.vw_timepicker_after, null);
		min1 = (WheelView) view.findViewById(R.id.wheelView1);
		min1.setAdapter(new NumericWheelAdapter(0, 9));
		min1.setVisibleItems(3);
		min1.setCyclic(true);
		min1.addChangingListener(onmin1ChangedListener);

		min2 = (WheelView) view.findViewById(R.id.wheelView2);
		min2.setAdapter(new NumericWheelAdapter(0, 9));
		min2.setVisibleItems(3);
		min2.setCyclic(true);
		min2.addChangingListener(onmin2ChangedListener);

		addView(view);
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	/**
	 * 设置显示minute1
	 * 
	 * @param digit
	 */
	public void setMin1(int digit) {
		min1.setCurrentItem(digit);
	}

	/**
	 * 设置显示minute2
	 * 
	 * @param digit
	 */
	public void setMin2(int digit) {
		min2.setCurrentItem(digit);
	}

	/**
	 * Returns what the first wheel's listener last stored, not the digit passed to setMin1
	 * directly.
	 */
	public int getMin1() {
		return time[0];
	}

	public int getMin2() {
		return time[1];
	}

	private OnWheelChangedListener onmin1ChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			time[0] = newValue;
			onChangeListener.onChange(time[0], time[1]);
		}
	};

	private OnWheelChangedListener onmin2ChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			time[1] = newValue;
			onChangeListener.onChange(time[0], time[1]);
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every measure pass sets both wheels to their last reported digits, so a relayout keeps the pick.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMin1(time[0]);
		setMin2(time[1]);
	}
}
