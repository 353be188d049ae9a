/*
 * Describes one scheduled program parsed from JSON: name, begin and end times, rid and its DJs.
 * Parsing also derives a display duration and a comma-joined string of DJ names. liveUrl,
 * provinceId and lastNotiDate are not read from the JSON and only change through the setters.
 * Programs overwrites rid with its own envelope value after construction.
 */
package com.sina.radio.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInfo implements Serializable {
	private static final long serialVersionUID = 3654280928403442567L;
	public String name;
	public String beginTime;
	public String endTime;
	public String duration;
	public String liveUrl;
	public int rid;
	public int provinceId;
	/**
	 * Starts as an empty string rather than null.
	 */
	public String lastNotiDate = "";
	
	/**
	 * Stays null when the no-argument constructor is used, since only parsing creates it.
	 */
	public StringBuffer djs;
	public final ArrayList<DjInfo> diInfos = new ArrayList<DjInfo>();

	public ProgramInfo(String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		constructJson(jsonObj);
	}

	public ProgramInfo(JSONObject jsonObj) {
		constructJson(jsonObj);
	}

	public ProgramInfo() {
	}

	private void constructJson(JSONObject jsonObj) {
		name = jsonObj.optString("program_name");
		beginTime = jsonObj.optString("begintime");
		endTime = jsonObj.optString("endtime");
		rid = jsonObj.optInt("rid");
		// For example "08:00" and "09:00" give "08:00 - 09:00"; missing keys give " - ".
		duration = beginTime + " - " + endTime;

		djs = new StringBuffer();
		JSONArray djInfoArray = jsonObj.optJSONArray("dj_info");
		if (djInfoArray != null) {
			for (int i = 0; i < djInfoArray.length(); i++) {
				JSONObject obj = djInfoArray.optJSONObject(i);
				DjInfo djInfo = new DjInfo(obj);
				diInfos.add(djInfo);
				djs.append(djInfo.screenName);
				// The separator goes after every name except the last, so names A, B, C give
				// "A,B,C".
				if(i !=  djInfoArray.length() - 1)
					djs.append(",");
			}
		}
	}

	public void setLiveUrl(String liveUrl) {
		this.liveUrl = liveUrl;
	}

	public void setLastNotiDate(String dateStr) {
		lastNotiDate = dateStr;
	}

	public void setProvinceId(int provinceId) {
		this.provinceId  = provinceId;
	}
}
