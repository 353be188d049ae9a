/*
 * A two-page sliding pane lets the user pick a radio category and then a station. Page 0 lists the
 * categories under a promotion header that shows the Weibo account and the current radio. Page 1
 * shows the chosen category, either as an area tree, as a flat list, or as the results of a local
 * name search. Lists are filled from RadioDataCache first. When the cache is empty, a query goes
 * out through RadioAsyncHandler, and onQueryComplete fills the cache and posts the redraw to the
 * UI thread. Broadcasts about login, playback and favourites keep the header and the favourites
 * list current.
 */
package com.sina.radio.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.radio.R;
import com.sina.radio.controller.ATask;
import com.sina.radio.controller.GetImageTask;
import com.sina.radio.controller.ITaskListener;
import com.sina.radio.controller.ThreadPool;
import com.sina.radio.data.Constants;
import com.sina.radio.data.RadioDataCache;
import com.sina.radio.data.RadioProvider;
import com.sina.radio.data.SharedPreferenceData;
import com.sina.radio.model.Area;
import com.sina.radio.model.Radio;
import com.sina.radio.model.UserInfo;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.service.RadioAsyncHandler;
import com.sina.radio.ui.views.DisableTouchViewPager;
import com.sina.radio.ui.views.PromoteView;
import com.sina.radio.util.AccessTokenKeeper;
import com.sina.radio.util.Logger;
import com.sina.radio.util.QueryParamsBuilder;
import com.sina.radio.util.Utils;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The host activity must be a MainActivity that also implements OnCategorySelectedListener.
 * onAttach and onCreateView cast to these types. A station click is passed to that listener
 * together with the current category id.
 */
