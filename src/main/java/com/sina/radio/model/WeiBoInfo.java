/*
 * Carries an HTTP status code, defaulting to 200, plus error details for a Weibo call. Each getter
 * for the string error fields replaces a null value with an empty string and stores it. After
 * that, the field stays non-null until a setter writes null again.
 */
package com.sina.radio.model;

import com.sina.radio.util.XAuth;

/**
 * 对应于Weibo的错误信息封装成的类
 */
public class WeiBoInfo {
	
	/**
	 * One static instance shared by all WeiBoInfo objects, built with four null arguments.
	 */
	public static XAuth xauth = new XAuth(null, null, null, null);	
	/**
	 * Public fields, so code can bypass the accessors; errorMessage has no getter or setter.
	 */
	public  int statusCode = 200;
	public  String errorMessage = null;
	
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * 出错码
	 **/
	private String error;
	/**
	 * 错误代码
	 **/
	private String error_code;
	/**
	 * 请求的接口
	 */
	private String request;
	/**
	 * 出错的接口地址
	 */
	private String error_uri;
	/**
	 * 错误详细信息
	 **/
	private String error_description;

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		if (this.error == null) {
			this.error = "";
		}
		return error;
	}

	public void setError_code(String error_code) {
		this.error_code = error_code;
	}

	public String getError_code() {
		if (this.error_code == null) {
			this.error_code = "";
		}
		return error_code;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getRequest() {
		if (this.request == null) {
			this.request = "";
		}
		return request;
	}

	public void setError_uri(String error_uri) {
		this.error_uri = error_uri;
	}

	public String getError_uri() {
		if (this.error_uri == null) {
			this.error_uri = "";
		}
		return error_uri;
	}

	public void setError_description(String error_description) {
		this.error_description = error_description;
	}

	public String getError_description() {
		if (this.error_description == null) {
			this.error_description = "";
		}
		return error_description;
	}
}
