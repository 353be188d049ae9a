/*
 * Holds one radio station's metadata parsed from JSON; when a key is absent, string fields get an
 * empty string and numeric fields get 0. Parsing also writes shared static state: a station whose
 * rid is 99 stores its live URL in Constants.RADIO_HITFM_LIVEURL, so the last such station parsed
 * wins. beginTime, fm, programName, programInfo, saved and endTime are not touched by parsing and
 * keep their defaults unless assigned directly.
 */
package com.sina.radio.model;

import com.sina.radio.data.Constants;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Radio implements Serializable  {
	private static final long serialVersionUID = 3654280928403442637L;
	public String beginTime;
	public String fm;
	public String name;
	public String domain;
	public String info;
	public String tag;
	public String source;
	public String mu;
	public int recommend;
	public int online;
	public String upuid;
	public int firstOnlineTime;
	public String upTime;
	public String rightPicture;
	
	public String programName;
	public String intro;
	public int uid;
	public int provinceId;
	public String provinceSpell;
	public String feedRequire;
	public int searchType;
	public String url;
	/**
	 * Not filled by parsing; null until assigned.
	 */
	public ProgramInfo programInfo;
	/**
	 * Not filled by parsing; false until assigned.
	 */
	public boolean saved;
	public int programVisible;
	public String endTime;
	public int cityId;
	public String imgPath;
	public int adminUid;
	public String adminUrl;
	public String liveUrl;
	public int rid;
	
	
	public Radio() {
	}
	
	public Radio(String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		constructJson(jsonObj);
	}

	public Radio(JSONObject jsonObj) {
		constructJson(jsonObj);
	}
	
	private void constructJson(JSONObject jsonObj){
		rid = jsonObj.optInt("rid");
		name = jsonObj.optString("name");
		domain = jsonObj.optString("domain");
		info = jsonObj.optString("info");
		tag = jsonObj.optString("tag");
		source = jsonObj.optString("source");
		mu = jsonObj.optString("mu");
		recommend = jsonObj.optInt("recommend");
		upuid = jsonObj.optString("upuid");
		firstOnlineTime = jsonObj.optInt("first_online_time");
		upTime = jsonObj.optString("uptime");
		rightPicture = jsonObj.optString("right_picture");
		imgPath = jsonObj.optString("img_path");
		intro = jsonObj.optString("intro");
		uid = jsonObj.optInt("uid");
		url = jsonObj.optString("url");
		
		provinceId = jsonObj.optInt("province_id");
		provinceSpell = jsonObj.optString("province_spell");
		cityId = jsonObj.optInt("city_id");
		feedRequire = jsonObj.optString("feed_require");
		online = jsonObj.optInt("online");
		searchType = jsonObj.optInt("search_type");
		adminUid = jsonObj.optInt("admin_uid");
		adminUrl = jsonObj.optString("admin_url");
		programVisible = jsonObj.optInt("program_visible");
		// The live stream URL comes from the "http" key.
		liveUrl = jsonObj.optString("http");
		
		// Runs for every parse, including through RadioList, so parsing a list overwrites the
		// static value whenever a rid 99 entry is present.
		if(rid == 99)
			Constants.RADIO_HITFM_LIVEURL = liveUrl;
	}

	/**
	 * Lists only rid, domain, info, tag, uid, url, intro and liveUrl.
	 */
	@Override
	public String toString() {
		return "Radio , rid=" + rid + ", domain=" + domain + ", info=" + info
				+ ", tag=" + tag + ", uid=" + uid + ", url=" + url + ", intro="
				+ intro + ",liveUrl=" + liveUrl + "]";
	}
}
