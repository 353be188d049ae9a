/*
 * Implements the handler callback by showing a short toast with the network-error string resource;
 * the exception argument is ignored.
 */
package com.sina.radio.exception;

import android.content.Context;
import android.widget.Toast;

import com.sina.radio.R;

public class DefaultNetExceptionHandler implements IExceptionHandler{

	@Override
	public void handle(Context context, Exception e) {
		// 网络出错提示
		Toast.makeText(context, R.string.network_exception, Toast.LENGTH_SHORT).show();
	}

}
