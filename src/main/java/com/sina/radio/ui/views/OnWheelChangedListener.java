/*
 * Callback that receives a wheel's old and new values on change.
 */
package com.sina.radio.ui.views;

public interface OnWheelChangedListener {

	/**
	 * 回调函数
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
