/*
 * Shows a horizontally flipping banner of promotion images in a gallery, with a row of dots
 * marking the current item and an account area for portrait, nickname and current program.
 * loadDatas starts an async query, and onQueryComplete stores the returned items and rebuilds the
 * adapter, dots and timer through setPromoteDatas. It then queues one image download per item on
 * the thread pool, and each finished download refreshes the gallery on the handler's thread.
 * Automatic flipping is a chain of FlipperRunner posts on mHandler that pauses while the window is
 * not visible. Clicking an item builds a Radio from its ids and asks MainActivity to play it.
 */
package com.sina.radio.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.radio.R;
import com.sina.radio.controller.ATask;
import com.sina.radio.controller.GetImageTask;
import com.sina.radio.controller.ITaskListener;
import com.sina.radio.controller.ImageViewUtils;
import com.sina.radio.controller.ThreadPool;
import com.sina.radio.data.Constants;
import com.sina.radio.model.OperationItem;
import com.sina.radio.model.Operations;
import com.sina.radio.model.Radio;
import com.sina.radio.service.RadioAsyncHandler;
import com.sina.radio.service.RadioAsyncHandler.AsyncHandlerListener;
import com.sina.radio.ui.MainActivity;
import com.sina.radio.util.AnimationHelper;
import com.sina.radio.util.AssetsUtil;
import com.sina.radio.util.Utils;

import java.util.ArrayList;

/**
 * 该类是一个ViewGroup集合，用户显示一个能滚动的banner .
 * 
 * 
 */
