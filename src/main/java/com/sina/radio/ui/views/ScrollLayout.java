/*
 * A vertical pager lays out each visible child at this view's full size, stacked top to bottom,
 * and scrolls along y so one child fills it at a time. onInterceptTouchEvent claims vertical drags
 * past the touch slop. onTouchEvent drags the content and, on release, picks a page by fling
 * velocity or by the nearest half, then snapToScreen jumps there through mScroller and
 * computeScroll. The current page is kept in mCurScreen and reported to Configure and to an
 * optional OnViewScrollListener. While Configure reports a long touch, interception is off.
 */
package com.sina.radio.ui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.sina.radio.util.Configure;

/**
 * 自定义的上下滚动ViewGroup .
 * 
 * 
 */
public class ScrollLayout extends ViewGroup {
	private static final String TAG = "ScrollLayout";
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private static final int TOUCH_STATE_SCROLL_CHILD = 2;

	/**
	 * Pixels per second, because the velocity is computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private VelocityTracker mVelocityTracker;
	private int mDefaultScreen = 0;

	private int mTouchState = TOUCH_STATE_REST;

	private Scroller mScroller;
	private int mCurScreen;

	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchSlop;

	private int mStart_x = 0;
	private int mStart_y = 0;

	/**
	 * Top of the last visible child, which is the largest scroll a drag may reach, e.g. three
	 * children of height 800 give 1600.
	 */
	private int mAllHeight;

	private OnViewScrollListener mViewScrollListener;

	private int mAllWidth;

	private RelativeLayout.LayoutParams mLayoutParams;

	private RelativeLayout mLayout;

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mCurScreen = mDefaultScreen;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

		mLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int childTop = 0;
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			// GONE children take no slot, so with none gone, page i starts at y = i × height.
			if (childView.getVisibility() != View.GONE) {
				final int childWidth = r - l;

				final int childHeight = b - t;
				childView.layout(0, childTop, r - l, childTop + childHeight);
				childTop += childHeight;
				mAllHeight = childTop - childHeight;
			}

		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		@SuppressWarnings("unused")
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// The parent must give an exact width, such as a fixed size or match_parent, or measuring
		// throws.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"ScrollLayout only canmCurScreen run at EXACTLY mode!");
		}

		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}

		// Keeps the current page in view after a resize, e.g. page 2 at height 800 scrolls to
		// 1600.
		scrollTo(0, mCurScreen * height);
	}

	/**
	 * 根据滚动结果选择固定下来的页面
	 */
	public void snapToDestination() {
		final int screenHeight = getHeight();

		// Rounds to the nearest page, e.g. at height 800, scrollY 1300 gives (1300 + 400) / 800 =
		// 2 and scrollY 1100 gives 1.
		final int destScreen = (getScrollY() + screenHeight / 2) / screenHeight;
		snapToScreen(destScreen);
	}

	public void snapToScreen(int whichScreen) {
		// Clamps the page into 0 to childCount−1, and with no children the result is 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

		final int newY = whichScreen * getHeight();
		int curY = getScrollY();
		if (curY != newY) {

			final int delta = newY - getScrollY();
			// A duration of 0 makes the first computeScrollOffset land on the target, so the page
			// jumps on the next draw instead of animating.
			mScroller.startScroll(0, getScrollY(), 0, delta, 0);
			// Clears Configure.isChangingPage after one second; the flag is not set here.
			Handler timeHandler = new Handler();
			timeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Configure.isChangingPage = false;
				}
			}, 1000);
			mCurScreen = whichScreen;
			invalidate(); // Redraw the layout
			Configure.setCurrentPage(mCurScreen);
		}
		// The listener is told even when the view is already on the target page.
		if (mViewScrollListener != null) {
			mViewScrollListener.onViewScroll(whichScreen);

		}
	}

	public void setOnViewScrollListener(OnViewScrollListener viewScrollListener) {
		mViewScrollListener = viewScrollListener;
	}

	/**
	 * 根据index直接跳转定位页面
	 * 
	 * @param whichScreen
	 */
	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mCurScreen = whichScreen;
		// Jumps at once without calling the listener or updating Configure.
		scrollTo(0, whichScreen * getHeight());
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// computeScroll runs during drawing, so postInvalidate keeps redrawing until the
			// scroller finishes.
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The tracker is created at the first event of a gesture and released on UP or CANCEL.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops a snap that is still running.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mStart_x = (int) x;
			mStart_y = (int) y;
			mLastMotionX = x;
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			final int deltaX = (int) (mLastMotionX - x);
			// deltaY is positive when the finger moves up, which scrolls content toward later
			// pages.
			final int deltaY = (int) (mLastMotionY - y);
			// Drags stay within 0 to mAllHeight: at the top only upward scrolls pass and at the
			// bottom only downward ones. Blocked moves leave mLastMotionY unchanged, so the next
			// delta is measured from the last accepted point.
			if (getScrollY() > 0 || deltaY > 0) {
				if (getScrollY() < mAllHeight || deltaY < 0) {
					mLastMotionX = x;
					mLastMotionY = y;
					scrollBy(0, deltaY);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocityTracker = mVelocityTracker;
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			int velocityY = (int) velocityTracker.getYVelocity();

			// A downward fling faster than 600 px/s goes to the previous page and an upward one to
			// the next, whatever the distance dragged.
			if (velocityY > SNAP_VELOCITY && mCurScreen > 0) {
				// 强制下切
				snapToScreen(mCurScreen - 1);
			} else if (velocityY < -SNAP_VELOCITY
					&& mCurScreen < getChildCount() - 1) {
				// 强制上切
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (Configure.isOnLongTouch()) {
			return false;
		}
		final int action = ev.getAction();
		// Once a vertical drag has started, every later MOVE goes to onTouchEvent.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:

			mLastMotionX = x;
			mLastMotionY = y;
			// If a snap is still running at touch down, the touch is taken at once so the finger
			// catches the page.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			final int xDiff = (int) Math.abs(mLastMotionX - x);
			final int yDiff = (int) Math.abs(mLastMotionY - y);
			// Horizontal movement is checked first, so if it passes the slop the gesture stays
			// with the children even when vertical movement also passed.
			if (xDiff > mTouchSlop) {
				mTouchState = TOUCH_STATE_REST;
			} else if (yDiff > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent, which then goes on from
		// mLastMotionX and mLastMotionY as set here, because it never sees that gesture's DOWN.
		return mTouchState != TOUCH_STATE_REST;
	}

	private void multiSnapScreen() {

		if (mCurScreen > 0) {
			snapToScreen(mCurScreen - 1);

		} else if (mCurScreen < getChildCount() - 1) {
			snapToScreen(mCurScreen + 1);
		}

	}

	/**
	 * 页面切换的监听器 .
	 * 
	 * 
	 */
	public interface OnViewScrollListener {
		/**
		 * Receives the clamped target page index.
		 */
		void onViewScroll(int viewIndex);
	}

}
