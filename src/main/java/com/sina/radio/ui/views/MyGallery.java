/*
 * A horizontal pager that turns every adapter position into a child page and lays the pages side
 * by side, one view-width apart, around the selected one. Touch events go first to a
 * GestureDetector, whose onScroll shifts all pages with the finger. onUp then decides whether to
 * snap to a neighbour or back to the current page. Flinger carries out the snap by posting itself
 * each frame and feeding Scroller offsets to move. When the animation ends it applies the page
 * change recorded in mState and reports the new selection.
 */
package com.sina.radio.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Scroller;

public class MyGallery extends ViewGroup {

	private static final int STATE_SCROLL_NULL = 0;
	private static final int STATE_SCROLL_LEFT = 1;
	private static final int STATE_SCROLL_RIGHT = 2;
	private int mState = STATE_SCROLL_NULL;

	private BaseAdapter mAdapter;

	private static final int TOUCH_STATE_REST = 0;

	private static final int TOUCH_STATE_SCROLLING = 1;

	private GestureDetector mDetector;

	private Flinger mFlinger;

	private int mSelected;

	private OnPageChangeListener mListener;

	private OnItemClickedListener mItemClickedListener;

	private Context mContext;

	public MyGallery(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
		initAttrs(attrs);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
		initAttrs(attrs);
	}

	private void init() {
		mDetector = new GestureDetector(mContext, new MyGestureListener());
		mFlinger = new Flinger();
	}

	private void initAttrs(AttributeSet attrs) {

	}

	@Override
	protected void onFinishInflate() {
		// Drops any children declared in XML, so pages come only from the adapter.
		removeAllViewsInLayout();
		super.onFinishInflate();
	}

