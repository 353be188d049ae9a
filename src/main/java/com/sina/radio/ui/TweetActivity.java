/*
 * Lets the user edit and post a status with an optional picture. init builds the default text from
 * the Radio extra, decodes the picture file at half size, and wires up the text box, the thumbnail
 * and the popup. Every edit runs afterTextChanged, which recounts a weighted length and has
 * setRemainChar show the remaining allowance. The right title button starts a worker thread that
 * calls tweet, which reports each outcome to mUIHandler by a code, so toasts and finish run on the
 * main thread. Leaving by cancel, by back or by a successful post deletes the picture file at
 * mPath.
 */
package com.sina.radio.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.radio.R;
import com.sina.radio.model.DjInfo;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.model.WeiboParameters;
import com.sina.radio.net.NetUtil;
import com.sina.radio.ui.views.PopupMenu;
import com.sina.radio.ui.views.ResizedEdittext;
import com.sina.radio.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class TweetActivity extends TitleBarActivity implements TextWatcher {

    /**
     * Message code and arg1 values passed from ResizeEditTextListener to SoftInputHandler.
     */
    private final int MSG_RESIZE = 999;
    private final int RESIZE_BIGGER = 0;
    private final int RESIZE_SMALLER = 1;
    private final int RESIZE_NOCHANGE = 2;
    /**
     * Allowed weighted length. afterTextChanged counts a char above 127 as 1 and any other char as
     * 0.5, so 140 wide chars or 280 narrow chars fit.
     */
    private static final int CHAR_MAX_NUM = 140;
    private ResizedEdittext mBlog;
    private ImageView mPicture, mDelete, mLeftCloud,mShowPic;
    private LayoutInflater mInflater;
    private View mWindow;
    private PopupMenu mMenu;
    /**
     * 主界面消息队列，根据分享结果给出提示
     */
    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Codes come from tweet and onClickRight: 0 means the post was rejected, 1 means the
            // text was empty, 2 means an exception on the worker thread, and 3 means the post went
            // through.
            int code = msg.what;
            switch (code) {
            case 0:
                Toast.makeText(TweetActivity.this, R.string.share_fail, Toast.LENGTH_SHORT)
                        .show();
                break;
            case 1:
                Toast.makeText(TweetActivity.this, R.string.not_null, Toast.LENGTH_SHORT)
                        .show();
                break;
            case 2:
                Toast.makeText(TweetActivity.this, R.string.error_network_connect,
                        Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(TweetActivity.this.getApplicationContext(),
                        R.string.share_send_success, Toast.LENGTH_LONG).show();
                // Only success closes the screen; the other codes leave the text in place so the
                // user can try again.
                finish();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    private String mPath;
    private String mInfo;
    private Bitmap mBitmap;
    private SoftInputHandler mHandler = new SoftInputHandler();
    private TextView mRemainNum;
    /**
     * Weighted length of the current text. beforeTextChanged resets it and afterTextChanged sums
     * it again, so each edit recounts from zero rather than adding to the old total.
     */
    private double mCharNum = 0;
    private int mColor;
    /**
     * True while the text is over the limit, so the full-content toast fires only on the edit that
     * crosses the limit and not on every later keystroke.
     */
    private boolean mOverFlow = false;
    private Radio radio;
    private static String radioWebHost = "http://m.weibo.cn/pubs/radio/play?";

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tweet);
        mInflater = getLayoutInflater();
        initTitle();

        //获取电台信息，构建微博内容
        radio = (Radio) getIntent().getSerializableExtra("radio");
        mInfo = getWeiboInfoFromRadio();
        //获取图片路径，构建BitMap
        mPath = getIntent().getStringExtra("picture_path");
        if (mPath != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Decodes at half width and half height, so an 800x600 file becomes a 400x300 bitmap
            // using a quarter of the memory.
            opts.inSampleSize = 2;
            opts.inJustDecodeBounds = false;
            mBitmap = BitmapFactory.decodeFile(mPath, opts);
        }

        //构造微博内容部分
        mBlog = (ResizedEdittext) findViewById(R.id.et_mblog);
        mBlog.setText(mInfo);
        mBlog.addTextChangedListener(this);
        mBlog.setOnResizeListener(new ResizeEditTextListener());

        //构造图片部分
        mPicture = (ImageView) findViewById(R.id.iv_picture);
        if (mBitmap != null) {
            mPicture.setImageBitmap(mBitmap);
        }
        // Tapping the thumbnail opens the full-screen popup through ShowWindowListener.
        mPicture.setOnClickListener(new ShowWindowListener());

        //构造 剩余字数显示部分
        mRemainNum = (TextView) findViewById(R.id.tv_text_limit);

        //构造清除文字部分
        mDelete = (ImageView) findViewById(R.id.iv_delete);
        mDelete.setOnClickListener(new DeleteWordsListener());
        //构造popupwindow部分
        mLeftCloud = (ImageView) findViewById(R.id.tweet_left_cloud);
        // The popup view is inflated once here and reused by each PopupMenu that
        // ShowWindowListener creates; its image shares mBitmap with the thumbnail.
        mWindow = getLayoutInflater().inflate(R.layout.vw_popupwindow, null);
        mShowPic = (ImageView) mWindow.findViewById(R.id.window_show);
        if(mBitmap !=null){
            mShowPic.setImageBitmap(mBitmap);
        }

        mShowPic.setOnClickListener(new HideWindowListener());
        // 记录默认字体颜色
        mColor = mRemainNum.getCurrentTextColor();
        //设置默认字数，因为是自动填充，所以不会触发AfterTextChanged()
        afterTextChanged(mBlog.getText());
    }

    /**
     * 构建微博原始内容
     * @return 微博内容
     */
    private String getWeiboInfoFromRadio() {
        // Returns an empty string when no Radio extra was passed. Otherwise it joins the intro,
        // the station info with two long station names shortened, the program name, the host
        // mentions, a station link built from provinceSpell and domain, and the download link.
        StringBuffer tweetContent = new StringBuffer();
        if (radio != null) {
            tweetContent.append("我正在使用#微电台#客户端收听");
            String info = radio.info;
            if(info != null){
                info = info.replace("中央人民广播电台", "CNR ").
                        replace("中国国际广播电台", "CRI ");
                tweetContent.append(info);
            }
            if (radio.programName != null) {
                tweetContent.append("的" + radio.programName + "节目");
            }
            String djs = getDjStringByNames(getDjNamesFromRadio(radio));
            // With no hosts the mention string is empty, so the extra space before it is skipped.
            if(!"".equals(djs)){
                tweetContent.append(" " + djs);
            }    
            tweetContent.append(" ");
            tweetContent.append("http://radio.weibo.com/");
            tweetContent.append(radio.provinceSpell);
            tweetContent.append("/");
            tweetContent.append(radio.domain);
            tweetContent.append(" ");
            tweetContent.append("微电台客户端下载：http://radio.weibo.com/app");
        }
        Logger.debug("###"+tweetContent.toString());
        return tweetContent.toString();
    }

    /**
     * 根据一组主播名字构建微博内容
     * @param djNamesList 主播信息列表
     * @return 用户名字符串 用“@”连接
     */
    private String getDjStringByNames(ArrayList<String> djNamesList) {
        // Example: hosts a and b give "@a@b" with no separators between them; an empty list gives
        // an empty string.
        StringBuffer djStringBuffer = new StringBuffer();
        for (int i = 0; i < djNamesList.size(); i++) {
            djStringBuffer.append("@");
            djStringBuffer.append(djNamesList.get(i));
        }
        return djStringBuffer.toString();
    }

    /**
     * 获取节目的主播列表 
     */
    private ArrayList<String> getDjNamesFromRadio(Radio radio){
        ArrayList<String> array = new ArrayList<String>();
        // A radio without programInfo yields an empty list; otherwise the screen names are copied
        // in list order.
        ProgramInfo proInfo = radio.programInfo;
        if (proInfo != null) {
            ArrayList<DjInfo> djList = proInfo.diInfos;
            for (int i = 0; i < djList.size(); i++) {
                DjInfo djInfo = djList.get(i);
                array.add(djInfo.screenName);
            }
            return array;
        }
        return array;
    }
    /**
     * 计算剩余文字数
     */
    private void setRemainChar() {
        // Rounds the weighted count up before subtracting: 3 narrow chars weigh 1.5, count as 2
        // and leave 138.
        int num = (int) (CHAR_MAX_NUM - Math.ceil(mCharNum));
        // 如果输入字数超出，则以红色提醒
        if (num < 0) {
            // Example: 141 wide chars give -1, so the label shows the over_char text with 1 in
            // red. The toast appears only if the previous check was not already over the limit.
            if (mOverFlow == false) {
                Toast.makeText(TweetActivity.this, R.string.content_full, Toast.LENGTH_SHORT)
                        .show();
            }

            String overString = getString(R.string.over_char);
            mRemainNum.setText(String.format(overString, Math.abs(num)));
            mRemainNum.setTextColor(Color.RED);
            mOverFlow = true;
        } else {
            mRemainNum.setText(String.valueOf(num));
            mRemainNum.setTextColor(mColor);
            mOverFlow = false;
        }
    }

    /**
     * 初始化TitleBar
     */
    private void initTitle() {
        Button left = new Button(this);
        left.setBackgroundResource(R.drawable.title_left);
        left.setTextColor(Color.WHITE);
        left.setText(" 取消");
        left.setGravity(Gravity.CENTER);
        setTitleLeft(left);

        TextView middle = new TextView(this);
        middle.setTextColor(Color.WHITE);
        middle.setText("分享");
        middle.setTextSize(20);
        middle.setGravity(Gravity.CENTER);
        setTitleMiddle(middle);

        Button right = new Button(this);
        right.setBackgroundResource(R.drawable.title_right);
        right.setTextColor(Color.WHITE);
        right.setText("发布");
        right.setGravity(Gravity.CENTER);
        setTitleRight(right);
    }

    /**
     * 分享微博
     * @throws Exception 网络异常，授权异常，IO异常等 
     */
    private void tweet() throws Exception {
        // Sends the current text and the stored access token, together with the file at mPath, to
        // the upload endpoint. It runs on the worker thread from onClickRight, so it reaches the
        // UI only through mUIHandler.
        WeiboParameters weiboParameters = new WeiboParameters();
        weiboParameters.add("status",mBlog.getText().toString());
        weiboParameters.add("access_token", WeiBoInfo.xauth.mAccessToken);
        String result = NetUtil.postTweet(this, "https://upload.api.weibo.com/2/statuses/upload.json", weiboParameters, mPath);
        Logger.debug("result", "### result : " + result);
        // A result starting with 200 counts as success, and the picture file is deleted once it is
        // posted; any other result leaves the file in place for a retry.
        if (result.startsWith("200")) {
            if (mPath != null) {
                File file = new File(mPath);
                if(file.exists()){
                    file.delete();
                }
            }
            mUIHandler.sendEmptyMessage(3);
        } else {
            mUIHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onClickRight() {
        // The network call runs off the main thread. Any exception from tweet, including network
        // and authorization failures, is turned into code 2.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                try {
                    // Empty text is not sent; code 1 asks the user to enter something.
                    if (mBlog.getText().toString() != null && mBlog.getText().toString().length() != 0) {
                        tweet();
                    }else{
                        mUIHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    Logger.debug("error", "### error : " + e.getMessage());
                    mUIHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    @Override
    public void onClickLeft() {
        // Cancel discards the picture file before leaving the screen.
        if (mPath != null) {
            File file = new File(mPath);
            if(file.exists()){
                file.delete();
            }
        }
        super.onClickLeft();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Reset before each edit so that afterTextChanged recounts the whole text from zero.
        mCharNum = 0;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * 计算所有字符串长度
     */
    @Override
    public void afterTextChanged(Editable s) {

        // Walks the full text on every change, so the work grows with the text length; the
        // resulting total feeds setRemainChar.
        int len = s.length();
        char[] text = new char[len];
        s.getChars(0, len, text, 0);
        // 如果是汉字ASCII大于127,则加1，否则加0.5
        for (char c : text) {
            if (c > 127) {
                mCharNum += 1;
            } else {
                mCharNum += 0.5;
            }
        }
        setRemainChar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open popup and stays on the screen. Otherwise it deletes the
            // picture file when a picture path exists, and finishes.
            if (mMenu != null) {
                mMenu.closeDialog();
                mMenu = null;
            } else if (mPath != null) {
                File file = new File(mPath);
                if (file != null && file.exists()) {
                    file.delete();
                }
                finish();
            } else {
                finish();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * 尺寸监听器，监听由软键盘弹出或收起导致的尺寸变化
     * @see ResizedEdittext.OnResizeListener
     */
    private class ResizeEditTextListener implements ResizedEdittext.OnResizeListener {

        @Override
        public void OnResize(int w, int h, int oldw, int oldh) {
            // Compares the new height with the old one. For example, a drop from 800 to 400 is
            // reported as smaller, which is the case where the soft keyboard has taken space.
            Message msg = new Message();
            msg.what = MSG_RESIZE;
            if (h < oldh) {
                msg.arg1 = RESIZE_SMALLER;
            } else if (h > oldh) {
                msg.arg1 = RESIZE_BIGGER;
            } else {
                msg.arg1 = RESIZE_NOCHANGE;
            }
            // Posts through SoftInputHandler, so the visibility change happens in a later pass of
            // the main queue rather than inside the layout callback.
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * 刷新主界面消息队列 
     * @see Handler
     */
    private class SoftInputHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RESIZE:
                // The side cloud shows when the box grows and hides when it shrinks; a size with
                // no change leaves it as it is.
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
    /**
     * 清除图片GC 
     */
    @Override
    protected void onDestroy() {
        // The thumbnail and the popup image both use this bitmap, so it is recycled only here,
        // once the screen is being destroyed.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        super.onDestroy();
    }
    /**
     * 删除所有文字 
     * @see View.OnClickListener
     */
    private class DeleteWordsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // setText triggers the watcher as well. The explicit reset that follows leaves the
            // label at default_num and clears the overflow flag, so the next overflow shows its
            // toast again.
            mBlog.setText("");
            mRemainNum.setText(R.string.default_num);
            mCharNum = 0;
            mOverFlow = false;
        }
    }


    /**
     * 展示一个popupwindow，隐藏软键盘
     * @see #onClick
     */
    private class ShowWindowListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // 隐藏输入状态下的软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden first so the full-screen popup covers the layout. mMenu is
            // kept so that back or a tap on the image can close the popup.
            imm.hideSoftInputFromWindow(mBlog.getWindowToken(), 0);
            mMenu = new PopupMenu(mWindow);
            mMenu.showDialogFullScreen(TweetActivity.this, findViewById(R.id.tweet_ll));
        }
    }

    /**
     * 隐藏popupwindow
     * @see View.OnClickListener
     */
    private class HideWindowListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clearing mMenu lets onKeyDown finish on the next back press instead of closing a
            // popup.
            if (mMenu != null) {
                mMenu.closeDialog();
                mMenu = null;
            }
        }
    }

}
