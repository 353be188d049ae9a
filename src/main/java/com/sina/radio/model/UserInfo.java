/*
 * Holds a user's screen name and portrait URL parsed from JSON; absent keys yield empty strings.
 */
package com.sina.radio.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 378624377846263060L;
	public String screen_name;
	public String portrait_url;

	public UserInfo(String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		constructJson(jsonObj);
	}

	public UserInfo(JSONObject jsonObj) {
		constructJson(jsonObj);
	}

	private void constructJson(JSONObject jsonObj) {
		screen_name = jsonObj.optString("screen_name");
		// The portrait URL comes from the profile_image_url key.
		portrait_url = jsonObj.optString("profile_image_url");
	}
}
