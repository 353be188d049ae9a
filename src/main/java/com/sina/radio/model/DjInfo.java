/*
 * Holds a DJ's uid, link and screen name parsed from JSON; ProgramInfo builds one per dj_info
 * element and joins the screen names.
 */
package com.sina.radio.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DjInfo implements Serializable {
	private static final long serialVersionUID = 3654280928403442569L;
	public String uid;
	public String url;
	public String screenName;

	public DjInfo(String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		constructJson(jsonObj);
	}

	public DjInfo(JSONObject jsonObj) {
		constructJson(jsonObj);
	}

	/**
	 * optString gives an empty string for absent keys.
	 */
	private void constructJson(JSONObject jsonObj) {
		uid = jsonObj.optString("uid");
		url = jsonObj.optString("url");
		screenName = jsonObj.optString("screen_name");
	}
}
