/*
 * Maps a request token to a new processor on each call. The listed radio, favorite, operation,
 * version and user-info tokens get a RadioProcessor, the program tokens a ProgramProcessor, and
 * any other token a DefaultProcessor.
 */
package com.sina.radio.service;

import android.content.Context;
import android.os.Bundle;

import com.sina.radio.data.Constants;

public final class ProcessorFactory {
	/**
	 * Nothing is cached; each call builds a fresh processor bound to the given context.
	 */
	public static IProcessor get(int token, Context context) {
		IProcessor processor;
		switch (token) {
		case Constants.Query.TOKEN_GET_RADIO_BATCH:
		case Constants.Query.TOKEN_GET_RADIO_BY_CITY:
		case Constants.Query.TOKEN_GET_RADIOS:
		case Constants.Query.TOKEN_GET_LOCAL_RADIOS_BY_NAME:
		case Constants.Query.TOKEN_GET_FAVORITE:
		case Constants.Query.TOKEN_GET_OPERATIONS:
		case Constants.Query.TOKEN_GET_TOP_RADIOS:
		case Constants.Query.TOKEN_GET_APP_VERSION:
		case Constants.Query.TOKEN_GET_HOT_RADIOS:
		case Constants.Query.TOKEN_GET_USER_INFO:
		case Constants.Add.TOKEN_ADD_FAVORITE:
		case Constants.Delete.TOKEN_DEL_FAVORITE:
			processor = new RadioProcessor(context);
			break;
		case Constants.Query.TOKEN_GET_PROGRAMS:
		case Constants.Query.TOKEN_GET_PROGRAM:
		case Constants.Query.TOKEN_GET_LOCAL_APPO_PROGRAMS:
			processor = new ProgramProcessor(context);
			break;
		default:
			processor = new DefaultProcessor(context);
			break;
		}
		return processor;
	}

	/**
	 * Fallback for unlisted tokens: query returns null and insert, update and delete return 0, so
	 * callers get an empty result rather than an exception.
	 */
	public static class DefaultProcessor implements IProcessor {
		private Context context;

		public DefaultProcessor(Context mContext) {
			context = mContext;
		}

		@Override
		public Object query(int token, Bundle args) {
			return null;
		}

		@Override
		public int insert(int token, Bundle args) {
			return 0;
		}

		@Override
		public int update(int token, Bundle args) {
			return 0;
		}

		@Override
		public int delete(int token, Bundle args) {
			return 0;
		}

	}
}
