package com.sina.radio.net;

import android.content.Context;

import com.sina.radio.model.WeiboParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP clients and plain requests of the app: GETs of JSON and images, Weibo status posts.
 */
public class NetUtil {
	private static final int TIMEOUT_CONNECTION = 5000;
	private static final int TIMEOUT_SOCKET = 20000;
	private static final String BOUNDARY = "7cd4a6d158c";

	/**
	 * A client for http and https (the JVM's trusted certificates), with timeouts. Its pool opens
	 * a new connection while an answer that was not read to its end still holds one.
	 */
	public static HttpClient initHttpClient(Context context) {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
		HttpClientParams.setConnectionManagerTimeout(params, TIMEOUT_CONNECTION);
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null && proxyHost.length() != 0) {
			int port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, port));
		}
		return new DefaultHttpClient(new PoolingClientConnectionManager(), params);
	}

	/** The thread pool's client: the same client, which speaks https as well. */
	public static HttpClient getSslHttpClient(Context context) {
		return initHttpClient(context);
	}

	/** The body of a GET; an IOException when no 200 answer comes. */
	public static String getUrl(Context context, String url) throws IOException {
		return new String(get(context, url), "UTF-8");
	}

	/** The body of a GET as a stream; an IOException when no 200 answer comes. */
	public static InputStream getIsFromUrl(Context context, String url) throws IOException {
		return new ByteArrayInputStream(get(context, url));
	}

	private static byte[] get(Context context, String url) throws IOException {
		HttpClient client = initHttpClient(context);
		try {
			HttpGet request = new HttpGet(url);
			String proxyAuth = ApnUtil.userProxy(context);
			if (proxyAuth != null) {
				request.setHeader("Proxy-Authorization", proxyAuth);
			}
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			if (status != 200) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			return body;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Posts a status: multipart with the picture as part "pic" when picPath is given, form-encoded
	 * otherwise. Returns the HTTP status followed by the body, e.g. "200{...}".
	 */
	public static String postTweet(Context context, String url, WeiboParameters params, String picPath)
			throws IOException {
		HttpPost post = new HttpPost(url);
		if (picPath == null) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> e : params.getParams().entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} else {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, String> e : params.getParams().entrySet()) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n").getBytes("UTF-8"));
				body.write(String.valueOf(e.getValue()).getBytes("UTF-8"));
				body.write("\r\n".getBytes("UTF-8"));
			}
			File pic = new File(picPath);
			String type = picPath.endsWith(".jpg") || picPath.endsWith(".jpeg") ? "image/jpeg" : "image/png";
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
					+ pic.getName() + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(pic);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					body.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
			entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
			post.setEntity(entity);
		}
		HttpClient client = initHttpClient(context);
		try {
			HttpResponse response = client.execute(post);
			return response.getStatusLine().getStatusCode()
					+ EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
