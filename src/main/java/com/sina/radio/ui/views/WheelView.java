/*
 * Draws adapter strings as a vertical wheel whose centre row is the current item, and turns it by
 * touch. Drags reach turn as pixel deltas, while flings and snap-backs run on the Scroller, whose
 * positions computeScroll turns into deltas for turn. turn keeps the leftover part of a row in
 * mOffset and moves the current item whenever that offset passes half a row; justify then animates
 * any leftover offset back to zero.
 */
package com.sina.radio.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直显示若干项，中间一项为当前项；拖动或快速滑动转动滚轮，当前项每变一次通知监听器。
 */
public class WheelView extends View {

	private static final int JUSTIFY_DURATION = 300;

	private WheelAdapter mAdapter;
	private int mVisibleItems = 5;
	private boolean mCyclic = false;
	private int mCurrentItem = 0;
	/** 拖动中未满一项的偏移（像素），正值表示内容向下移，在 (-项高/2, 项高/2] 内 */
	private int mOffset = 0;
	/**
	 * Scroller Y already fed to turn; it is reset to 0 before each new scroll, which also starts
	 * at 0.
	 */
	private int mLastScrollY;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller mScroller;
	private final GestureDetector mGestures;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 浅色底，深色字在任何父视图背景上都看得清
		if (getBackground() == null) {
			setBackgroundColor(0xffffffff);
		}
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
				context.getResources().getDisplayMetrics()));
		mScroller = new Scroller(context);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The detector's dy is the distance moved up, so negating it makes a downward drag
				// move the content down.
				turn((int) -dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mLastScrollY = 0;
				mScroller.fling(0, 0, 0, (int) vy, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		mOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	/**
	 * 设置当前项。循环的滚轮把越界的序号绕回（如 0-9 中 10 为 0，-1 为 9），不循环的忽略越界序号。
	 */
	public void setCurrentItem(int index) {
		int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (mCyclic) {
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		// One large turn can jump several rows, and listeners get that as a single change.
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	private int getItemHeight() {
		return (int) (mPaint.getTextSize() * 2);
	}

	/** 内容移动 dy 像素（正值向下），过半项即换当前项；不循环时停在两端 */
	private void turn(int dy) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int h = getItemHeight();
		int count = mAdapter.getItemsCount();
		mOffset += dy;
		// With h 64 and mOffset 40, round(0.625) is 1, so the item above becomes current and the
		// offset drops to -24, which keeps the text in place.
		int target = mCurrentItem - Math.round((float) mOffset / h);
		if (!mCyclic) {
			target = Math.max(0, Math.min(target, count - 1));
		}
		mOffset -= (mCurrentItem - target) * h;
		if (!mCyclic) {
			// At an end the offset may only point inward, so the first or last item cannot be
			// pulled past the centre.
			if (target == 0) {
				mOffset = Math.min(mOffset, 0);
			}
			if (target == count - 1) {
				mOffset = Math.max(mOffset, 0);
			}
		}
		setCurrentItem(target);
		invalidate();
	}

	/** 转回到当前项居中 */
	private void justify() {
		// The scroll runs from 0 to -mOffset, so the deltas computeScroll feeds to turn add up to
		// cancel the offset.
		if (mOffset != 0) {
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, 0, -mOffset, JUSTIFY_DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			turn(y - mLastScrollY);
			mLastScrollY = y;
			// A finished fling starts the snap-back; a finished snap-back leaves mOffset at 0, so
			// justify does nothing and the chain stops.
			if (mScroller.isFinished()) {
				justify();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestures.onTouchEvent(event);
		// A release that started a fling is left to the fling, which calls justify when it
		// finishes.
		if (event.getAction() == MotionEvent.ACTION_UP && mScroller.isFinished()) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int length = mAdapter == null ? 2 : Math.max(mAdapter.getMaximumLength(), 2);
		int width = (int) (Math.max(mPaint.measureText("0"), mPaint.getTextSize() / 2) * (length + 2));
		int height = getItemHeight() * mVisibleItems;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int count = mAdapter.getItemsCount();
		int h = getItemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// 中间一项的上下两条线
		mPaint.setColor(0xff3a7fc1);
		canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, mPaint);
		canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, mPaint);
		float textShift = (mPaint.descent() + mPaint.ascent()) / 2;
		// One row beyond each visible edge is drawn so that rows sliding in are already painted: 3
		// visible items give rows -2 to 2.
		int half = mVisibleItems / 2 + 1;
		for (int k = -half; k <= half; k++) {
			int index = mCurrentItem + k;
			if (mCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			mPaint.setColor(k == 0 ? 0xff000000 : 0xff888888);
			canvas.drawText(mAdapter.getItem(index), centerX, centerY + k * h + mOffset - textShift, mPaint);
		}
	}
}
