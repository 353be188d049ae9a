package com.sina.radio.ui.views;

/**
 * 显示 min 到 max 之间整数的滚轮适配器
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int mMin;
	private int mMax;

	public NumericWheelAdapter(int min, int max) {
		mMin = min;
		mMax = max;
	}

	@Override
	public int getItemsCount() {
		return mMax - mMin + 1;
	}

	@Override
	public String getItem(int index) {
		return String.valueOf(mMin + index);
	}

	@Override
	public int getMaximumLength() {
		return Math.max(String.valueOf(mMin).length(), String.valueOf(mMax).length());
	}
}
