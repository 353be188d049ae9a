/*
 * Builds the two horizontal slides used to swap views: both move one parent width along X with no
 * Y movement, last half a second, and start slow then speed up.
 */
package com.sina.radio.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 推广栏切换时用的平移动画
 */
public class AnimationHelper {

	private static final long DURATION = 500;

	/** 从右侧移入：从父视图右边一个宽度处移到原位 */
	public static Animation inFromRightAnimation() {
		return translate(1.0f, 0.0f);
	}

	/** 向左侧移出：从原位移到父视图左边一个宽度处 */
	public static Animation outToLeftAnimation() {
		return translate(0.0f, -1.0f);
	}

	private static Animation translate(float fromX, float toX) {
		// RELATIVE_TO_PARENT makes 1.0 a whole parent width, whatever the size of the animated
		// view.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