	public void setAdapter(BaseAdapter adapter) {
		// The selection is reset before the null check, so a null adapter still resets the page
		// before the exception.
		mSelected = 0;
		if (adapter == null) {
			throw new NullPointerException();
		}
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataSetObserver);
		initView();
	}

	/**
	 * Creates every page up front with no view reuse, so child index equals adapter position,
	 * which onLayout, onUp and move depend on.
	 */
	private void initView() {
		removeAllViewsInLayout();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View view = mAdapter.getView(i, null, null);
			addView(view, i);
		}
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every page is measured at this view's size, the size onLayout gives it.
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mAdapter == null || mSelected >= mAdapter.getCount()
				|| getChildCount() == 0) {
			return;
		}
		View view = getChildAt(mSelected);
		if (view == null) {
			return;
		}
		// With width 480 and mSelected 2, child 2 sits at 0..480, child 3 at 480..960, child 1 at
		// -480..0 and child 0 at -960..-480.
		view.layout(0, 0, r - l, b - t);
		if (mSelected + 1 < mAdapter.getCount()) {
			for (int i = mSelected + 1, j = 1; i < getChildCount(); i++, j++) {
				getChildAt(i).layout((r - l) * j, 0, (r - l) * (j + 1), b - t);
			}
		}
		if (mSelected > 0) {
			for (int i = mSelected - 1, j = -1; i >= 0; i--, j--) {
				getChildAt(i).layout((r - l) * j, 0, (r - l) * (j + 1), b - t);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Because onScroll runs inside the detector before onUp, each MOVE first drags the pages
		// and then queues a snap from the new offset, which the next drag removes; only the snap
		// after the last event runs to the end.
		boolean r = mDetector.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL
				|| ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (onUp()) {
				r = true;
			}
		}
		return r;
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setOnItemClickedListener(OnItemClickedListener listener) {
		mItemClickedListener = listener;
	}

	private void checkLeft() {
		View f = getChildAt(mSelected);
		int l = f.getLeft();
		if (l != 0) {
			onUp();
		}
	}

	/**
	 * With width 480 the threshold is 24 px: a selected page at left -30 snaps left to the next
	 * page (distance -450), while one at -10 snaps back by 10.
	 */
	private boolean onUp() {
		boolean result = false;
		if (mAdapter == null || mSelected >= mAdapter.getCount()
				|| getChildCount() == 0) {
			return result;
		}
		int sw = getMeasuredWidth();
		View f = getChildAt(mSelected);
		if (f == null) {
			return result;
		}
		int absL = Math.abs(f.getLeft());
		if (f.getLeft() < 0) {
			if (absL > sw * 0.05 && mSelected < mAdapter.getCount() - 1) {
				scrollLeft(true);
			} else {
				scrollRight(false);
			}
		} else {
			if (absL > sw * 0.05 && mSelected > 0) {
				scrollRight(true);
			} else {
				scrollLeft(false);
			}
		}
		// Returns true whenever a snap was chosen, even if the distance is 0 and nothing animates.
		return true;
	}

	// 滚动到右边
	private void scrollRight(boolean isChange) {
		View f = getChildAt(mSelected);
		int l = f.getLeft();
		if (isChange) {
			mState = STATE_SCROLL_RIGHT;
			// For left 30 the distance is 450, ending the current page at 480 so the previous page
			// lands at 0.
			mFlinger.startUsingDistance(getMeasuredWidth() - l, SCROLLTIME);
		} else {
			mFlinger.startUsingDistance(-l, SCROLLTIME);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Settles a page left half dragged whenever the window's visibility changes.
		onUp();
		super.onWindowVisibilityChanged(visibility);
	}

	// 滚动到左边
	private void scrollLeft(boolean isChange) {
		View f = getChildAt(mSelected);
		int l = f.getLeft();
		if (isChange) {
			mState = STATE_SCROLL_LEFT;
			mFlinger.startUsingDistance(-getMeasuredWidth() - l, SCROLLTIME);
		} else {
			mFlinger.startUsingDistance(-l, SCROLLTIME);
		}

	}

	/**
	 * Shifts every page by delta pixels without a relayout; a positive delta moves pages right.
	 */
	private void move(int delta) {
		if (getChildCount() == 0) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			getChildAt(i).offsetLeftAndRight(delta);
		}
		invalidate();
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// distanceX is the previous x minus the current x, so negating it gives the finger's
			// own movement, positive when dragging right.
			int delta = -(int) distanceX;
			// Dragging right is blocked on the first page, and dragging left on the last.
			if (!(mSelected == 0 && delta > 0)
					&& !(mSelected == getChildCount() - 1 && delta < 0)) {
				// A drag stops any running snap animation and the page change it would end with.
				removeCallbacks(mFlinger);
				mState = STATE_SCROLL_NULL;
				move(delta);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mItemClickedListener != null) {
				mItemClickedListener.onItemClicked(mAdapter,
						getChildAt(mSelected), mSelected);
			}
			return true;
		}
	}

	private class Flinger implements Runnable {
		private Scroller mScroller;

		private int mLastFlingX;

		public Flinger() {
			mScroller = new Scroller(getContext());
		}

		/**
		 * A zero distance posts nothing, so no page change is reported for it.
		 */
		public void startUsingDistance(int distance, int dur) {
			if (distance == 0) {
				return;
			}
			mLastFlingX = 0;
			// The scroller runs x from 0 to -distance, and run moves by mLastFlingX - x each
			// frame, so the pages travel exactly distance in total; for -450, x climbs to 450 and
			// the deltas sum to -450.
			mScroller.startScroll(0, 0, -distance, 0, dur);
			post(this);
		}

		@Override
		public void run() {
			Scroller scroller = mScroller;
			// The final offset is applied even on the frame that ends the animation, before the
			// page change is handled.
			boolean more = scroller.computeScrollOffset();
			int x = scroller.getCurrX();
			int delta = mLastFlingX - x;
			move(delta);
			if (more) {
				mLastFlingX = x;
				post(this);
			} else {
				// 向左滚
				if (mState == STATE_SCROLL_LEFT) {
					// The next page now sits at left 0, so the selection advances only once the
					// animation has finished.
					mSelected++;
					if (mListener != null) {
						mListener.onPageChange(mSelected);
					}
					mState = STATE_SCROLL_NULL;
				}
				// 向右滚
				if (mState == STATE_SCROLL_RIGHT) {
					mSelected--;
					if (mSelected < 0)
						mSelected = 0;
					if (mListener != null) {
						mListener.onPageChange(mSelected);
					}
					mState = STATE_SCROLL_NULL;
				}
				// Drops any still-queued post of this runnable.
				removeCallbacks(this);
			}
		}
	}

	public interface OnPageChangeListener {
		public void onPageChange(int currentPage);
	}

	public interface OnItemClickedListener {
		public void onItemClicked(BaseAdapter adapter, View clickedView,
				int position);
	}

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Pages are rebuilt but mSelected is kept, and it is reported again even when it has
			// not changed.
			initView();
			if (mListener != null) {
				mListener.onPageChange(mSelected);
			}
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			initView();
			requestLayout();
		}
	};

	/**
	 * Snap duration in milliseconds, passed to the scroller.
	 */
	private final int SCROLLTIME = 400;

	int oldheightMeasureSpec;


}