public class CategoryFragment extends Fragment implements
		AdapterView.OnItemClickListener,
		ExpandableListView.OnChildClickListener, View.OnClickListener,
		RadioAsyncHandler.AsyncHandlerListener, ITaskListener {
	private static final String TAG = "CategoryFragment";

	private LayoutInflater mInflater;

	private OnCategorySelectedListener mListener;

	private MainActivity mActivity;

	private ListView mCategoryList;

	private TextView mFavTipsView;

	private EditText mSearchEdit;

	private DisableTouchViewPager mPager;

	/**
	 * Holds the two pager pages in order: index 0 is the category list and index 1 is the sub
	 * page. ViewPagerAdapter reads from it, so it must be filled before the pager lays itself out.
	 */
	private ArrayList<View> mViews;

	private View listPage, mSubListPage;

	private FrameLayout mSubPage;

	private ExpandableListView mExpandableListView;

	private AreaExpandListAdapter mExpandListAdapter;

	private SubListAdapter mSubAdapter;

	private SearchAsyncTask searchTask;

	private PromoteView promoteView;

	private HotAdapter mHotAdapter;

	private RadioDataCache mCache;

	private ListView mSubList;

	private TextView mTitle;

	/**
	 * Holds the category currently open on page 1, or -1 when none is open. Every async callback
	 * checks it before redrawing, so a reply for a category the user has already left does not
	 * replace the visible list.
	 */
	private int mCurrentCategoryId = -1;

	/**
	 * Created in onCreateView, which runs on the UI thread. Runnables posted here therefore touch
	 * views on that thread, whichever thread delivered the result.
	 */
	private Handler mHandler;

	private SsoHandler mSsoHandler;

	/**
	 * Created only in onActivityCreated. Any query path depends on it, so queries must not start
	 * before that callback.
	 */
	private RadioAsyncHandler mAsyncHandler;
	private RelativeLayout searchLayout;
	/**
	 * Set once a search result has been shown. The back button uses it to decide whether to clear
	 * the search text and forget the current category.
	 */
	private boolean mSearchResultsShown = false;

	/**
	 * 微博登录状态、电台播放及收藏变化事件接收
	 */
	private BroadcastReceiver weiboReceiver = new BroadcastReceiver() {
		// Handles three actions. "weibo_account" either loads the user info (TOKEN_GET_USER_INFO) or
		// resets the header to logged out. "radio_play" shortens long broadcaster names in the header.
		// "radio_fav" reloads only while the favourites list (600) is open.
		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			Bundle bundle = null;
			String strAction = mIntent.getAction();
			if (strAction.equals("weibo_account")) {

				boolean access = mIntent.getBooleanExtra("is_login",
						false);
				if (access) {
					bundle = new Bundle();
					mAsyncHandler.startQuery(Constants.Query.TOKEN_GET_USER_INFO, bundle);

				} else {
					String username = CategoryFragment.this.getResources()
							.getString(R.string.notlogin);
					Bitmap portrait = BitmapFactory.decodeResource(
							CategoryFragment.this.getResources(),
							R.drawable.mf_weibo_prof_default);
					promoteView.setUserName(username);
					promoteView.setUserPortrait(portrait);
				}
			} else if (strAction.equals("radio_play")) {
				String radioName = mIntent.getStringExtra("radio_name");
				if (radioName != null) {
					radioName = radioName.replace("中央人民广播电台", "CNR ");
					radioName = radioName.replace("中国国际广播电台", "CRI ");
				}
				promoteView.setCurRadio(radioName);

			} else if (strAction.equals("radio_fav")) {
				if (mCurrentCategoryId == Constants.CATEGORY_FAVORITE_PID) {
					refreshData(mCurrentCategoryId);
				}
			}

		}
	};

	/**
	 * Builds both pages by hand and attaches them to the pager through mViews. The header
	 * PromoteView becomes row 0 of the category list, so category rows start at position 1. The
	 * receiver is registered here, so broadcasts can arrive as soon as the view exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mActivity = (MainActivity) getActivity();
		View mView = mInflater.inflate(R.layout.fragment_category, null);
		mPager = (DisableTouchViewPager) mView.findViewById(R.id.pager);
		mViews = new ArrayList<View>();
		mPager.setAdapter(new ViewPagerAdapter());
		promoteView = new PromoteView(mActivity);
		promoteView.loadDatas();
		LinearLayout promoteAccountLayout = (LinearLayout) promoteView
				.findViewById(R.id.promote_account_layout);
		promoteAccountLayout.setOnClickListener(this);
		LinearLayout promoteProgramLayout = (LinearLayout) promoteView
				.findViewById(R.id.promote_program_layout);
		promoteProgramLayout.setOnClickListener(this);
		listPage = mInflater.inflate(R.layout.vw_category_list_page, null);
		mCategoryList = (ListView) listPage.findViewById(R.id.category_list);
		// The header occupies list position 0. This is why onItemClick subtracts one before
		// indexing the category arrays.
		mCategoryList.addHeaderView(promoteView);
		mCategoryList.setAdapter(new CategoryAdapter());
		mCategoryList.setOnItemClickListener(this);
		mSubListPage = mInflater.inflate(R.layout.vw_category_sub_list_page,
				null);
		mFavTipsView = (TextView) mSubListPage.findViewById(R.id.fav_tips_tx);
		searchLayout = (RelativeLayout) mSubListPage.findViewById(R.id.sub_ll_search_layout);
		mSearchEdit = (EditText) mSubListPage.findViewById(R.id.search_edit);
		mSearchEdit.setBackgroundResource(0);
		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each text change runs a new search or restores the area tree. There is no delay,
				// so every keystroke produces its own task.
				doSearch();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mTitle = (TextView) mSubListPage.findViewById(R.id.sub_title);
		mExpandableListView = (ExpandableListView) mSubListPage
				.findViewById(R.id.area_expand_list);
		mCache = RadioDataCache.getInstance();
		mExpandListAdapter = new AreaExpandListAdapter();
		mExpandableListView.setAdapter(mExpandListAdapter);
		mExpandableListView.setGroupIndicator(null);
		mExpandableListView.setOnChildClickListener(this);

		mSubAdapter = new SubListAdapter();
		mHotAdapter = new HotAdapter();

		mSubList = (ListView) mSubListPage.findViewById(R.id.sub_list);
		mSubList.setOnItemClickListener(this);
		ImageView categoryBtn = (ImageView) mSubListPage
				.findViewById(R.id.area_to_category);
		categoryBtn.setOnClickListener(this);

		registerBroadcastReceiver();
		mSubPage = (FrameLayout) mInflater.inflate(
				R.layout.vw_category_sub_page, null);
		// The sub list page is wrapped in the sub page frame. The frame, not the list page itself,
		// becomes pager page 1.
		mSubPage.addView(mSubListPage);
		mViews.add(listPage);
		mViews.add(mSubPage);
		mPager.setCurrentItem(0);
		mHandler = new Handler();
		// Only the label is set from the saved token here. The real name and portrait come later
		// from TOKEN_GET_USER_INFO.
		if (isTokenValid())
			promoteView.setUserName(getString(R.string.already_login));

		return mView;
	}

	@Override
	public void onDestroy() {

		if (weiboReceiver != null) {
			mActivity.unregisterReceiver(weiboReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Reads the process-wide token held in WeiBoInfo.xauth. No network call is made.
	 */
	private boolean isTokenValid() {
		return WeiBoInfo.xauth.isValid();
	}

	/**
	 * The three actions match the branches in weiboReceiver.onReceive.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("weibo_account");
		myIntentFilter.addAction("radio_play");
		myIntentFilter.addAction("radio_fav");
		mActivity.registerReceiver(weiboReceiver, myIntentFilter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The SSO handler belongs to the activity, so authorisation results come back through
		// MainActivity. With a valid saved token, the user info query starts at once and its
		// result fills the header.
		mSsoHandler = ((MainActivity) getActivity()).getSsoHandler();
		mAsyncHandler = new RadioAsyncHandler(getActivity());
		mAsyncHandler.setAsyncHandlerListener(this);
		if (isTokenValid()) {
			Bundle bundle = new Bundle();
			mAsyncHandler.startQuery(Constants.Query.TOKEN_GET_USER_INFO, bundle);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails fast when the activity does not implement the callback, with a
			// message naming the activity.
			mListener = (OnCategorySelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCategorySelectedListener");
		}
	}

	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}

	/**
	 * When the input method service is unavailable, nothing happens.
	 */
	public static void hideInputMethod(Context context, View v) {
		// 得到InputMethodManager的实例
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          // 隐藏软键盘
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mCategoryList) {
			// 第一项为推广头部
			if (position < 1) {
				return;
			}
			// Maps a list row to a category slot. For example, a tap on position 3 gives index 2,
			// loads CATEGORY_PIDS[2], opens page 1 and shows CATEGORYS[2] as the title.
			int index = position - 1;
			refreshData(Constants.CATEGORY_PIDS[index]);
			mPager.setCurrentItem(1);
			mTitle.setText(Constants.CATEGORYS[index]);
		} else if (parent == mSubList) {
			Radio radio = null;
			// The sub list holds different adapters depending on the category. The item must be
			// read from whichever adapter refreshHotListView or the other refresh methods
			// installed.
			if (mCurrentCategoryId == Constants.CATEGORY_HOT_PID) {
				radio = (Radio) mHotAdapter.getItem(position);
			} else {
				radio = (Radio) mSubAdapter.getItem(position);
			}
			mListener.onRadioSelected(radio, mCurrentCategoryId);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		boolean result = false;

		// Child clicks come only from the area tree. They are handled, and true is returned, only
		// while the normal category is open.
		if (mCurrentCategoryId == Constants.CATEGORY_NORMAL_PID) {
			Radio radio = (Radio) mExpandListAdapter.getChild(groupPosition,
					childPosition);
			mListener.onRadioSelected(radio, mCurrentCategoryId);
			result = true;
		}

		return result;
	}

	/**
	 * Receives the result of Weibo SSO authorisation. The code tells what to do after a successful
	 * login: 22 follows up with queryFavorite, and any other value, such as the -1 from the
	 * account header, only stores the token.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		private int code;

		public AuthDialogListener(int code) {
			this.code = code;
		}

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			if (token != null) {
				Toast.makeText(getActivity(), "微博登录成功", Toast.LENGTH_LONG)
				.show();
				// The new token goes into the shared WeiBoInfo state and is persisted. sendWeiboBC
				// then informs listeners, including this fragment's own receiver, which starts the
				// user info query.
				WeiBoInfo.xauth.mAccessToken = token;
				WeiBoInfo.xauth.mExpiresIn = expires_in;
				WeiBoInfo.xauth.mWeiboUid = uid;
				AccessTokenKeeper.keepAccessToken(getActivity());
				Utils.sendWeiboBC(getActivity(), true);
				if (code == 22) {
					queryFavorite();
				}
			} else {
				Toast.makeText(getActivity(), "授权失败！", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onError(WeiboDialogError error) {
			Toast.makeText(getActivity(), "授权失败！", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getActivity(), "授权失败！", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onClick(View v) {
		// Both back buttons return to page 0. The soft keyboard is hidden first, so it does not
		// stay over the category list.
		switch (v.getId()) {
		case R.id.area_to_category:
		case R.id.setting_to_category:
			/* 隐藏软键盘 */
			hideInputMethod(getActivity().getApplicationContext(), mSearchEdit);
			mFavTipsView.setVisibility(View.GONE);
			// Clearing the text fires the watcher, so doSearch runs with empty input and shows the
			// area tree again. Resetting the id to -1 makes later callbacks skip redraws.
			if (mSearchResultsShown) {
				mSearchResultsShown = false;
				mSearchEdit.setText(null);
				mCurrentCategoryId = -1;
			}
			mPager.setCurrentItem(0);
			break;
		case R.id.promote_account_layout:
			// Reloads the persisted token before the check, so a login made elsewhere is seen.
			// Authorisation starts only when there is no valid token and the network is connected.
			AccessTokenKeeper
					.readAccessToken(getActivity().getApplicationContext());
			// 如果未登陆则开始登陆
			if (!WeiBoInfo.xauth.isValid()) {
				boolean isNetworkState = Utils
						.isNetworkConnected(getActivity().getApplicationContext());

				if (isNetworkState)
					mSsoHandler.authorize(new AuthDialogListener(-1),
							"com.sina.radio");
				else
					Toast.makeText(getActivity(),
							getString(R.string.error_network_connect),
							Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.promote_program_layout:
			// Brings back the main content and broadcasts "set_to_target_position" for whatever
			// listens for it.
			mActivity.showContent();
			Intent showIntent = new Intent(
					"set_to_target_position");
			mActivity.sendBroadcast(showIntent);
			break;
		default:
			break;
		}
	}

	public void doSearch() {
		String param = mSearchEdit.getText().toString();
		Log.i(TAG, "input:" + param);

		// Empty input restores the area tree without querying. Any other input starts a local name
		// search whose result arrives under TOKEN_GET_LOCAL_RADIOS_BY_NAME.
		if (param.equals("")) {
			mExpandableListView.setVisibility(View.VISIBLE);
			mSubList.setVisibility(View.GONE);
		} else {
			searchTask = new SearchAsyncTask(getActivity(),
					Constants.Query.TOKEN_GET_LOCAL_RADIOS_BY_NAME, param);
			searchTask.execute();
		}
	}

	@Override
	public void onInsertComplete(int token, Object cookie, int result) {
	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
	}

	@Override
	public void onDeleteComplete(int token, Object cookie) {
	}

	public void setOnCategorySelectedListener(
			OnCategorySelectedListener listener) {
		mListener = listener;
	}

	/**
	 * Selects how page 1 looks for a category id. The search bar is shown only for the normal
	 * category. The id is stored before the refresh, so async replies that the refresh triggers
	 * pass the category check in onQueryComplete. An id that matches no branch only hides the
	 * search bar.
	 */
	public void refreshData(int pid) {
		if (pid == Constants.CATEGORY_NORMAL_PID) {
			searchLayout.setVisibility(View.VISIBLE);
		}else {
			searchLayout.setVisibility(View.GONE);
		}
		mCurrentCategoryId = pid;
		if (pid == Constants.CATEGORY_NORMAL_PID) {
			refreshNormalListView(true);
		} else if (pid == Constants.CATEGORY_FAVORITE_PID) {
			mSubList.setVisibility(View.GONE);
			mExpandableListView.setVisibility(View.GONE);
			queryFavorite();
		} else if (pid == Constants.CATEGORY_TOP_PID) {
			refreshTopListView(true);
		} else if (pid == Constants.CATEGORY_HOT_PID) {
			refreshHotListView(true);
		} else if (pid == Constants.CATEGORY_NETWORK_PID) {
			refreshNetworkListView(pid, true);
		}
	}

	/**
	 * Shows the area tree from the cached area ids. With isRefresh set, it fetches all radios when
	 * the cache holds at most one area id. Callbacks pass false, so a reply never triggers another
	 * fetch.
	 */
	private void refreshNormalListView(boolean isRefresh) {
		mFavTipsView.setVisibility(View.GONE);
		mSubList.setVisibility(View.GONE);
		mExpandableListView.setVisibility(View.VISIBLE);
		mExpandListAdapter.setDataSource(mCache.getNormalAreaIds());
		mExpandListAdapter.notifyDataSetChanged();
		if (isRefresh && mCache.getNormalAreaIds().size() <= 1) {
			getRadios();
		}

	}

	/**
	 * Installs the hot adapter, which has its own row layout. The adapter is set on the list on
	 * each call, because the same ListView is shared with SubListAdapter.
	 */
	private void refreshHotListView(boolean isRefresh) {
		mExpandableListView.setVisibility(View.GONE);
		mFavTipsView.setVisibility(View.GONE);

		ArrayList<Radio> list = mCache.getHotRadios();
		mSubList.setVisibility(View.VISIBLE);
		mHotAdapter.setDataSource(list);
		mSubList.setAdapter(mHotAdapter);
		mHotAdapter.notifyDataSetChanged();
		// An empty cached list with isRefresh set starts the network query. Its reply calls back
		// here with isRefresh false.
		if (isRefresh && list.size() == 0) {
			getHotRadios();
		}

	}

	/**
	 * Works like the hot list, but with the top radios and the numbered SubListAdapter rows.
	 */
	private void refreshTopListView(boolean isRefresh) {
		mExpandableListView.setVisibility(View.GONE);
		mFavTipsView.setVisibility(View.GONE);

		ArrayList<Radio> list = mCache.getTopRadios();
		mSubList.setVisibility(View.VISIBLE);
		mSubAdapter.setDataSource(list);
		mSubList.setAdapter(mSubAdapter);
		mSubAdapter.notifyDataSetChanged();
		if (isRefresh && list.size() == 0) {
			getTopRadios();
		}
	}

	/**
	 * Shows the cached radios of the given id. When none are cached, it loads the full radio set,
	 * whose reply also fills this list.
	 */
	private void refreshNetworkListView(int areaId, boolean isRefresh) {
		mExpandableListView.setVisibility(View.GONE);
		mFavTipsView.setVisibility(View.GONE);

		ArrayList<Radio> list = mCache.getSpecRadios(areaId);
		mSubList.setVisibility(View.VISIBLE);
		mSubAdapter.setDataSource(list);
		mSubList.setAdapter(mSubAdapter);
		mSubAdapter.notifyDataSetChanged();
		if (isRefresh && list.size() == 0) {
			getRadios();
		}
	}

	/**
	 * TOKEN_GET_RADIOS loads all radios. Both the area tree (0) and the network list (2) are rebuilt
	 * from that one reply.
	 */
	private void getRadios() {
		QueryParamsBuilder params = new QueryParamsBuilder();
		params.add("source", "YOUR_WEIBO_APP_KEY");
		String[] args = params.getParams();
		Bundle bundle = new Bundle();
		bundle.putStringArray("params", args);
		mAsyncHandler.startQueryRealTime(Constants.Query.TOKEN_GET_RADIOS, bundle);
	}

	/**
	 * The empty bundle carries no parameters. The reply arrives in onQueryComplete under
	 * TOKEN_GET_TOP_RADIOS.
	 */
	private void getTopRadios() {
		Bundle bundle = new Bundle();
		mAsyncHandler.startQueryRealTime(Constants.Query.TOKEN_GET_TOP_RADIOS, bundle);
	}

	/**
	 * Same pattern as getTopRadios. The reply arrives under TOKEN_GET_HOT_RADIOS.
	 */
	private void getHotRadios() {
		Bundle bundle = new Bundle();
		mAsyncHandler.startQueryRealTime(Constants.Query.TOKEN_GET_HOT_RADIOS, bundle);
	}

	// 查询微博签签收藏的电台节目
	private void queryFavorite() {
		// There are three outcomes. With cached favourites, they are shown at once. With no cache
		// and no valid token, login starts with code 22 so that it calls back here. With no cache
		// but a token, the user's favourites are fetched.
		HashMap<Integer, Radio> favs = mCache.getFavouriteRadios();
		if (favs == null || favs.size() == 0) {
			boolean isAccess = WeiBoInfo.xauth.isValid();
			// 本地没有进行网络访问
			if (!isAccess) {
				boolean isNetworkState = Utils
						.isNetworkConnected(getActivity().getApplicationContext());

				if (isNetworkState)
					mSsoHandler.authorize(
							new AuthDialogListener(22),
							"com.sina.radio");
				else
					Toast.makeText(getActivity(),
							getString(R.string.error_network_connect),
							Toast.LENGTH_LONG).show();
				mFavTipsView.setVisibility(View.VISIBLE);
				mFavTipsView.setText(R.string.fav_weibo_not_login);
			} else {
				mFavTipsView.setVisibility(View.VISIBLE);
				mFavTipsView.setText(R.string.data_loading);
				String uid = WeiBoInfo.xauth.mWeiboUid;
				QueryParamsBuilder params = new QueryParamsBuilder();
				params.add("source", "YOUR_WEIBO_APP_KEY").add("uid", uid);
				String[] args = params.getParams();
				Bundle bundle = new Bundle();
				bundle.putStringArray("params", args);
				// TOKEN_GET_FAVORITE. onQueryComplete adds the reply to the favourite cache, so the next
				// call takes the cached branch.
				mAsyncHandler.startQueryRealTime(Constants.Query.TOKEN_GET_FAVORITE, bundle);
			}
		} else {
			mFavTipsView.setVisibility(View.GONE);
			mFavTipsView.setText("");
			final ArrayList<Radio> results = new ArrayList<Radio>();
			// The list follows HashMap key iteration order. That order is not insertion order, so
			// the display order can differ from the order of the fetch.
			for (int key : favs.keySet()) {
				results.add(favs.get(key));
			}
			// The list is switched to visible before the data arrives. The adapter swap is then
			// posted, so it runs after this pass on the UI thread.
			if (mSubList.getVisibility() == View.GONE) {
				mExpandableListView.setVisibility(View.GONE);
				mSubList.setVisibility(View.VISIBLE);
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mSubAdapter.setDataSource(results);
					mSubList.setAdapter(mSubAdapter);
					mSubAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Dispatches every async reply by token. Cache updates run directly in the calling thread.
	 * Each view change is posted through mHandler, and most redraws first check
	 * mCurrentCategoryId, so a stale reply changes only the cache.
	 */
	@Override
	public void onQueryComplete(int token, Object result) {
		switch (token) {
		case Constants.Query.TOKEN_GET_RADIOS:
			if (result == null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.error_network_connect),
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mCurrentCategoryId == Constants.CATEGORY_NETWORK_PID) {
							refreshNetworkListView(Constants.CATEGORY_NETWORK_PID,
									false);
						} else if (mCurrentCategoryId == Constants.CATEGORY_NORMAL_PID) {
							refreshNormalListView(false);
						}
					}
				});
				// After a successful full load, the HITFM live address in Constants is saved to
				// shared preferences when it has a value.
				if (Constants.RADIO_HITFM_LIVEURL != null)
					SharedPreferenceData.writeStringSp(
							getActivity().getApplicationContext(),
							R.string.key_hitfm_liveurl,
							Constants.RADIO_HITFM_LIVEURL);
			}
			break;
		// 查询电台搜索结果
		case Constants.Query.TOKEN_GET_LOCAL_RADIOS_BY_NAME:
			// A null search result is ignored. The current list stays and mSearchResultsShown is not set.
			if (result != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mSubList.getVisibility() == View.GONE) {
							mExpandableListView.setVisibility(View.GONE);
							mSubList.setVisibility(View.VISIBLE);
						}
					}
				});
				final ArrayList<Radio> localList = (ArrayList<Radio>) result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSubAdapter.setDataSource(localList);
						mSubList.setAdapter(mSubAdapter);
						mSubAdapter.notifyDataSetChanged();
					}
				});
				// The flag is set at once, while the list swap above runs later on the UI thread.
				// A back press in between still sees the flag as set.
				mSearchResultsShown = true;
			}

			break;
		// 查询微博签名后的用户收藏
		case Constants.Query.TOKEN_GET_FAVORITE:
			if (result == null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mFavTipsView.setText("");
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.error_network_connect),
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mSubList.getVisibility() == View.GONE) {
							mExpandableListView.setVisibility(View.GONE);
							mSubList.setVisibility(View.VISIBLE);
						}
					}
				});
				// The fetched favourites are added to the cache without clearing it first. An
				// empty reply adds nothing, so the next queryFavorite fetches again.
				final ArrayList<Radio> saveList = (ArrayList<Radio>) result;
				for (Radio r : saveList) {
					mCache.addFavouriteRadios(r);
				}
				Logger.debug("fav", "### fav size: " + saveList.size());
				if (saveList.size() == 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Logger.debug("fav", "### fav visible");
							mFavTipsView.setVisibility(View.VISIBLE);
							mFavTipsView.setText(R.string.fav_weibo_no_data);
						}
					});
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Logger.debug("fav", "### fav gone");
							mFavTipsView.setVisibility(View.GONE);
							mFavTipsView.setText("");
						}
					});
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The favourites list replaces the visible list only while favourites are
						// still open. The tip text above is updated in any case.
						if (mCurrentCategoryId == Constants.CATEGORY_FAVORITE_PID) {
							mSubAdapter.setDataSource(saveList);
							mSubList.setAdapter(mSubAdapter);
							mSubAdapter.notifyDataSetChanged();
						}
					}
				});
			}

			break;
		case Constants.Query.TOKEN_GET_HOT_RADIOS:
			// A null or empty reply counts as a network failure and leaves the old cache alone. A
			// non-empty reply clears the hot cache and refills it, so stale entries do not remain.
			ArrayList<Radio> radios = (ArrayList<Radio>) result;
			if (result == null || radios.size() == 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.error_network_connect),
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				RadioDataCache cache = RadioDataCache.getInstance();
				cache.clearHotRadios();
				for (Radio r : radios) {
					cache.addHotRadios(r);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Redraws the hot list only while it is still open.
						if (mCurrentCategoryId == Constants.CATEGORY_HOT_PID) {
							refreshHotListView(false);
						}
					}
				});
			}
			break;
		// 加载榜单信息
		case Constants.Query.TOKEN_GET_TOP_RADIOS:
			// Reuses the radios variable declared in the hot case, since both cases share one
			// switch scope.
			radios = (ArrayList<Radio>) result;
			if (result == null || radios.size() == 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.error_network_connect),
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				RadioDataCache cache = RadioDataCache.getInstance();
				cache.clearTopRadios();
				for (Radio radio : radios) {
					cache.addTopRadios(radio);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mCurrentCategoryId == Constants.CATEGORY_TOP_PID) {
							refreshTopListView(false);
						}
					}
				});
			}
			break;
		// 获取微博信息后的通知
		case Constants.Query.TOKEN_GET_USER_INFO:
			if (result != null) {
				// Shows the screen name at once. The portrait is loaded through ThreadPool with a
				// GetImageTask, and that task reports back through OnTaskFinished.
				final UserInfo info = (UserInfo) result;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						promoteView.setUserName(info.screen_name);
						String url = info.portrait_url;
						ThreadPool mThreadPool = ThreadPool
								.getInstance(mActivity
										.getApplicationContext());
						GetImageTask mImageTask = new GetImageTask(url,
								mActivity.getApplicationContext());
						mImageTask.setListener(CategoryFragment.this);
						mThreadPool.addTask(mImageTask);
					}
				});

			}
			break;
		}
	}

	/**
	 * Runs the name search against RadioProvider off the UI thread. onPostExecute passes the
	 * result into onQueryComplete, so search and network replies share one path.
	 */
	class SearchAsyncTask extends AsyncTask<Void, Void, ArrayList<Radio>> {
		private int token;
		private String name;
		private Context context;

		public SearchAsyncTask(Context context, int token, String name) {
			this.token = token;
			this.name = name;
			this.context = context;
		}

		@Override
		protected ArrayList<Radio> doInBackground(Void... params) {
			RadioProvider provider = new RadioProvider(context);
			return provider.getRadiosByName(context, name);
		}

		@Override
		protected void onPostExecute(ArrayList<Radio> result) {
			onQueryComplete(token, result);
		}
	}

	/**
	 * Has one row for each CATEGORYS entry. The switch gives icons only to positions 0 to 5. A
	 * longer array would show rows with whatever the reused view held before.
	 */
	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Constants.CATEGORYS.length;
		}

		@Override
		public Object getItem(int position) {
			return Constants.CATEGORYS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vw_category_list_item,
						null);
			}
			CategoryHolder holder = (CategoryHolder) convertView.getTag();
			if (holder == null) {
				holder = new CategoryHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.category_icon);
				holder.name = (TextView) convertView
						.findViewById(R.id.category_name);
				convertView.setTag(holder);
			}
			switch (position) {
			case 0:
				holder.icon.setImageResource(R.drawable.icon_top);
				holder.name.setText(Constants.CATEGORYS[0]);
				break;

			case 1:
				holder.icon.setImageResource(R.drawable.icon_hot);
				holder.name.setText(Constants.CATEGORYS[1]);
				break;
			case 2:
				holder.icon.setImageResource(R.drawable.icon_save);
				holder.name.setText(Constants.CATEGORYS[2]);
				break;
			case 3:
				holder.icon.setImageResource(R.drawable.icon_tradition);
				holder.name.setText(Constants.CATEGORYS[3]);
				break;
			case 4:
				holder.icon.setImageResource(R.drawable.icon_net);
				holder.name.setText(Constants.CATEGORYS[4]);
				break;
			case 5:
				holder.icon.setImageResource(R.drawable.icon_setting);
				holder.name.setText(Constants.CATEGORYS[5]);
				break;
			}
			return convertView;
		}
	}

	/**
	 * Exposes the views in mViews as fixed pages. Each page object is the view itself, which is
	 * why isViewFromObject compares by identity.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViews.get(position));
			return mViews.get(position);
		}

	}

	/**
	 * Groups are area ids. Children are looked up from the cache by area id on every call, so the
	 * tree shows the current cache after notifyDataSetChanged without copying data.
	 */
	private class AreaExpandListAdapter extends BaseExpandableListAdapter {
		private LinkedList<Integer> mAreas;

		public AreaExpandListAdapter() {
			mAreas = new LinkedList<Integer>();
		}

		/**
		 * A null argument is ignored, so the tree keeps its previous ids instead of becoming
		 * empty.
		 */
		public void setDataSource(LinkedList<Integer> areas) {
			if (areas != null) {
				mAreas = areas;
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			int areaId = mAreas.get(groupPosition);
			ArrayList<Radio> radios = mCache.getSpecRadios(areaId);
			return radios != null ? radios.get(childPosition) : null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.vw_area_list_child_item, null);
			}
			holder = (ChildHolder) convertView.getTag();
			if (holder == null) {
				holder = new ChildHolder();
				holder.radioName = (TextView) convertView
						.findViewById(R.id.radio_name);
				convertView.setTag(holder);
			}
			Radio radio = (Radio) getChild(groupPosition, childPosition);
			String radioName = null;
			if (radio != null) {
				radioName = radio.info;
			}
			String[] radioNames = new String[2];
			if (radioName != null) {
				radioName = radioName
						.replace("中央人民广播电台", "CNR ");
				radioName = radioName.replace("中国国际广播电台", "CRI ");

				// The info string is split at the first "|" and shown as the uppercased second
				// part, two spaces, then the first part. For example, "City Radio|fm97" shows as
				// "FM97  City Radio". A "|" at index 0, or no "|" at all, shows the whole name.
				int location = radioName.indexOf("|");
				if (location > 0) {
					radioNames[0] = radioName.substring(0, location);
					radioNames[1] = radioName.substring(location + 1);
					holder.radioName.setText(radioNames[1].toUpperCase()
							+ "  " + radioNames[0]);
				} else {
					radioName = radioName.replace("中央人民广播电台",
							"CNR ");
					holder.radioName.setText(radioName);
				}

			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int areaId = mAreas.get(groupPosition);
			ArrayList<Radio> radios = mCache.getSpecRadios(areaId);
			return radios != null ? radios.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			int areaId = mAreas.get(groupPosition);
			return mCache.getSpecArea(areaId);
		}

		@Override
		public int getGroupCount() {
			return mAreas.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.vw_area_list_group_item, null);
			}
			holder = (GroupHolder) convertView.getTag();
			if (holder == null) {
				holder = new GroupHolder();
				holder.areaName = (TextView) convertView
						.findViewById(R.id.area_name);
				convertView.setTag(holder);
			}
			// When the area is missing from the cache, the group label is left as it is.
			Area area = (Area) getGroup(groupPosition);
			if (area != null) {
				holder.areaName.setText(area.provinceName);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private class CategoryHolder {
		public ImageView icon;
		public TextView name;
	}

	private class GroupHolder {
		public TextView areaName;
	}

	/**
	 * Shared by the tree children and SubListAdapter rows. Only SubListAdapter sets radioNumber.
	 */
	private class ChildHolder {
		public TextView radioNumber;
		public TextView radioName;
	}

	/**
	 * Implemented by the host activity. It receives the clicked Radio and the category open at the
	 * time.
	 */
	public interface OnCategorySelectedListener {
		void onRadioSelected(Radio radio, int categoryId);
	}

	/**
	 * Backs the top, network, favourites and search lists. A null source counts as an empty list,
	 * so getCount is 0 and getItem is null.
	 */
	private class SubListAdapter extends BaseAdapter {
		private ArrayList<Radio> mRadios;

		public SubListAdapter() {
		}

		public void setDataSource(ArrayList<Radio> radios) {
			mRadios = radios;
		}

		@Override
		public int getCount() {
			return mRadios != null ? mRadios.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mRadios != null ? mRadios.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChildHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vw_top_list_item, null);
			}
			holder = (ChildHolder) convertView.getTag();
			if (holder == null) {
				holder = new ChildHolder();
				holder.radioNumber = (TextView) convertView
						.findViewById(R.id.top_item_number);
				holder.radioName = (TextView) convertView
						.findViewById(R.id.top_item_name);
				convertView.setTag(holder);
			}
			// Rows are numbered from one. For example, position 0 shows "1" and position 9 shows
			// "10".
			holder.radioNumber.setText(position + 1 + "");
			Radio radio = (Radio) getItem(position);
			String radioName = null;
			if (radio != null) {
				radioName = radio.info;

			}
			String[] radioNames = new String[2];
			if (radioName != null) {
				radioName = radioName
						.replace("中央人民广播电台", "CNR ");
				radioName = radioName.replace("中国国际广播电台", "CRI ");
				// Uses the same "|" split and ordering as the area tree's child rows.
				int location = radioName.indexOf("|");
				if (location > 0) {
					radioNames[0] = radioName.substring(0, location);
					radioNames[1] = radioName.substring(location + 1);
					holder.radioName.setText(radioNames[1].toUpperCase()
							+ "  " + radioNames[0]);
				} else {
					radioName = radioName.replace("中央人民广播电台",
							"CNR ");
					holder.radioName.setText(radioName);
				}
			}
			return convertView;
		}

	}

	/**
	 * Backs the hot list only. It is always given a list from the cache before being set on the
	 * list view.
	 */
	private class HotAdapter extends BaseAdapter {
		private ArrayList<Radio> mRadios;

		public void setDataSource(ArrayList<Radio> radios) {
			mRadios = radios;
		}

		@Override
		public int getCount() {
			return mRadios.size();
		}

		@Override
		public Object getItem(int position) {
			return mRadios.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.vw_category_sub_hotlist, null);
			}
			HotListHolder holder = (HotListHolder) convertView.getTag();
			if (holder == null) {
				holder = new HotListHolder();

				holder.lineNum = (TextView) convertView
						.findViewById(R.id.hot_linenum);
				holder.programInfo = (TextView) convertView.findViewById(
						R.id.hot_program);
				holder.radioInfo = (TextView) convertView
						.findViewById(R.id.hot_radio);
				convertView.setTag(holder);
			}
			Radio radio = (Radio) getItem(position);
			if (radio != null) {
				// Builds the programme line as begin time, a dash, end time, a space and the
				// programme name, for example "08:00-09:00 News".
				String programInfo = radio.beginTime + "-" + radio.endTime
						+ " " + radio.programName;
				// The station line is the uppercased domain followed by the name, with the long
				// broadcaster names shortened.
				String radioName = radio.domain.toUpperCase() + " "
						+ radio.name;
				radioName = radioName.replace("中央人民广播电台",
						"CNR ");
				radioName = radioName
						.replace("中国国际广播电台", "CRI ");
				holder.lineNum.setText(position + 1 + "");
				holder.programInfo.setText(programInfo);
				holder.radioInfo.setText(radioName);
			}
			return convertView;
		}

	}

	/**
	 * Caches the three text views of one hot row, so getView does not repeat the lookups when a
	 * row is reused.
	 */
	private class HotListHolder {
		public TextView radioInfo;
		public TextView programInfo;
		public TextView lineNum;
	}

	@Override
	public void OnTaskFinished(int stateCode, ATask task, final Object result) {
		// Only a 200 state with a non-null result replaces the portrait. Any failure keeps the
		// current image. The task reports on a pool thread: the view is set on the UI thread.
		if (stateCode == 200 && result != null)
			mHandler.post(new Runnable() {
				public void run() {
					promoteView
							.setUserPortrait((Bitmap) result);
				}
			});

	}
}
