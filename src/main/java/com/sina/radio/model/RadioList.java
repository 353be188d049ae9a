/*
 * Turns a JSON array of station objects into Radio instances in array order. getRadios returns the
 * internal list itself, so changes made by a caller alter this object's contents.
 */
package com.sina.radio.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioList{
	private final ArrayList<Radio> mRadios = new ArrayList<Radio>();
	
	public RadioList(String jsonStr) throws JSONException {
		JSONArray jsonArray = new JSONArray(jsonStr);
		constructJson(jsonArray);
	}

	public RadioList(JSONArray jsonArray) {
		constructJson(jsonArray);
	}
	
		
	public ArrayList<Radio> getRadios() {
		return mRadios;
	}

	private void constructJson(JSONArray jsonArray){
		// A null array is accepted and leaves the list empty.
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.optJSONObject(i);
				Radio bean = new Radio(obj);
				mRadios.add(bean);
			}
		}
	}
}
