/*
 * Translates integer tokens into network requests for the radio screens. query, insert and delete
 * each re-read the weakly held Context and return null or 0 if it has been collected. Otherwise
 * they switch on the token; most cases pass the String array stored under "params", with a fixed
 * endpoint path, to the NetEngine singleton. The hot and top radio cases instead fetch JSON
 * through NetUtil and parse it into Radio objects here. A token with no matching case falls
 * through the switch and also yields null or 0.
 */
package com.sina.radio.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.radio.data.Constants;
import com.sina.radio.data.RadiosAndAreasBuilder;
import com.sina.radio.model.Radio;
import com.sina.radio.model.RadioList;
import com.sina.radio.model.UserInfo;
import com.sina.radio.model.VersionInfo;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.net.NetEngine;
import com.sina.radio.net.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioProcessor implements IProcessor {
	private static final String TAG = "RadioProcessor";

	/**
	 * Held weakly so this processor never keeps the Context alive; once it is cleared every
	 * operation does nothing and returns its empty value.
	 */
	private WeakReference<Context> mContextWeakRef;

	public RadioProcessor(Context context) {
		mContextWeakRef = new WeakReference<Context>(context);
	}

	@Override
	public Object query(int token, Bundle params) {
		Object results = null;
		Context context = mContextWeakRef.get();
		if (null != context) {
			NetEngine netEngine = NetEngine.getInstance();
			switch (token) {
			case Constants.Query.TOKEN_GET_FAVORITE:
				// params itself must not be null, since getStringArray is called on it directly; a
				// missing "params" key just passes null on to NetEngine.
				String[] Favoriteparams = params.getStringArray("params");
				RadioList radiolist = netEngine.netGetFavorite(context,
						"/collections.json", "", "", Favoriteparams);
				// A null RadioList from the engine leaves results null rather than an empty list,
				// so callers of this token must handle null.
				if (null != radiolist) {
					results = radiolist.getRadios();
				}
				break;

			case Constants.Query.TOKEN_GET_OPERATIONS:
				results = netEngine.netGetOperations(context);
				break;

			case Constants.Query.TOKEN_GET_RADIO_BATCH:
				String[] showBatchParams = params.getStringArray("params");
				RadioList showbatchlist = netEngine.netGetRadios(context,
						"/show_batch.json", "", "", showBatchParams);
				if (null != showbatchlist) {
					results = showbatchlist.getRadios();
				}
				break;

			case Constants.Query.TOKEN_GET_RADIO_BY_CITY:
				String[] areaParams = params.getStringArray("params");
				RadioList radiolistByCity = netEngine.netGetRadios(context,
						"/radios_by_city.json", "", "",
						areaParams);
				if (null != radiolistByCity) {
					results = radiolistByCity.getRadios();
				}
				break;

			case Constants.Query.TOKEN_GET_RADIOS:
				String[] radiosAreaParams = params.getStringArray("params");
				String radios_areas = netEngine.netGetRadiosAndAreas(context,
						"/radios.json", "", "",
						radiosAreaParams);

				RadiosAndAreasBuilder builder = new RadiosAndAreasBuilder(
						context);
				// The raw response string is the result, not parsed objects, and it is set only
				// after RadiosAndAreasBuilder.build succeeds, so a JSONException returns null even
				// though the string was fetched.
				try {
					builder.build(radios_areas);
					results = radios_areas;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Constants.Query.TOKEN_GET_HOT_RADIOS:
				Log.e("devlog", "TOKEN_GET_HOT_RADIOS");
				ArrayList<Radio> radios = new ArrayList<Radio>();
				try {
					String request_str = NetUtil
							.getUrl(
									context,
									"http://api.weibo.com/proxy/radio/show_current_hot_program.json?province_id=all&source=YOUR_APP_KEY");
					// For the three exception types caught below, the loop stops and the radios
					// parsed so far are returned, possibly an empty list but never null.
					JSONObject object = new JSONObject(request_str);
					JSONArray array = object.getJSONArray("radios");
					int count = array.length();
					for (int i = 0; i < count; i++) {
						JSONObject jobj = array.optJSONObject(i);
						Radio radio = new Radio();
						radio.rid = Integer.valueOf(jobj.optString("rid"));
						radio.programName = jobj.optString("program_name");
						radio.beginTime = jobj.optString("begintime");
						radio.endTime = jobj.optString("endtime");
						radio.name = jobj.optString("radio_name");
						radio.provinceId = Integer.valueOf(jobj
								.optString("province_id"));
						String url = jobj.optString("radio_url");
						// The prefix length is stripped from the station URL and the rest split on
						// '/', giving the province spelling then the domain; e.g. a remainder of
						// "beijing/fm1039" gives provinceSpell "beijing" and domain "fm1039".
						int len = "http://radio.weibo.com/".length();
						String subString = url.substring(len);
						String[] infos = subString.split("/");
						radio.provinceSpell = infos[0];
						radio.domain = infos[1];
						// "cfm" is replaced before the plain "fm" pass, and the replace is
						// case-sensitive, so "cfm101" becomes "CFM101" and is not touched again,
						// while "fm1039" becomes "FM1039".
						radio.domain = radio.domain.replace("cfm", "CFM");
						radio.domain = radio.domain.replace("fm", "FM");
						radio.domain = radio.domain.replace("am", "AM");
						// info joins the name and the normalized domain with '|', e.g. name
						// "Music" and domain "FM1039" give "Music|FM1039".
						radio.info = radio.name + "|" + radio.domain;
						radios.add(radio);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				results = radios;
				Log.e("devlog", "hot size: " + radios.size());
				break;
			case Constants.Query.TOKEN_GET_TOP_RADIOS:
				// Same parsing as the hot-program case but with no program name or times; for the
				// caught exceptions it also ends with a possibly empty list, never null.
				ArrayList<Radio> topRadios = new ArrayList<Radio>();
				try {
					String request_str = NetUtil
							.getUrl(
									context,
									"http://api.weibo.com/proxy/radio/show_hot_radio.json?source=YOUR_APP_KEY&province_id=all");
					JSONObject object = new JSONObject(request_str);
					JSONArray array = object.getJSONArray("radios");
					int count = array.length();
					for (int i = 0; i < count; i++) {
						JSONObject jobj = array.optJSONObject(i);
						Radio radio = new Radio();
						radio.rid = Integer.valueOf(jobj.optString("rid"));
						radio.name = jobj.optString("radio_name");
						radio.provinceId = Integer.valueOf(jobj
								.optString("province_id"));
						String url = jobj.optString("radio_url");
						int len = "http://radio.weibo.com/".length();
						String subString = url.substring(len);
						String[] infos = subString.split("/");
						radio.provinceSpell = infos[0];
						radio.domain = infos[1];
						radio.domain = radio.domain.replace("cfm", "CFM");
						radio.domain = radio.domain.replace("fm", "FM");
						radio.domain = radio.domain.replace("am", "AM");
						radio.info = radio.name + "|" + radio.domain;
						topRadios.add(radio);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				results = topRadios;
				break;
			case Constants.Query.TOKEN_GET_USER_INFO:
				// The URL is built from the static WeiBoInfo.xauth token and uid at the moment of
				// the query, so both must be set before this token is used.
				String url = "https://api.weibo.com/2/users/show.json?access_token="
						+ WeiBoInfo.xauth.mAccessToken
						+ "&uid="
						+ WeiBoInfo.xauth.mWeiboUid + "&source=YOUR_USER_APP_KEY";
				UserInfo userInfo = null;
				try {
					String request_str = NetUtil.getUrl(context, url);
					userInfo = new UserInfo(request_str);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// userInfo stays null when the fetch or the UserInfo constructor throws one of the
				// caught exceptions.
				results = userInfo;
				break;

			case Constants.Query.TOKEN_GET_APP_VERSION:
				VersionInfo info = null;
				InputStream inputStream = null;
				try {
					inputStream = NetUtil
							.getIsFromUrl(
									context,
									"http://update.example/mobile/radio/android/app_android_40012_0003.json?");
					info = new VersionInfo(inputStream);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// info stays null if opening the stream or building VersionInfo throws a caught
				// exception.
				results = info;
				break;
			}
		}
		return results;
	}

	@Override
	public int update(int token, Bundle params) {
		// No update operation exists; every token returns 0.
		return 0;
	}

	@Override
	public int insert(int token, Bundle params) {
		// Returns the result code from NetEngine.netFavorite, or 0 when the Context is gone or the
		// token is not TOKEN_ADD_FAVORITE.
		int results = 0;
		Context context = mContextWeakRef.get();
		if (null != context) {
			NetEngine netEngine = NetEngine.getInstance();
			switch (token) {
			case Constants.Add.TOKEN_ADD_FAVORITE:
				String[] params_add = params.getStringArray("params");
				results = netEngine.netFavorite(context,
						"/add_collection.json", "", "", params_add);
				Log.i(TAG, "add..." + results);
				break;
			}
		}
		return results;
	}

	@Override
	public int delete(int token, Bundle params) {
		// Uses the same netFavorite call as insert, differing only in the endpoint path; 0 when
		// the Context is gone or the token does not match.
		int results = 0;
		Context context = mContextWeakRef.get();
		if (null != context) {
			NetEngine netEngine = NetEngine.getInstance();
			switch (token) {
			case Constants.Delete.TOKEN_DEL_FAVORITE:
				String[] params_del = params.getStringArray("params");
				results = netEngine.netFavorite(context,
						"/destroy_collection.json", "", "",
						params_del);
				Log.i(TAG, "del..." + results);
				break;
			}
		}
		return results;
	}

}
