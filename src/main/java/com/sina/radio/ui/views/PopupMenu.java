/*
 * Shows a caller-supplied view in a focusable, full-screen PopupWindow centred over the anchor's
 * window. The dismissed flag, set by closeDialog or setDismissed, makes the next show call replace
 * a showing window instead of returning early.
 */
package com.sina.radio.ui.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

@SuppressWarnings("deprecation")
public class PopupMenu {

	private PopupWindow pw = null;

	/**
	 * Cleared by each show call, so only one show after a close bypasses the already-showing
	 * check.
	 */
	private boolean dismissed = false;

	private LayoutInflater mInflater = null;

	private View mContentView = null;

	public PopupMenu(View displayView) {
		mContentView = displayView;
	}

	public void closeDialog() {
		if (pw != null) {
			if (pw.isShowing()) {
				pw.dismiss();
				pw = null;
				dismissed = true;
			}
		}
	}

	/**
	 * A null anchor shows nothing and leaves the flag unchanged.
	 */
	public void showDialogFullScreen(Context context, View anchor) {
		if (anchor != null) {
			if (dismissed) {
				dismissed = false;
				if (pw != null) {
					if (pw.isShowing()) {
						pw.dismiss();
						pw = null;
					}
				}
			} else {
				if (pw != null) {
					if (pw.isShowing()) {
						return;
					}
				}
			}
			if (mInflater == null) {
				mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// The last argument makes the window focusable, so it takes key events such as back.
			pw = new PopupWindow(mContentView, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, true);
			pw.setOutsideTouchable(true);
			pw.setBackgroundDrawable(new BitmapDrawable());
			pw.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		}
	}

	public boolean isShowing() {
		return pw != null && pw.isShowing();
	}

	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

}
