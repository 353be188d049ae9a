package com.sina.radio.service;

import android.content.Context;
import android.os.Bundle;

public final class ProcessorFactory {
	/**
	 * Maps a token to its processor, building a new instance on every call. Unknown tokens get
	 * DefaultProcessor, whose operations return null or 0.
	 */
	public static IProcessor get(int token, Context context) {
		IProcessor processor;
		switch (token) {
		case 16:
		case 17:
		case 18:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 32:
		case 48:
			processor = new RadioProcessor(context);
			break;
		case 19:
		case 20:
		case 28:
			processor = new ProgramProcessor(context);
			break;
		default:
			processor = new DefaultProcessor(context);
			break;
		}
		return processor;
	}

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
