/*
 * Wraps AsyncHandler so that startQuery, startInsert, startUpdate and startDelete run a token only
 * when no request with that token is in flight. Completions are forwarded to a weakly held
 * listener. Tokens are stored as strings in mPendingRequest when a request starts and removed when
 * it completes. destroy cancels every stored token before calling the superclass.
 * startQueryRealTime skips the duplicate check.
 */
package com.sina.radio.service;

import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RadioAsyncHandler extends AsyncHandler {
	public interface AsyncHandlerListener {
		public void onQueryComplete(int token, Object cookie);

		public void onInsertComplete(int token, Object cookie,
				int insertedFavoriteCount);

		public void onUpdateComplete(int token, Object cookie,
				int updatedProgramCount);

		public void onDeleteComplete(int token, Object cookie);
	}

	/**
	 * Held weakly, so the handler does not keep the listener alive; once it is collected or
	 * cleared, completions are dropped.
	 */
	private WeakReference<AsyncHandlerListener> mListener;
	/**
	 * Token strings of started requests; ArrayList.remove(Object) drops one occurrence per
	 * completion.
	 */
	private ArrayList<String> mPendingRequest;

	public RadioAsyncHandler(Context context) {
		super(context);
		mPendingRequest = new ArrayList<String>();
	}

	@Override
	protected void onQueryComplete(int token, Object response) {
		if (mListener != null && mListener.get() != null) {
			mListener.get().onQueryComplete(token, response);
		}
		// Removal runs even without a listener, so the token can be started again.
		mPendingRequest.remove(String.valueOf(token));
	}

	@Override
	protected void onInsertComplete(int token, Object response,
			int insertedFavoriteCount) {
		if (mListener != null && mListener.get() != null) {
			mListener.get().onInsertComplete(token, response,
					insertedFavoriteCount);
		}
		mPendingRequest.remove(String.valueOf(token));
	}

	@Override
	protected void onUpdateComplete(int token, Object response,
			int updatedProgramCount) {
		if (mListener != null && mListener.get() != null) {
			mListener.get().onUpdateComplete(token, response,
					updatedProgramCount);
		}
		mPendingRequest.remove(String.valueOf(token));
	}

	@Override
	protected void onDeleteComplete(int token, int response) {
		if (mListener != null && mListener.get() != null) {
			mListener.get().onDeleteComplete(token, response);
		}
		mPendingRequest.remove(String.valueOf(token));
	}

	@Override
	public void startInsert(int token, Bundle params) {
		if (!mPendingRequest.contains(String.valueOf(token))) {
			super.startInsert(token, params);
			mPendingRequest.add(String.valueOf(token));
		}
	}

	@Override
	public void startUpdate(int token, Bundle params) {
		if (!mPendingRequest.contains(String.valueOf(token))) {
			super.startUpdate(token, params);
			mPendingRequest.add(String.valueOf(token));
		}
	}

	@Override
	public void startDelete(int token, Bundle params) {
		if (!mPendingRequest.contains(String.valueOf(token))) {
			super.startDelete(token, params);
			mPendingRequest.add(String.valueOf(token));
		}
	}

	/**
	 * A token already pending is ignored, not queued: a second startQuery with the same token
	 * before its completion has no effect.
	 */
	@Override
	public void startQuery(int token, Bundle params) {
		if (!mPendingRequest.contains(String.valueOf(token))) {
			super.startQuery(token, params);
			mPendingRequest.add(String.valueOf(token));
		}
	}

	/**
	 * Starts even if the token is pending and adds another entry, so the list can hold the token
	 * twice; each completion removes one copy.
	 */
	public void startQueryRealTime(int token, Bundle params) {
		super.startQuery(token, params);
		mPendingRequest.add(String.valueOf(token));
	}

	public void setAsyncHandlerListener(AsyncHandlerListener listener) {
		mListener = new WeakReference<AsyncHandlerListener>(listener);
	}

	/**
	 * After this, completions are no longer forwarded until a new listener is set.
	 */
	public void clearAsyncHandlerListener() {
		mListener = null;
	}

	@Override
	public void destroy() {
		cancelAllOperation();
		super.destroy();
	}

	/**
	 * Parses each stored string back to an int for cancelOperation; a token listed twice is
	 * cancelled twice.
	 */
	private void cancelAllOperation() {
		for (String token : mPendingRequest) {
			cancelOperation(Integer.valueOf(token));
		}
	}
}
