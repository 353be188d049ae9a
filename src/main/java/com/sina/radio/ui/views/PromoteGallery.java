package com.sina.radio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 推广栏的图片画廊（PromoteView 使用）
 */
@SuppressWarnings("deprecation")
public class PromoteGallery extends Gallery {

	public PromoteGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
