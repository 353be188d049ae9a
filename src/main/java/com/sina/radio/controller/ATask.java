/*
 * Abstract base for units of work that carry a priority, a type code, a URL, an id and a listener,
 * plus the shared constant tables for priorities, result codes and request types. Subclasses do
 * the actual work in run() or run(HttpClient) and report back through the listener.
 */
package com.sina.radio.controller;

import org.apache.http.client.HttpClient;

public abstract class ATask {
	/**
	 * The values don't rank by urgency (HIGH 1, NORMAL 0, BACK_RUNNING 2), so compare against the
	 * named constants rather than by size.
	 */
	public final static int HIGH_LEVEL         = 1;
	public final static int NORMAL_LEVEL       = 0;
	public final static int BACK_RUNNING_LEVEL = 2;
	
	/**
	 * TASK_OK equals HTTP 200, so a raw HTTP status can travel in the same code space. The other
	 * results are 1 to 3, which no HTTP status uses.
	 */
	public final static int TASK_OK        = 200;
	public final static int TASK_NETWORK_ERR = 1;
	public final static int TASK_ERR       = 2;
	public final static int TASK_NOMORE    = 3;
	
	/**
	 * Request-type codes are not contiguous and come in groups (1–33, 71–72, 110–111, 122–123,
	 * 201–206). A new code must not reuse any existing value.
	 */
	public final static int REQ_TYPE_GET_NEWS_HTTP = 1;
	public final static int REQ_TYPE_GET_PIC_HTTP  = 2;
	public final static int REQ_TYPE_GET_NEWS = 3;
	public final static int REQ_TYPE_UPDATE_NEWS = 4;
	public final static int REQ_TYPE_ADD_NEWS = 5;
	public final static int REQ_TYPE_GET_WEATHER = 6;
	public final static int REQ_TYPE_GET_DISCUSS = 7;
	public final static int REQ_TYPE_GET_PIC_LIST = 8;
	/**
	 * These two are the values set through setType; DownLoadTask sets TYPE_LOAD_PIC.
	 */
	public final static int TYPE_LOAD_PIC = 110;
	public final static int TYPE_GET_XML  = 111;
	public final static int REQ_TYPE_STORE_PIC = 10;
	public final static int REQ_TYPE_GET_NEWS_CONTENT = 11;
	public final static int REQ_TYPE_STORE_ITEM = 12;
	public final static int REQ_TYPE_GET_DISCUSS_HTTP = 13;
	public final static int REQ_TYPE_SEND_DISCUSS = 14;
	public final static int REQ_TYPE_WEIBO_LOGIN = 15;
	public final static int REQ_TYPE_SEND_WEIBO = 16;
	public final static int REQ_TYPE_SEND_SUGGEST = 17; //发送意见反馈
	public final static int REQ_TYPE_UPDATE_PIC_LIST = 18;
	public final static int REQ_TYPE_ADD_PIC_LIST = 19;
	
	public final static int REQ_TYPE_GET_DISCUSS_NUMBER = 71;//获取评论数目
	public final static int REQ_TYPE_GET_LIST_DISCUSS_NUMBER = 72;//获取列表中最新的评论数目
	
	public final static int REQ_TYPE_GET_NEWS_SUBJECT = 20;
	public final static int REQ_TYPE_GET_NEWS_SUBJECT_SUB = 21;
	public final static int REQ_TYPE_GET_GPS_CITY = 24;//gps定位获取城市
	public final static int REQ_TYPE_GET_FOCUS_NEWS = 25;//获取焦点新闻
	public final static int REQ_TYPE_GET_RECOMMEND_NEWS = 26;//获取推荐新闻
	public final static int REQ_TYPE_UPDATE_FOCUS_NEWS = 27;//update焦点新闻
	//离线新闻下载相关
	public final static int REQ_TYPE_GET_OFFLINE_NEWS = 28;
	public final static int REQ_TYPE_GET_OFFLINE_PIC_LIST = 29;
	public final static int REQ_TYPE_GET_OFFLINE_PIC = 30;
	
	public final static int REQ_TYPE_WEIBO_GET_FOLLOWING = 31;//获取关注列表
	public final static int REQ_TYPE_GET_USER_NAME = 32;   //获取username
	public final static int REQ_TYPE_SEND_STATISTICS = 33; //发送统计
	
	public final static int REQ_TYPE_CHECK_UPDATE_AUTO = 122;
	public final static int REQ_TYPE_CHECK_UPDATE_MANUAL = 123;
	
	public final static int REQ_TYPE_PUSH_ADD = 201;
	public final static int REQ_TYPE_PUSH_DELETE = 202;
	public final static int REQ_TYPE_PUSH_HISTORY = 203;
	public final static int REQ_TYPE_PUSH_REGISTER = 204; //推送服务注册
	public final static int REQ_TYPE_GET_WEIBO_UID = 205;          // 获取微博UID
	
	public final static int REQ_TYPE_GET_AD_POS = 206; // 获取广告位信息
	
	/**
	 * A new task is NORMAL_LEVEL and TYPE_GET_XML until a setter changes it. The URL and id start
	 * as null.
	 */
	private int    mPriority = NORMAL_LEVEL;
	private int    mType = TYPE_GET_XML;
	private String mUrl = null;
	private String mId = null;
	/**
	 * Protected, so subclasses can read it directly. DownLoadTask does that, while
	 * AuthenticationTask goes through getListener.
	 */
	protected ITaskListener mListener = null;
	
	/**
	 * Both subclasses here leave run() empty and do their work in run(HttpClient). When that
	 * client is null, each builds its own.
	 */
	public abstract void run();
    public abstract void run(HttpClient aHttpClient);
	
	public int getPriority() {
		return mPriority;
	}
	
	public void setPriority(int aPriority) {
		mPriority = aPriority;
	}
	
	public int getType() {
		return mType;
	}
	
	public void setType(int aType) {
		mType = aType;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public ITaskListener getListener() {
		return mListener;
	}
	
	public void setListener(ITaskListener aListener) {
		mListener = aListener;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}
}
