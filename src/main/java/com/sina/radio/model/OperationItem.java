/*
 * Describes one operations entry parsed from JSON, with every field kept as a string, even
 * numeric-looking ones such as rid, province_id and sort; Operations builds these from its result
 * array.
 */
package com.sina.radio.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationItem implements Serializable{
	private static final long serialVersionUID = -1030978644207865017L;
	public String name;
	public String rid;
	public String province_id;
	public String s_time;
	public String e_time;
	public String p_url;
	public String r_url;
	public String sort;
	
	/**
	 * The text is parsed first, so malformed JSON throws JSONException before any field is set.
	 */
	public OperationItem(String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		constructJson(jsonObj);
	}

	public OperationItem(JSONObject jsonObj) {
		constructJson(jsonObj);
	}

	private void constructJson(JSONObject jsonObj) {
		name = jsonObj.optString("name");
		rid = jsonObj.optString("rid");
		province_id = jsonObj.optString("province_id");
		s_time = jsonObj.optString("s_time");
		e_time = jsonObj.optString("e_time");
		p_url = jsonObj.optString("p_url");
		r_url = jsonObj.optString("r_url");
		sort = jsonObj.optString("sort");
	}
}
