/*
 * Keeps the app's station data in memory: areas, per-province radio lists, category names, program
 * lists, appointments, and top, hot and favourite radios. All of it sits in static collections
 * reached through one shared instance. The cache is filled either by initCache from the local
 * database or by RadiosAndAreasBuilder from JSON, and both store each Area before calling
 * addNormalAreaId, which needs that area's sort value. Getters hand out the live collections
 * rather than copies, so a change one caller makes is seen by every other user of the cache.
 */
package com.sina.radio.data;

import android.content.Context;

import com.sina.radio.model.Area;
import com.sina.radio.model.ProgramInfo;
import com.sina.radio.model.Radio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public final class RadioDataCache {

	private static final RadioDataCache INST = new RadioDataCache();

	/**
	 * key:category value:provinceId
	 */
	private static final HashMap<String, Integer> sCategory = new HashMap<String, Integer>(4);

	/**
	 * key:provinceId
	 */
	private static final HashMap<Integer, Area> sAreas = new HashMap<Integer, Area>();

	/**
	 * key:provinceId
	 */
	private static HashMap<Integer, ArrayList<Radio>> sRadios = new HashMap<Integer, ArrayList<Radio>>();

	/**
	 * 普通省级area的id,按照area的sort排序
	 */
	private static final LinkedList<Integer> sNormalAreaIds = new LinkedList<Integer>();

	/**
	 * Holds the sort value of the entry at the same index in sNormalAreaIds, kept in ascending
	 * order so addNormalAreaId can find where a new area belongs.
	 */
	private static final LinkedList<Integer> sNormalAreaIdsSort = new LinkedList<Integer>();

	/**
	 * key:radioId
	 */
	private static final HashMap<String, ArrayList<ProgramInfo>> sPrograms = new HashMap<String, ArrayList<ProgramInfo>>();

	/**
	 * Appointments keyed by the id string the caller passes to setAppointment and delAppointment.
	 */
	private static final HashMap<String, ProgramInfo> sAppointment = new HashMap<String, ProgramInfo>();

	private static final ArrayList<Radio> sTopRadios = new ArrayList<Radio>();

	private static final ArrayList<Radio> sHotRadios = new ArrayList<Radio>();

	/**
	 * Keyed by rid, so adding a second radio with the same rid replaces the first.
	 */
	private static final HashMap<Integer /* rid */, Radio> sFavouriteRadios = new HashMap<Integer, Radio>();

	private RadioDataCache() {
	}

	public static RadioDataCache getInstance() {
		return INST;
	}

	public ArrayList<Radio> getSpecRadios(int provinceId) {
		return sRadios.get(provinceId);
	}

	public void setSpecRadios(int provinceId, ArrayList<Radio> radios) {
		sRadios.put(provinceId, radios);
	}

	public void clearSpecRadios() {
		// Empties each province's list but keeps its key, so afterwards getSpecRadios returns an
		// empty list rather than null for provinces already seen.
		for (int pid : sRadios.keySet()) {
			if (sRadios.get(pid) != null)
				sRadios.get(pid).clear();
		}
	}

	public void clearTopRadios() {
		if (sTopRadios != null) {
			sTopRadios.clear();
		}
	}

	public void clearHotRadios() {
		if (sHotRadios != null) {
			sHotRadios.clear();
		}
	}

	public Area getSpecArea(int provinceId) {
		return sAreas.get(provinceId);
	}

	public void setSpecArea(int provinceId, Area area) {
		sAreas.put(provinceId, area);
	}

	public HashMap<String, Integer> getCategory() {
		return sCategory;
	}

	public void setCategory(String category, int provinceId) {
		// The first write wins: later calls with the same category name are ignored, even when
		// they pass a different province id.
		if (!sCategory.containsKey(category)) {
			sCategory.put(category, provinceId);
		}

	}

	public HashMap<String, ArrayList<ProgramInfo>> getPrograms() {
		return sPrograms;
	}

	public void setPrograms(String radioId, ArrayList<ProgramInfo> programs) {
		sPrograms.put(radioId, programs);
	}

	public HashMap<String, ProgramInfo> getAppointment() {
		return sAppointment;
	}

	public void setAppointment(String id, ProgramInfo info) {
		sAppointment.put(id, info);
	}

	public void delAppointment(String id) {
		sAppointment.remove(id);
	}

	public void addTopRadios(Radio radio) {
		sTopRadios.add(radio);
	}

	public ArrayList<Radio> getTopRadios() {
		return sTopRadios;
	}

	public void addHotRadios(Radio radio) {
		sHotRadios.add(radio);
	}

	public ArrayList<Radio> getHotRadios() {
		return sHotRadios;
	}

	public void addFavouriteRadios(Radio radio) {
		sFavouriteRadios.put(radio.rid, radio);
	}

	public HashMap<Integer, Radio> getFavouriteRadios() {
		return sFavouriteRadios;
	}

	public void addNormalAreaId(int provinceId) {
		// Duplicate ids are ignored, and an id with no Area stored yet is dropped, so setSpecArea
		// must come first.
		if (sNormalAreaIds.contains(provinceId)) {
			return;
		}
		Area area = sAreas.get(provinceId);
		if (area == null) {
			return;
		}

		int sort = area.sort;
		int i = 0;
		// Stops at the first stored sort greater than the new one. With sorts 1, 3, 5 and a new
		// sort of 3, the loop stops at index 2, giving 1, 3, 3, 5, so equal sorts go after
		// existing ones. Both lists take the insert at the same index so they stay aligned.
		for (i = 0; i < sNormalAreaIdsSort.size(); i++) {
			if (sort < sNormalAreaIdsSort.get(i)) {
				break;
			}
		}
		sNormalAreaIdsSort.add(i, sort);
		sNormalAreaIds.add(i, provinceId);
	}

	public LinkedList<Integer> getNormalAreaIds() {
		return sNormalAreaIds;
	}

	public void initCache(Context ctx) {
		// CATEGORY_PIDS and CATEGORYS are used as parallel arrays: a province whose id sits at
		// index i gets the category name at that same index.
		int[] pids = Constants.CATEGORY_PIDS;
		RadioProvider mProvider = new RadioProvider(ctx);
		ArrayList<Area> areas = mProvider.getAreas();
		for (Area mArea : areas) {
			int pid = mArea.provinceId;
			int i;
			RadioDataCache.getInstance().setSpecArea(pid, mArea);
			for (i = 0; i < pids.length; i++) {
				if (pid == pids[i]) {
					RadioDataCache.getInstance().setCategory(Constants.CATEGORYS[i], pid);
					break;
				}
			}
			// No match was found and the loop ran to its end, leaving i equal to the array length.
			if (i == pids.length) { // 不在分类列表中,作为普通地区
				RadioDataCache.getInstance().setCategory("传统电台", Constants.CATEGORY_NORMAL_PID);
				RadioDataCache.getInstance().addNormalAreaId(pid);
			}
			ArrayList<Radio> list = mProvider.getRadiosByProvinceId(pid);
			RadioDataCache.getInstance().setSpecRadios(pid, list);
		}
	}

	/**
	 * Finds the cached Radio with the same rid in the list for the argument's province. Returns
	 * null for a null argument, for a province with no list, or when no rid matches.
	 */
	public Radio getCacheRadio(Radio mRadio) {
		if (mRadio == null) {
			return null;
		}
		Radio cacheRadio = null;
		ArrayList<Radio> proRadios = RadioDataCache.getInstance().getSpecRadios(mRadio.provinceId);
		if (proRadios == null) {
			return null;
		}
		for (int i = 0; i < proRadios.size(); i++) {
			Radio mRadio2 = proRadios.get(i);
			if (mRadio2.rid == mRadio.rid) {
				cacheRadio = mRadio2;
				break;
			}
		}
		return cacheRadio;
	}

	/**
	 * Replaces the whole province map, so lists stored earlier through the other setSpecRadios are
	 * no longer reached here.
	 */
	public void setSpecRadios(HashMap<Integer, ArrayList<Radio>> map) {
		sRadios = map;
	}

}
