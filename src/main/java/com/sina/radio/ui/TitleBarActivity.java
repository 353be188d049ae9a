/*
 * Base class for screens with a custom title bar. onCreate drops the window title, calls the
 * subclass's init, then registers a receiver so a "CLOSE_ACTIVITY" broadcast finishes the
 * activity. The receiver is unregistered in onDestroy. The TitleBar view is looked up on the first
 * setTitle* call, and the class handles its clicks: left finishes, middle and right do nothing.
 */
package com.sina.radio.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sina.radio.R;
import com.sina.radio.ui.views.TitleBar;

/**
 * 
 * <p>标题栏管理的Activity。
 */
public abstract class TitleBarActivity extends Activity implements
        TitleBar.BarClickListener {

    protected TitleBar mTitleBar;// 标题栏

    // 退出
    private BroadcastReceiver close = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Must call setContentView with a layout containing tb_title before any setTitle* call,
     * because initTitleBar looks the bar up by that id.
     */
    protected abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before init, which sets the content view; the title feature cannot be
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init(savedInstanceState);
        IntentFilter filter = new IntentFilter("CLOSE_ACTIVITY");
        registerReceiver(close, filter);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate.
        unregisterReceiver(close);
        super.onDestroy();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.tb_title);
        mTitleBar.setBarClickListener(this);
    }

    @Override
    public void onClickRight() {
    }

    @Override
    public void onClickLeft() {
        finish();
    }

    @Override
    public void onClickMiddle() {
    }

    /**
     * 设置标题栏左边视图，如果视图为空则不显示。
     */
    public void setTitleLeft(View view) {
        if (mTitleBar == null) {
            initTitleBar();
        }
        if (view != null) {
            // Tags 1, 2 and 3 mark the left, middle and right views.
            view.setTag(Integer.valueOf(1));
            mTitleBar.setLeft(view);
        }
    }

    /**
     * 设置标题栏右边视图，如果视图为空则不显示。
     */
    public void setTitleRight(View view) {
        if (mTitleBar == null) {
            initTitleBar();
        }
        if (view != null) {
            view.setTag(Integer.valueOf(3));
            mTitleBar.setRight(view);
        }
    }

    /**
     * 设置标题栏中间视图，如果视图为空则不显示。
     */
    public void setTitleMiddle(View view) {
        if (mTitleBar == null) {
            initTitleBar();
        }
        if (view != null) {
            view.setTag(Integer.valueOf(2));
            mTitleBar.setMiddle(view);
        }
    }

    /**
     * 标题栏左边放返回按钮，中间放标题。
     */
    protected void setBackAndTitle(CharSequence title) {
        Button left = new Button(this);
        left.setBackgroundResource(R.drawable.title_left);
        left.setTextColor(Color.WHITE);
        left.setText(" 返回");
        left.setGravity(Gravity.CENTER);
        setTitleLeft(left);
        TextView middle = new TextView(this);
        middle.setTextColor(Color.WHITE);
        middle.setText(title);
        middle.setTextSize(20f);
        middle.setGravity(Gravity.CENTER);
        setTitleMiddle(middle);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed and does nothing on these screens.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
