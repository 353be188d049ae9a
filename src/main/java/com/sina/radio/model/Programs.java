/*
 * Parses one station's daily schedule: rid, day, topic, an error code and a program_info array
 * turned into ProgramInfo objects in array order.
 */
package com.sina.radio.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Programs implements Serializable {
	private static final long serialVersionUID = 3654280928403442567L;

	public String rid;
	public String day;
	public String topic;
	public int errorCode = 0;
	public final ArrayList<ProgramInfo> programInfos = new ArrayList<ProgramInfo>();

	public Programs(String jsonStr) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonStr);
		constructJson(jsonObj);
	}

	public Programs(JSONObject jsonObj) {
		constructJson(jsonObj);
	}

	private void constructJson(JSONObject jsonObj) {
		errorCode = jsonObj.optInt("error_code");
		rid = jsonObj.optString("rid");
		day = jsonObj.optString("day");
		topic = jsonObj.optString("topic");
		JSONArray pIArray = jsonObj.optJSONArray("program_info");
		if (pIArray != null) {
			for (int i = 0; i < pIArray.length(); i++) {
				JSONObject obj = pIArray.optJSONObject(i);
				ProgramInfo info = new ProgramInfo(obj);
				// Each program gets the envelope's rid, replacing the one it parsed. rid must be a
				// decimal string, e.g. "99" gives 99; otherwise, including an absent key (empty
				// string), parseInt throws NumberFormatException. This runs only inside the loop,
				// so an empty or missing program_info never parses rid.
				info.rid = Integer.parseInt(rid);
				programInfos.add(info);
			}
		}
	}
}
