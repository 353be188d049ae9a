package com.sina.radio.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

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
     * Subclasses set their content view here. It runs before super.onCreate().
     */
    protected abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before init(), because requesting a window feature after setContentView
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init(savedInstanceState);
        // Any "CLOSE_ACTIVITY" broadcast finishes every live subclass instance. The receiver is
        // unregistered in onDestroy().
        IntentFilter filter = new IntentFilter("CLOSE_ACTIVITY");
        registerReceiver(close, filter);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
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
        // Looked up lazily because the title bar view exists only after init() sets the layout.
        if (mTitleBar == null) {
            initTitleBar();
        }
        if (view != null) {
            // The tag marks the position: 1 left, 2 middle, 3 right.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
