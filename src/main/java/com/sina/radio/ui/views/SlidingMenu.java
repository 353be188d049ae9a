package com.sina.radio.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 左右侧滑菜单：左菜单（menu）、右菜单（secondary menu）在下，内容在上。打开菜单时内容向一侧滑开，
 * 只留 behindOffset 宽的一条；在内容上横向滑动可打开或关闭菜单，菜单打开时点一下内容即关闭。
 */
public class SlidingMenu extends ViewGroup {

	/** setMode：只有左菜单、只有右菜单、左右都有 */
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int LEFT_RIGHT = 2;

	/** setTouchModeAbove：只在内容边缘、在整个内容上 */
	private static final int TOUCHMODE_MARGIN = 0;
	private static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int ANIMATION_DURATION = 250;

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final FrameLayout mContent;

	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mShadowWidth;
	private Drawable mShadow;
	private Drawable mSecondaryShadow;
	private int mBehindOffset;
	private float mFadeDegree;
	private float mScrollScale;
	private CanvasTransformer mTransformer;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	/** 所要的状态：1 左菜单，-1 右菜单，0 内容 */
	private int mState = 0;
	/** 内容当前的横向位置（像素） */
	private int mOffset = 0;
	private ValueAnimator mAnimator;
	private final Paint mFadePaint = new Paint();

	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mTouchOnContent;
	private boolean mDragging;
	private int mDragStartOffset;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMenu = new FrameLayout(context);
		mSecondaryMenu = new FrameLayout(context);
		mContent = new FrameLayout(context);
		addView(mMenu);
		addView(mSecondaryMenu);
		addView(mContent);
		setOffset(0);
	}

	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	public void setMenu(View view) {
		mMenu.removeAllViews();
		mMenu.addView(view);
	}

	public void setSecondaryMenu(int layoutResId) {
		mSecondaryMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenu, true);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchMode = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setSecondaryShadowDrawable(int resId) {
		mSecondaryShadow = getResources().getDrawable(resId);
		invalidate();
	}

	/** 菜单打开时内容留在屏幕上的宽度 */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** 菜单未全开时蒙在上面的黑色程度（0 到 1） */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** 菜单随内容移动的比例：0 菜单不动，1 与内容一起移动 */
	public void setBehindScrollScale(float scale) {
		mScrollScale = scale;
		setOffset(mOffset);
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mTransformer = transformer;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mState == 1;
	}

	public boolean isSecondaryMenuShowing() {
		return mState == -1;
	}

	public void showMenu() {
		switchTo(1);
	}

	public void showSecondaryMenu() {
		switchTo(-1);
	}

	public void showContent() {
		switchTo(0);
	}

	public void toggle() {
		switchTo(mState == 0 ? 1 : 0);
	}

	private boolean allows(int state) {
		return state == 0 || mMode == LEFT_RIGHT || (state == 1 ? mMode == LEFT : mMode == RIGHT);
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	/** 滑到 state 所说的位置，状态变了则在到达时通知监听器 */
	private void switchTo(int state) {
		if (!allows(state)) {
			return;
		}
		final boolean changed = state != mState;
		mState = state;
		final int target = state * getMenuWidth();
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		if (getWidth() == 0 || target == mOffset) {
			setOffset(target);
			if (changed) {
				notifyState();
			}
			return;
		}
		mAnimator = ValueAnimator.ofInt(mOffset, target);
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue());
				if (animation.getAnimatedFraction() == 1f && changed) {
					notifyState();
				}
			}
		});
		mAnimator.start();
	}

	private void notifyState() {
		if (mState != 0 && mOpenedListener != null) {
			mOpenedListener.onOpened();
		} else if (mState == 0 && mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	private void setOffset(int offset) {
		mOffset = offset;
		int menuWidth = getMenuWidth();
		mContent.setTranslationX(offset);
		mMenu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		mSecondaryMenu.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
		mMenu.setTranslationX((offset - menuWidth) * mScrollScale);
		mSecondaryMenu.setTranslationX((offset + menuWidth) * mScrollScale);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mMenu.measure(menuWidth, exactHeight);
		mSecondaryMenu.measure(menuWidth, exactHeight);
		mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int menuWidth = Math.max(0, width - mBehindOffset);
		mMenu.layout(0, 0, menuWidth, b - t);
		mSecondaryMenu.layout(width - menuWidth, 0, width, b - t);
		mContent.layout(0, 0, width, b - t);
		if (mAnimator == null || !mAnimator.isRunning()) {
			setOffset(mState * menuWidth);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mContent) {
			return super.drawChild(canvas, child, drawingTime);
		}
		float percentOpen = getMenuWidth() == 0 ? 0 : Math.abs(mOffset) / (float) getMenuWidth();
		int save = canvas.save();
		if (mTransformer != null) {
			mTransformer.transformCanvas(canvas, percentOpen);
		}
		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(save);
		if (mFadeDegree > 0) {
			mFadePaint.setColor(Color.argb((int) (255 * mFadeDegree * (1 - percentOpen)), 0, 0, 0));
			if (child == mMenu) {
				canvas.drawRect(0, 0, mOffset, getHeight(), mFadePaint);
			} else {
				canvas.drawRect(getWidth() + mOffset, 0, getWidth(), getHeight(), mFadePaint);
			}
		}
		return result;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// 内容边缘的阴影
		if (mOffset > 0 && mShadow != null) {
			mShadow.setBounds(mOffset - mShadowWidth, 0, mOffset, getHeight());
			mShadow.draw(canvas);
		} else if (mOffset < 0 && mSecondaryShadow != null) {
			int edge = getWidth() + mOffset;
			mSecondaryShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			mSecondaryShadow.draw(canvas);
		}
	}

	/** 这次触摸能否拖动内容 */
	private boolean canDrag(float x) {
		if (!mTouchOnContent) {
			return false;
		}
		if (mState != 0 || mTouchMode == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		int margin = mTouchSlop * 4;
		return x < margin || x > getWidth() - margin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTouchOnContent = mDownX >= mOffset && mDownX <= getWidth() + mOffset;
			mDragging = false;
			mDragStartOffset = mOffset;
			// 菜单打开时内容不接受触摸：点一下关闭，拖动则滑动
			return mState != 0 && mTouchOnContent;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			if (canDrag(mDownX) && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
			}
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - mDownX;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return onInterceptTouchEvent(event) || canDrag(mDownX);
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && canDrag(mDownX) && Math.abs(dx) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				if (mAnimator != null) {
					mAnimator.cancel();
				}
				int min = allows(-1) ? -getMenuWidth() : 0;
				int max = allows(1) ? getMenuWidth() : 0;
				setOffset(Math.max(min, Math.min(max, mDragStartOffset + (int) dx)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// 滑过菜单宽度的四分之一即朝滑动方向换一个状态，否则回到原状态
				int state = mState;
				if (Math.abs(dx) > getMenuWidth() / 4) {
					state = Math.max(-1, Math.min(1, mState + (dx > 0 ? 1 : -1)));
				}
				switchTo(allows(state) ? state : mState);
			} else if (mState != 0 && mTouchOnContent && event.getAction() == MotionEvent.ACTION_UP) {
				showContent();
			}
			mDragging = false;
			return true;
		default:
			return true;
		}
	}
}
