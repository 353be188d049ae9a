/*
 * Parses a response envelope holding errno, errmsg and count plus a result array, turning each
 * array element into an OperationItem in array order.
 */
package com.sina.radio.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Operations implements Serializable{
	private static final long serialVersionUID = -4025487588872438187L;
	public int errno;
	public String errmsg;
	public int count;
	
	/**
	 * Final list filled only during construction, appended to in result-array order.
	 */
	public final ArrayList<OperationItem> items = new ArrayList<OperationItem>();
	
	public Operations(String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		constructJson(jsonObj);
	}

	public Operations(JSONObject jsonObj) {
		constructJson(jsonObj);		
	}
	
	private void constructJson(JSONObject jsonObj){
		errno = jsonObj.optInt("errno");
		errmsg =jsonObj.optString("errmsg");
		count = jsonObj.optInt("count");
		// optJSONArray returns null when result is absent or not an array, so the loop is skipped
		// and items stays empty; count is read separately and never checked against items.size().
		JSONArray resultArray = jsonObj.optJSONArray("result");
		if (resultArray != null) {
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject obj = resultArray.optJSONObject(i);
				OperationItem item = new OperationItem(obj);
				items.add(item);
			}
		} 
	}
}
