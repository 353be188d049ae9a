/*
 * Callback contract: given a context and a caught exception, react to the failure.
 */
package com.sina.radio.exception;

import android.content.Context;

public interface IExceptionHandler {
	public void handle(Context context, Exception e);
}
