/*
 * Feedback screen: the user edits a short text, sees a live count of how much of a 140-unit limit
 * is left, and sends the text as a Weibo status update. Every edit passes through
 * beforeTextChanged, which zeroes the running count, and then afterTextChanged, which recounts the
 * whole text and refreshes the counter label. Sending runs on a worker thread that only posts
 * codes to mUIHandler, so every toast and finish() runs on the main thread. Height changes of the
 * edit box go through SoftInputHandler to show or hide a side image.
 */
package com.sina.radio.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.radio.R;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.model.WeiboParameters;
import com.sina.radio.net.NetUtil;
import com.sina.radio.ui.views.ResizedEdittext;
import com.sina.radio.util.AccessTokenKeeper;
import com.sina.radio.util.Logger;

/**
 * 意见反馈:填写意见界面，输入字数的限制
 */
public class SuggestActivity extends TitleBarActivity implements TextWatcher {

    // 记录字数的控件
    private TextView mRemainNum;
    // 分享微博的编辑框
    private ResizedEdittext mBlog;
    // 清除输入内容的按钮
    private ImageView mDelete;

    // 可输入文字的最大个数
    private static final int CHAR_MAX_NUM = 140;
    // 剩余文字个数字体的初始颜色
    private int mColor;
    /**
     * Shown when the edit box grows taller and hidden when it shrinks, through SoftInputHandler.
     */
    private ImageView mLeftCloud;
    /**
     * The what code for resize messages; the three constants below travel in arg1.
     */
    private final int MSG_RESIZE = 999;
    private final int RESIZE_BIGGER = 0;
    private final int RESIZE_SMALLER = 1;
    private final int RESIZE_NOCHANGE = 2;
    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity, the
     * main thread.
     */
    private SoftInputHandler mHandler = new SoftInputHandler();

    // 接收从其他界面传入的需要列入编辑框的文字内容
    private String info;
    // 统计输入字数的变量
    private double mCharNum = 0.0;
    // 达到最大字数的标志
    private boolean mOverFlow = false;
    /**
     * UI thread handler
     */
    private Handler mUIHandler = new Handler() {

        // Maps result codes to toasts: 0 send failed, 1 empty text, 2 exception while sending, 3
        // success, 4 repeated content.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0:
                Toast.makeText(SuggestActivity.this, R.string.send_fail, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(SuggestActivity.this, R.string.not_null, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(SuggestActivity.this, R.string.error_network_connect,
                        Toast.LENGTH_SHORT).show();
                break;
            // Success is the only code that closes the screen; the long toast uses the application
            // context so it does not depend on the activity that finish() ends.
            case 3:
                Toast.makeText(getApplicationContext(), R.string.suggest_send_success,
                        Toast.LENGTH_LONG).show();
                finish();
                break;
            case 4:
                Toast.makeText(getApplicationContext(), R.string.suggest_send_repeat_content,
                        Toast.LENGTH_LONG).show();
                break;
            }
            super.handleMessage(msg);
        };
    };

    @Override
    protected void init(Bundle savedInstance) {
        setContentView(R.layout.activity_suggest);
        initTitle();
        // 获取由其他页面传入的编辑框的初始内容
        Intent intent = this.getIntent();
        info = intent.getStringExtra("info");
        mBlog = (ResizedEdittext) findViewById(R.id.et_mblog);
        mBlog.setText(info);
        // The watcher is added only after setText, so the prefilled text is not counted here; init
        // counts it by calling afterTextChanged directly.
        mBlog.addTextChangedListener(this);
        mBlog.setOnResizeListener(new ResizeEditTextListener());
        mRemainNum = (TextView) findViewById(R.id.tv_text_limit);
        mDelete = (ImageView) findViewById(R.id.iv_delete);
        mDelete.setOnClickListener(new DeleteWordsListener());
        mLeftCloud = (ImageView) findViewById(R.id.tweet_left_cloud);

        // Read before any overflow turns the label red, so setRemainChar can restore the layout's
        // own color.
        mColor = mRemainNum.getCurrentTextColor();
        // The initial text is counted by the same half-unit rule as typing.
        afterTextChanged(mBlog.getText());
    }

    /**
     * Turns mCharNum into whole units left and updates the label; fractional counts round up, so a
     * single ASCII character already uses one unit.
     */
    private void setRemainChar() {

        // Example: "abc" counts 1.5, ceil gives 2, so 138 remain; 141 non-ASCII characters give
        // -1.
        int remain = (int) (CHAR_MAX_NUM - Math.ceil(mCharNum));

        if (remain < 0) {
            // mOverFlow stays true while over the limit, so the toast appears only when the text
            // first crosses it, not on each later keystroke.
            if (!mOverFlow) {
                Toast.makeText(this, R.string.content_full, Toast.LENGTH_SHORT).show();
            }
            String overFormat = getString(R.string.over_char);
            // The label shows the excess as a positive number, e.g. remain -3 shows 3 in red.
            mRemainNum.setText(String.format(overFormat, Math.abs(remain)));
            mRemainNum.setTextColor(Color.RED);
            mOverFlow = true;
        } else {
            mRemainNum.setText(String.valueOf(remain));
            mRemainNum.setTextColor(mColor);
            mOverFlow = false;
        }
    }

