/*
 * Builds a province entry from JSON text or an already parsed object, reading id, name and sort
 * order into public fields.
 */
package com.sina.radio.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Area implements Serializable {
	private static final long serialVersionUID = 3654280928403442669L;
	
	public int provinceId;
	public String provinceName;
	public int sort;

	public Area(String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		constructJson(jsonObj);
	}
	
	public Area(){
		
	}
	
	public Area(JSONObject jsonObj) {
		constructJson(jsonObj);
	}
	private void constructJson(JSONObject jsonObj){
		provinceId = jsonObj.optInt("province_id");
		provinceName = jsonObj.optString("province_name");
		// sort is read as a string and then parsed, so "3" becomes 3; an absent key gives an empty
		// string, which Integer.valueOf rejects with NumberFormatException.
		sort = Integer.valueOf(jsonObj.optString("sort"));
	
	}
	
	@Override
	public String toString() {
		return "Area [ provinceId=" + provinceId + ", provinceName="
				+ provinceName + ", sort=" + sort +  "]";
	}
}
