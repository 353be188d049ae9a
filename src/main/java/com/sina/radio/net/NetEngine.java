package com.sina.radio.net;

import android.content.Context;
import android.util.Log;

import com.sina.radio.data.Constants;
import com.sina.radio.model.Operations;
import com.sina.radio.model.Programs;
import com.sina.radio.model.RadioList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests of the radio service (http://api.weibo.com/proxy/radio): each path with the
 * QueryParamsBuilder parameters [k1, v1, k2, v2, ...] as its query, answered as the model classes.
 * A request that fails gives null (0 for netFavorite). The two empty strings the callers pass
 * between path and parameters are not used.
 */
public class NetEngine {
	private static final String TAG = "NetEngine";
	private static final String BASE_URL = "http://api.weibo.com/proxy/radio";

	private static NetEngine sInstance;

	public static synchronized NetEngine getInstance() {
		if (sInstance == null) {
			sInstance = new NetEngine();
		}
		return sInstance;
	}

	/** The catalogue JSON text (areas and radios), "" when no answer came. */
	public String netGetRadiosAndAreas(Context context, String path, String unused1, String unused2,
			String[] params) {
		String body = get(path, params);
		return body == null ? "" : body;
	}

	public RadioList netGetRadios(Context context, String path, String unused1, String unused2,
			String[] params) {
		return getRadioList(path, params);
	}

	public RadioList netGetFavorite(Context context, String path, String unused1, String unused2,
			String[] params) {
		return getRadioList(path, params);
	}

	public Programs netGetPrograms(Context context, String path, String unused1, String unused2,
			String[] params) {
		String body = get(path, params);
		try {
			return body == null ? null : new Programs(body);
		} catch (JSONException e) {
			Log.e(TAG, path + ": " + e);
			return null;
		}
	}

	/** The result code of a favourite change: >0 done, -5 already saved, -6 limit reached, 0 no answer. */
	public int netFavorite(Context context, String path, String unused1, String unused2, String[] params) {
		String body = get(path, params);
		try {
			return body == null ? 0 : new JSONObject(body).optInt("result");
		} catch (JSONException e) {
			Log.e(TAG, path + ": " + e);
			return 0;
		}
	}

	/** The banners (Constants.OPERATION_URL). */
	public Operations netGetOperations(Context context) {
		HttpResponseInfo res = httpGet(null, Constants.OPERATION_URL, null, null, true);
		try {
			return res.getStatusCode() == 200 ? new Operations(res.getBody()) : null;
		} catch (JSONException e) {
			Log.e(TAG, "operations: " + e);
			return null;
		}
	}

	private RadioList getRadioList(String path, String[] params) {
		String body = get(path, params);
		try {
			return body == null ? null : new RadioList(new JSONObject(body).optJSONArray("radios"));
		} catch (JSONException e) {
			Log.e(TAG, path + ": " + e);
			return null;
		}
	}

	private String get(String path, String[] params) {
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		for (int i = 0; params != null && i + 1 < params.length; i += 2) {
			query.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		HttpResponseInfo res = httpGet(null, BASE_URL + path, query, null, true);
		return res.getStatusCode() == 200 ? res.getBody() : null;
	}

	/**
	 * A GET of url with the parameters as its query and the headers given; a new client when
	 * client is null. The body is read only when readBody is set. Status 0 when no answer came.
	 */
	public static HttpResponseInfo httpGet(HttpClient client, String url, List<NameValuePair> params,
			List<NameValuePair> headers, boolean readBody) {
		boolean own = client == null;
		if (own) {
			client = NetUtil.initHttpClient(null);
		}
		if (params != null && params.size() != 0) {
			String query = URLEncodedUtils.format(params, "UTF-8");
			if (url.endsWith("?") || url.endsWith("&")) {
				url += query;
			} else {
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
		}
		HttpGet request = new HttpGet(url);
		if (headers != null) {
			for (NameValuePair header : headers) {
				request.addHeader(header.getName(), header.getValue());
			}
		}
		try {
			HttpResponse response = client.execute(request);
			String body = null;
			if (readBody) {
				body = EntityUtils.toString(response.getEntity(), "UTF-8");
			} else {
				EntityUtils.consume(response.getEntity());
			}
			return new HttpResponseInfo(response.getStatusLine().getStatusCode(), body);
		} catch (IOException e) {
			Log.e(TAG, url + ": " + e);
			return new HttpResponseInfo(0, null);
		} finally {
			if (own) {
				client.getConnectionManager().shutdown();
			}
		}
	}
}
