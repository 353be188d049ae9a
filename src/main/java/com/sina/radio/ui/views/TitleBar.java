/*
 * Lays out a title bar as three FrameLayout slots pinned left, centre and right, each centred
 * vertically and as tall as the bar. setLeft, setMiddle or setRight places one view in a slot,
 * replaces whatever the slot held and sends that view's clicks to the bar itself. onClick then
 * picks the listener method from the clicked view's Integer tag, so each placed view needs a tag
 * of 1, 2 or 3 to be reported.
 */
package com.sina.radio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * 标题栏：左、中、右三个位置各放一个视图。点击时按视图的tag（1 左，2 中，3 右）通知监听器。
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {

	private FrameLayout mLeft;
	private FrameLayout mMiddle;
	private FrameLayout mRight;
	private BarClickListener mListener;

	public interface BarClickListener {
		void onClickLeft();

		void onClickRight();

		void onClickMiddle();
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mLeft = addSlot(context, RelativeLayout.ALIGN_PARENT_LEFT);
		mMiddle = addSlot(context, RelativeLayout.CENTER_IN_PARENT);
		mRight = addSlot(context, RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	private FrameLayout addSlot(Context context, int rule) {
		FrameLayout slot = new FrameLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(rule);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(slot, lp);
		return slot;
	}

	public void setBarClickListener(BarClickListener listener) {
		mListener = listener;
	}

	public void setLeft(View view) {
		put(mLeft, view);
	}

	public void setMiddle(View view) {
		put(mMiddle, view);
	}

	public void setRight(View view) {
		put(mRight, view);
	}

	private void put(FrameLayout slot, View view) {
		// Clearing first keeps a single view per slot when the same setter is called again.
		slot.removeAllViews();
		slot.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch ((Integer) v.getTag()) {
		case 1:
			mListener.onClickLeft();
			break;
		case 2:
			mListener.onClickMiddle();
			break;
		case 3:
			mListener.onClickRight();
			break;
		}
	}
}