public class PromoteView extends RelativeLayout implements ITaskListener,
		OnItemClickListener, OnItemSelectedListener, AsyncHandlerListener {

	private MainActivity mContext;

	private LayoutInflater mInflater;

	private Handler mHandler;
	private RadioAsyncHandler mAsyncHandler;

	private ImageView mLoadingPic; // 运营页的默认图片

	private LinearLayout mAccountLayout; // 用户账户布局
	private ImageView mPortrait;// 头像
	private TextView mNickname;// 昵称
	private TextView mNowPlaying;// 当前播放的节目

	private FlipperRunner mFlipperRunner;
	private PromoteGallery mGallery;
	private MyGalleryAdapter mGalleryAdapter;

	private RadioGroup mPageIndexGrp; // 标记页数的布局
	private ArrayList<OperationItem> mOperations = new ArrayList<OperationItem>(); // 运营页显示结构

	private Animation mFromR;
	private Animation mOutL;

	private ThreadPool mThreadPool;
	/**
	 * Gallery position of the last selection made while there were several pages;
	 * onWindowVisibilityChanged resumes one step past it.
	 */
	private int mLastPosition = 0;

	/**
	 * With one item per page, mPageTotal always equals the item count.
	 */
	private final int PAGE_SIZE = 1; // 每页运营个数

	private final int DEFAULT_SWITCH_INTERVAL = 5000;
	private volatile boolean mWindowVisible;

	/**
	 * Delay in ms between automatic flips; it stays 0 until the first data arrives and then is set
	 * to DEFAULT_SWITCH_INTERVAL.
	 */
	private int mInterval;
	private int mPageTotal;
	private int mBgColor = Color.rgb(234, 234, 234);

	public PromoteView(Context context) {
		super(context);
		init(context, null);
	}

	public PromoteView(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		init(context, attributeset);
	}

	private void init(Context context, AttributeSet attributeset) {

		// The view must be created with a MainActivity context, because any other context throws
		// ClassCastException here.
		mContext = (MainActivity) context;
		mInflater = LayoutInflater.from(mContext);
		mThreadPool = ThreadPool.getInstance(mContext);

		initView();
		mGalleryAdapter = new MyGalleryAdapter();
		mHandler = new Handler();
		mAsyncHandler = new RadioAsyncHandler(mContext);
		mAsyncHandler.setAsyncHandlerListener(this);
		mFromR = AnimationHelper.inFromRightAnimation();
		mOutL = AnimationHelper.outToLeftAnimation();
		// Starting runner for position 0; onItemSelected replaces it with a new runner on every
		// selection.
		mFlipperRunner = new FlipperRunner(0);
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnItemSelectedListener(this);
		mGallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mOperations != null && mOperations.size() > 0) {
					int size = mOperations.size();
					// Maps the gallery position onto the list, e.g. position 7 with 3 items gives
					// index 1.
					int index = position % size;

					OperationItem operation = mOperations.get(index);
					if (operation != null) {
						Radio radio = new Radio();
						// Integer.parseInt throws NumberFormatException if rid or province_id is
						// not a plain integer string.
						radio.rid = Integer.parseInt(operation.rid);
						radio.name = operation.name;
						radio.provinceId = Integer
								.parseInt(operation.province_id);
						mContext.playRadio(radio, 0, true);

					}
				}
			}

		});

	}

	private void initView() {
		setBackgroundColor(mBgColor);
		LinearLayout midPanel = (LinearLayout) mInflater.inflate(
				R.layout.vw_promoteview, null);
		mGallery = (PromoteGallery) midPanel.findViewById(R.id.promote_gallery);
		mLoadingPic = (ImageView) midPanel
				.findViewById(R.id.promote_defaultpics);
		mPageIndexGrp = (RadioGroup) midPanel
				.findViewById(R.id.promote_radiogroup);

		mAccountLayout = (LinearLayout) midPanel
				.findViewById(R.id.promote_account_layout);
		mPortrait = (ImageView) midPanel.findViewById(R.id.promote_portrait);
		mNickname = (TextView) midPanel.findViewById(R.id.promote_nickname);
		mNowPlaying = (TextView) midPanel
				.findViewById(R.id.promote_curprogram);

		LinearLayout.LayoutParams ff = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The margin is 60 raw pixels, not dp.
		ff.rightMargin = 60;
		addView(midPanel, ff);
	}

	/**
	 * 加载数据
	 */
	public void loadDatas() {
		// The loading picture stays up until the first successful image download reaches
		// OnTaskFinished.
		mLoadingPic.setVisibility(View.VISIBLE);
		// Cancels any pending query with the same token first, so only the latest load reaches
		// onQueryComplete. The token must match the check there.
		mAsyncHandler.cancelOperation(Constants.Query.TOKEN_GET_OPERATIONS);
		Bundle bundle = new Bundle();
		mAsyncHandler.startQuery(Constants.Query.TOKEN_GET_OPERATIONS,
				bundle);
	}

	public View getLoadingPic() {
		return mLoadingPic;
	}

	/**
	 * 设置推广栏内容
	 */
	private void setPromoteDatas() {
		if (mOperations != null) {
			mInterval = DEFAULT_SWITCH_INTERVAL;
			int size = mOperations.size();
			// Ceiling division of items by page size, e.g. 5 items give 5 pages and 0 items give
			// 0, so no timer starts.
			mPageTotal = (size / PAGE_SIZE) + ((size % PAGE_SIZE == 0) ? 0 : 1);

			mGalleryAdapter.notifyDataSetChanged();
			mGallery.setSelection(0);
			// Removing any pending runner before posting keeps a reload from running two flip
			// chains at once.
			mHandler.removeCallbacks(mFlipperRunner);
			if (mPageTotal > 1) {
				mHandler.postDelayed(mFlipperRunner, mInterval);
			}

			// Clears the old dots so reloading does not append a second set or keep a stale one.
			mPageIndexGrp.removeAllViews();
			// Dots are built only for two or more items, so with 0 or 1 the group is left empty.
			if (size > 1) {
				// Each dot is a 15dp square converted to pixels.
				RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(Utils.convertDip2Px(
						mContext, 15.0F), Utils.convertDip2Px(mContext, 15.0F));

				RadioButton child;
				for (int i = 0; i < mPageTotal; i++) {
					child = new RadioButton(mContext);
					// Dots only mirror the selection, which onItemSelected sets, so taps on them
					// are ignored.
					child.setClickable(false);
					child.setGravity(Gravity.CENTER);
					// The transparent button drawable hides the radio circle, and the selector on
					// the right switches between the current and normal dot images by checked
					// state.
					child.setButtonDrawable(AssetsUtil.getTransparentDrawable());
					child.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							AssetsUtil.getDrawableSelector(mContext, null,
									"promote_page_dot_current",
									"promote_page_dot_normal"), null);
					if (child != null) {
						mPageIndexGrp.addView(child, params);
					}
				}
				// Checks the first dot to match setSelection(0) above.
				RadioButton radioButton = (RadioButton) mPageIndexGrp
						.getChildAt(0);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}
				mPageIndexGrp
						.setVisibility(VISIBLE);
			}
		}
	}

	public void setUserName(String name) {
		mNickname.setText(name);
	}

	public void setUserPortrait(Bitmap b) {
		mPortrait.setImageBitmap(b);
	}

	public void setCurRadio(String radio) {
		mNowPlaying.setText(radio);
	}

	@Override
	public void OnTaskFinished(final int stateCode, ATask task, Object t) {
		// The callback may arrive off the main thread, so view changes are posted to mHandler,
		// which belongs to the thread that built this view.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Only status 200 hides the loading picture; every success redraws the gallery so
				// getView picks up the new bitmaps.
				if (stateCode == 200) {
					mLoadingPic.setVisibility(View.GONE);
					mGalleryAdapter.notifyDataSetChanged();
				}
			}

		});
	}

	/**
	 * Gives null for a null or blank URL, leaving the page empty; otherwise it returns whatever
	 * ImageViewUtils holds for that URL.
	 */
	private Bitmap getBitmap(OperationItem info) {
		Bitmap bitmap = null;
		String url = info.p_url;
		if (url != null && !url.trim().equals("")) {
			bitmap = ImageViewUtils.getInstance(mContext).loadImageResource(url);
		}
		return bitmap;
	}

	class MyGalleryAdapter extends BaseAdapter {

		/**
		 * A single LayoutParams instance is shared by every page view.
		 */
		private Gallery.LayoutParams FF = new Gallery.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		public MyGalleryAdapter() {

		}

		@Override
		public int getCount() {
			return mOperations.size();
		}

		@Override
		public OperationItem getItem(int position) {
			return mOperations.get(position % mOperations.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView pageView;
			// Recycled views are reused as is, but the bitmap is set again on every call.
			if (convertView == null) {
				pageView = new ImageView(mContext);
				pageView.setLayoutParams(FF);

				pageView.setBackgroundDrawable(AssetsUtil
						.getTransparentDrawable());
				pageView.setScaleType(ImageView.ScaleType.FIT_XY);
				pageView.setPadding(0, 0, 0, 0);
			} else {
				pageView = (ImageView) convertView;
			}
			pageView.setImageBitmap(getBitmap(getItem(position)));
			return pageView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Before data arrives mPageTotal is 0 and selections are ignored.
		if (mPageTotal > 0) {
			// Picks the dot for this position, e.g. position 4 with 3 pages checks dot 1; checking
			// a RadioButton inside a RadioGroup unchecks the others.
			int index = position % mPageTotal;

			RadioButton radioButton = (RadioButton) mPageIndexGrp
					.getChildAt(index);
			if (radioButton != null) {
				radioButton.setChecked(true);
			}
			// Any selection, whether from the timer, a swipe or setSelection, restarts the
			// countdown from this position, so a manual swipe delays the next flip by a full
			// interval.
			mHandler.removeCallbacks(mFlipperRunner);
			if (mPageTotal > 1) {
				mLastPosition = position;
				mFlipperRunner = new FlipperRunner(position);
				mHandler.postDelayed(mFlipperRunner, mInterval);
			}
		}

	}

	/**
	 * 轮播图片
	 */
	class FlipperRunner implements Runnable {
		int position;

		public FlipperRunner(int position) {
			this.position = position;
		}

		/**
		 * Advances one item, from the last back to the first. The animated setSelection fires
		 * onItemSelected, which queues the next runner, so the chain keeps itself going.
		 */
		public void run() {
			if (mGallery != null && mWindowVisible) {
				// The outgoing view slides out to the left and the new selection slides in from
				// the right.
				View viewPre = mGallery.getSelectedView();
				if (viewPre != null) {
					viewPre.startAnimation(mOutL);
				}
				// Wraps to the first item, e.g. with 3 items, position 2 goes to (2 + 1) % 3 = 0.
				mGallery.setSelection((position + 1) % mGalleryAdapter.getCount(), true);

				View viewCur = mGallery.getSelectedView();
				if (viewCur != null) {
					viewCur.startAnimation(mFromR);
				}
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Only VISIBLE counts; INVISIBLE or GONE make FlipperRunner skip its step, which ends the
		// chain.
		mWindowVisible = (visibility == VISIBLE);
		if (mPageTotal > 1 && mWindowVisible) {
			// Jumps one step past the last position without animation; a changed selection fires
			// onItemSelected, which starts the timer chain again.
			mGallery.setSelection((mLastPosition + 1) % mGalleryAdapter.getCount());
		}
	}

	@Override
	public void onQueryComplete(int token, Object cookie) {
		// Other tokens and null results are ignored.
		if (token == Constants.Query.TOKEN_GET_OPERATIONS
				&& cookie != null) {
			// The adapter reads mOperations directly, so replacing the reference is all it needs
			// to see the new list.
			mOperations = ((Operations) cookie).items;
			// The gallery is rebuilt before any download starts, so pages show whatever images are
			// already available until OnTaskFinished refreshes them.
			setPromoteDatas();

			if (null != mOperations) {
				int size = mOperations.size();
				// Each item's p_url is passed to its own GetImageTask, with this view as listener,
				// and results come back through OnTaskFinished.
				for (int i = 0; i < size; i++) {
					String pUrl = mOperations.get(i).p_url;
					GetImageTask task = new GetImageTask(pUrl, mContext);
					task.setListener(this);
					mThreadPool.addTask(task);
				}
			}
		}

	}

	/**
	 * loadDatas starts only queries, so the insert, update and delete callbacks have nothing to
	 * do.
	 */
	@Override
	public void onInsertComplete(int token, Object cookie, int result) {

	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {

	}

	@Override
	public void onDeleteComplete(int token, Object cookie) {

	}
}
