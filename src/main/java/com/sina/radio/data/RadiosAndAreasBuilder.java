/*
 * Parses the server JSON of areas and radios, fills RadioDataCache with it and stores it in the
 * database through RadioProvider. Areas are handled first because addNormalAreaId looks up each
 * area to get its sort value. Radios are then grouped by province: those with the network category
 * id go into one list, and all others go into per-province lists whose ids are registered as
 * normal areas.
 */
package com.sina.radio.data;

import android.content.Context;

import com.sina.radio.model.Area;
import com.sina.radio.model.Radio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadiosAndAreasBuilder {

	private static final String TAG = "RadiosAndAreasBuilder";

	private RadioDataCache mDataCache = RadioDataCache.getInstance();

	private RadioProvider mProvider;

	public int version;

	public RadiosAndAreasBuilder(Context ctx) {
		mProvider = new RadioProvider(ctx);
	}

	public void build(String json) throws JSONException {
		
		JSONObject obj = new JSONObject(json);
		
		// optInt gives 0 when "version" is absent.
		version = obj.optInt("version");
		
		// areas
		JSONArray array = obj.optJSONArray("areas");
		ArrayList<Area> tmpAreas = new ArrayList<Area>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject area = array.optJSONObject(i);
			Area mArea = new Area(area);
			mDataCache.setSpecArea(mArea.provinceId, mArea);
			tmpAreas.add(mArea);
		}
		mProvider.insertAreas(tmpAreas);

		// radios
		int normalPid = -1;
		int netDianPid = -1;
		ArrayList<Radio> netRadios = null;
		HashMap<Integer, ArrayList<Radio>> tmpRadios = new HashMap<Integer, ArrayList<Radio>>();
		array = obj.optJSONArray("radios");
		for (int i = 0; i < array.length(); i++) {
			JSONObject radio = array.optJSONObject(i);
			Radio mRadio = new Radio(radio);
			int pid = mRadio.provinceId;
			if (pid == Constants.CATEGORY_NETWORK_PID) {// 网络电台
				if(netDianPid == -1){
					netDianPid = pid;
					mDataCache.setCategory("网络电台", netDianPid);
				}
				if(netRadios == null){
					netRadios = new ArrayList<Radio>();
				}
				netRadios.add(mRadio);
			} else {// 传统电台
				if(normalPid == -1){
					normalPid = pid;
					mDataCache.setCategory("传统电台", Constants.CATEGORY_NORMAL_PID);
				}
				mDataCache.addNormalAreaId(pid);
				ArrayList<Radio> normalRadios = tmpRadios.get(pid);
				if(normalRadios == null){
					normalRadios = new ArrayList<Radio>();
					tmpRadios.put(pid, normalRadios);
				}
				normalRadios.add(mRadio);
			}
		}
		// When no network radio is present, this stores a null list under key -1.
		tmpRadios.put(netDianPid, netRadios);
		// The new map replaces the cache's whole province map.
		mDataCache.setSpecRadios(tmpRadios);
		mProvider.insertRadios(netRadios);
		// Normal radios are written province by province in area sort order. Ids left from earlier
		// loads that have no list in the new map yield null, which insertRadios skips.
		LinkedList<Integer> pids = mDataCache.getNormalAreaIds();
		for(int pid : pids) {
			mProvider.insertRadios(mDataCache.getSpecRadios(pid));
		}
	}

	/**
	 * Scans the whole list comparing rids and returns true if any entry matches.
	 */
	public boolean isRadioExist(ArrayList<Radio> list, Radio radio) {
		boolean exist = false;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).rid == radio.rid) {
				exist = true;
			}
		}
		return exist;
	}
}
