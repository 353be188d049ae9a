package com.sina.radio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 飞入菜单：最上层的子视图（主界面）可向右滑开，露出下面的菜单
 */
public class FlyinMenu extends FrameLayout {

	private boolean mHostOpen = false;

	public FlyinMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 主界面向右打开或收回 */
	public void animateToggleRight(boolean animate) {
		View host = getChildAt(getChildCount() - 1);
		mHostOpen = !mHostOpen;
		float x = mHostOpen ? getWidth() * 0.8f : 0;
		if (animate) {
			host.animate().translationX(x);
		} else {
			host.setTranslationX(x);
		}
	}

	/** 主界面从右侧回弹：先向 direction 一侧（1 右，-1 左）弹出一点再回到原位 */
	public void animateOpenHostFromRightRebound(int direction) {
		final View host = getChildAt(getChildCount() - 1);
		mHostOpen = false;
		host.animate().translationX(direction * getWidth() / 10f).withEndAction(new Runnable() {
			@Override
			public void run() {
				host.animate().translationX(0);
			}
		});
	}
}