    /**
     * 初始化标题部分
     */
    private void initTitle() {
        Button left = new Button(this);
        left.setBackgroundResource(R.drawable.title_left);
        left.setTextColor(Color.WHITE);
        left.setText(" 取消");
        left.setGravity(Gravity.CENTER);
        this.setTitleLeft(left);

        TextView middle = new TextView(this);
        middle.setTextColor(Color.WHITE);
        middle.setText("意见反馈");
        middle.setTextSize(20);
        middle.setGravity(Gravity.CENTER);
        this.setTitleMiddle(middle);

        Button right = new Button(this);
        right.setBackgroundResource(R.drawable.title_right);
        right.setTextColor(Color.WHITE);
        right.setText("反馈");
        right.setGravity(Gravity.CENTER);
        this.setTitleRight(right);
    }

    /**
     * 调用分享API
     * 
     * @throws Exception
     */
    private void suggest() throws Exception {

        // Sends the current text as "status" together with the stored access token, then turns the
        // reply string into a UI code.
        WeiboParameters param = new WeiboParameters();

        param.add("status", mBlog.getText().toString());
        // The return value is not used; the token is read from the static WeiBoInfo.xauth on the
        // next line.
        AccessTokenKeeper.readAccessToken(this);
        param.add("access_token", WeiBoInfo.xauth.mAccessToken);
        String result = NetUtil.postTweet(this, "https://api.weibo.com/2/statuses/update.json",
                param, null);

        Logger.debug("suggest", "### suggest : " + result);
        // The reply begins with the HTTP status: 200 means success, a 400 that contains 20019 gets
        // the repeated-content message, and anything else counts as a failed send.
        if (result.startsWith("200")) {
            mUIHandler.sendEmptyMessage(3);
        } else if (result.startsWith("400") && result.contains("20019")) {
            mUIHandler.sendEmptyMessage(4);
        } else {
            mUIHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onClickRight() {

        // The network post runs off the main thread; results come back only as codes sent to
        // mUIHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    // Empty text never reaches suggest(); any exception from suggest(), network
                    // errors included, becomes code 2.
                    if (mBlog.getText().toString() == null || mBlog.getText().toString().length() == 0) {
                        mUIHandler.sendEmptyMessage(1);
                    } else {
                        suggest();
                    }
                } catch (Exception e) {
                    mUIHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * 动态检测软键盘的弹出与收起：软键盘收起时显示左侧的图片，弹出时隐藏
     */
    private class SoftInputHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // RESIZE_NOCHANGE matches neither branch, so the image keeps its current visibility.
            switch (msg.what) {
            case MSG_RESIZE:
                if (msg.arg1 == RESIZE_BIGGER) {
                    mLeftCloud.setVisibility(View.VISIBLE);
                } else if (msg.arg1 == RESIZE_SMALLER) {
                    mLeftCloud.setVisibility(View.GONE);
                }
                break;
            }
            super.handleMessage(msg);
        }
    }

    private class DeleteWordsListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // setText("") already runs the watcher, which zeroes the count and shows 140; the
            // lines below then set the default_num string and reset the state again.
            mBlog.setText("");
            mRemainNum.setText(R.string.default_num);
            mCharNum = 0.0;
            mOverFlow = false;
        }
    }

    /**
     * 检测软键盘弹出
     */
    private class ResizeEditTextListener implements ResizedEdittext.OnResizeListener {

        @Override
        public void OnResize(int w, int h, int oldw, int oldh) {
            // Only the height matters: e.g. h 400 against oldh 800 sends RESIZE_SMALLER and the
            // image is hidden.
            Message msg = new Message();
            msg.what = MSG_RESIZE;
            if (h < oldh) {
                msg.arg1 = RESIZE_SMALLER;
            } else if (h > oldh) {
                msg.arg1 = RESIZE_BIGGER;
            } else {
                msg.arg1 = RESIZE_NOCHANGE;
            }
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Zeroing here makes afterTextChanged a full recount; without it each edit would add the
        // whole text on top of the previous total.
        mCharNum = 0;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The whole text is rescanned on every change, so the cost grows with text length.
        int length = s.length();
        char[] dest = new char[length];
        // 获取s中的全部字符
        s.getChars(0, length, dest, 0);
        for (char c : dest) {
            // Characters above 127 count as one unit and ASCII as half; a character outside the
            // BMP is two Java chars and so counts two units.
            if (c > 127) {
                mCharNum += 1;
            } else {
                mCharNum += 0.5;
            }
        }
        setRemainChar();
    }
}
