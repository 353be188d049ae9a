package com.sina.radio.controller;

import android.content.Context;
import android.util.Log;

import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.util.PostParameter;
import com.sina.radio.util.XAuth;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a form-encoded POST to the task URL and parses the JSON reply. Any access_token,
 * expires_in and uid found in it are written into the static WeiBoInfo.xauth, and the HTTP status
 * goes to the listener. Failures during the request become a 408 report through reportError. The
 * private multipart helpers build boundary-delimited parts from text values and image streams,
 * using the boundary constants.
 */
public final class AuthenticationTask extends ATask {
	
	
	/**
	 * MP_BOUNDARY opens each multipart part. END_MP_BOUNDARY adds the trailing "--" that closes
	 * the whole body.
	 */
	public static final String BOUNDARY = "7cd4a6d158c";
	public static final String END_MP_BOUNDARY = "--" + BOUNDARY + "--";
	public static final String MP_BOUNDARY = "--" + BOUNDARY;

	public static final String METHOD_GET = "Get";
	public static final String METHOD_POST = "Post";

	public static final String MULTIPART_FORM_DATA = "multipart/form-data";

	/**
	 * A 5 s connect timeout and a 20 s read timeout. They apply only to the client that run builds
	 * when it is given null.
	 */
	private final int timeOutConnection = 5000;
	private final int timeOutSocket = 20000;

	private HttpPost mHttpPostRequest = null;
	private List<PostParameter> mPostParameters = null;
	private String mRequestMethod = null;
	private byte[] mData = null;
    private File mPicFile = null;
	private final static int BUFFER_SIZE = 1024 * 50;
	private XAuth mXauth = null;

	/**
	 * The method defaults to GET and no parameters are set. run only sends when the method equals
	 * METHOD_POST, so such a task does nothing when run.
	 */
	public AuthenticationTask(Context aContext, ITaskListener aListener,
			String url, String aRequestMethod) {
		if (aRequestMethod == null) {
			mRequestMethod = METHOD_GET;
		} else
			mRequestMethod = aRequestMethod;
		setListener(aListener);
		setUrl(url);
	}

	/**
	 * The method defaults to POST. aParams supplies both the request headers and the encoded body.
	 */
	public AuthenticationTask(Context aContext, ITaskListener aListener,
			String url, String aRequestMethod, List<PostParameter> aParams,
			byte[] aData, File picFile) {
		if (aRequestMethod == null) {
			mRequestMethod = METHOD_POST;
		} else
			mRequestMethod = aRequestMethod;
		setListener(aListener);
		setUrl(url);
		mPostParameters = aParams;
		mData = aData;
		mPicFile = picFile;
	}

	@Override
	public void run() {

	}

	public void run(HttpClient aHttpClient) {
		Log.d("httpClient url:", getUrl());
		if (aHttpClient == null) {
			try {
				BasicHttpParams httpParameters = new BasicHttpParams();

				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeOutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters,
						timeOutSocket);
				aHttpClient = new DefaultHttpClient(httpParameters);
			} catch (Exception e) {
				Log.d("httpClient", e.toString());
			}
		}

		// The match is case-sensitive against "Post", so "POST" sends nothing.
		if (mRequestMethod != null && METHOD_POST.equals(mRequestMethod)) {

			HttpResponse locationResponse = null;
			try {
				mHttpPostRequest = new HttpPost(getUrl());
				if (mPostParameters != null) {
					// Every parameter is also set as an HTTP header under its own name. The same
					// list is then encoded again as the body.
					for (Iterator<PostParameter> iter = mPostParameters
							.iterator(); iter.hasNext();) {
						PostParameter item = iter.next();
						mHttpPostRequest.setHeader(item.getName(), item
								.getValue());
					}
				}
				mHttpPostRequest.setHeader("content-type",
						"application/x-www-form-urlencoded");

				// Replaces any mData passed to the constructor with the UTF-8 bytes of the encoded
				// parameters.
				mData = PostParameter.encodeParameters(
						mPostParameters
								.toArray(new PostParameter[mPostParameters
										.size()])).getBytes("UTF-8");
				ByteArrayEntity entity = new ByteArrayEntity(mData);

				mHttpPostRequest.setEntity(entity);
				locationResponse = aHttpClient.execute(mHttpPostRequest);

				// The status is read before parsing. It is then passed as both the result code and
				// the payload, whatever the JSON contained.
				int status = locationResponse.getStatusLine().getStatusCode();

				InputStream inputStream = locationResponse.getEntity()
						.getContent();
				// The listener is notified only when the entity has content.
				if (inputStream != null) {
					// The parser stores tokens in the shared WeiBoInfo.xauth. Error fields stay in
					// the parser's own WeiBoInfo and are not passed on.
					WeiBoJsonParser parser = new WeiBoJsonParser();
					parser.parse(inputStream);
					ITaskListener listener = getListener();

					if (listener != null) {
						listener.OnTaskFinished(status, this, status);
					}
				}
			} catch (Exception e) {
				// Any exception aborts the request so its connection isn't left open, then reports
				// 408.
				if (mHttpPostRequest != null) {
					mHttpPostRequest.abort();
				}
				reportError(408);
			} finally {
				// Consuming the entity releases the connection back to the client even after an
				// error.
				if (locationResponse != null
						&& locationResponse.getEntity() != null) {
					try {
						locationResponse.getEntity().consumeContent();
					} catch (IOException e) {
						Log.e("http", e.toString());
					}
				}
			}
		}
	}

	/**
	 * Writes one text part: boundary line, content-disposition header, blank line, value, CRLF.
	 * getBytes uses the platform default charset.
	 */
	private void paramToUpload(OutputStream baos, String paramName,
			String paramValue) throws IOException {

		StringBuilder temp = new StringBuilder(10);
		temp.setLength(0);
		temp.append("--" + BOUNDARY).append("\r\n");
		temp.append("content-disposition: form-data; name=\"").append(
				paramName).append("\"\r\n").append("\r\n");
		temp.append(paramValue).append("\r\n");
		byte[] res = temp.toString().getBytes();
		baos.write(res);
	}

	/**
	 * Writes a file part named "pic". The type comes from the path ending: ".jpg" or ".jpeg" gives
	 * image/jpeg, ".gif" gives image/gif, and anything else gives image/png. The match is
	 * case-sensitive, so "a.JPG" is sent as image/png. The data is copied in 10 KB chunks and ends
	 * with CRLF.
	 */
	private void imageContentToUpload(OutputStream out, InputStream input,
			String imgpath) {
		StringBuilder temp = new StringBuilder();
		temp.append("--" + BOUNDARY).append("\r\n");
		temp.append("Content-Disposition: form-data; name=\"pic\"; filename=\"")
				.append(imgpath).append("\"\r\n");
		String filetype = "image/png";
		if (imgpath.endsWith(".jpg") || imgpath.endsWith(".jpeg"))
			filetype = "image/jpeg";
		else if (imgpath.endsWith(".gif"))
			filetype = "image/gif";
		temp.append("Content-Type: ").append(filetype).append("\r\n\r\n");
		byte[] res = temp.toString().getBytes();
		BufferedInputStream bis = null;
		try {
			out.write(res);
			// 文件正文部分
			bis = new BufferedInputStream(input);
			int bytes = 0;
			byte[] bufferOut = new byte[10*1024];
			while ((bytes = bis.read(bufferOut)) != -1) {
				out.write(bufferOut, 0, bytes);
			}
			out.write("\r\n".getBytes());
		} catch (IOException e) {
			Log.e("upload", e.toString());
			// Copy failures are reported to the listener as 408 instead of being thrown. The
			// finally block closes the input either way.
			reportError(408);
		} finally{
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("upload", e.toString());
				}
			}
			
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					Log.e("upload", e.toString());
				}
			}
		}
	}

	private void imageContentToUpload(OutputStream out, File imgfile)
			throws IOException {
		// The FileInputStream is closed by the stream overload, which uses the bare file name, not
		// the full path, as filename.
		imageContentToUpload(out, new FileInputStream(imgfile),
				imgfile.getName());
	}

	private void imageContentToUpload(OutputStream out, String imgpath)
			throws IOException {
		File file = new File(imgpath);
		imageContentToUpload(out, file);

	}

	private void writeEndToUpload(OutputStream baos) throws IOException {
		// The closing boundary is preceded by CRLF, giving the final part its line break before
		// "--boundary--".
		baos.write(("\r\n" + END_MP_BOUNDARY).getBytes());
	}

	public XAuth getXAuth() {
		return mXauth;
	}

	public void setXAuth(XAuth xa) {
		mXauth = xa;
	}
	
	private void reportError(int errValue) {
		ITaskListener listener = getListener();
		// The error value is passed as both the result code and the payload.
		if (listener != null) {
			listener.OnTaskFinished(errValue, this, errValue);
		}
	}
	
	/**
	 * 将输入流转化成字节数组
	 * */
	private byte[] readStream(InputStream inStream) throws Exception {
		// Reads the whole stream into memory in 1 KB steps and closes it, so the caller gets the
		// complete body as bytes.
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}

	/**
	 * 调用结果的 JSON 解析辅助类
	 */
	private class WeiBoJsonParser {
		private WeiBoInfo mData = null;

		/**
		 * Keys are copied only when present. Any read or JSON failure is printed and swallowed, so
		 * run still notifies the listener with the HTTP status. The finally block closes the
		 * stream again after readStream has closed it.
		 */
		public void parse(InputStream in) {

			mData = new WeiBoInfo();
			try {
				byte[] data = readStream(in);
				String str = new String(data, "utf-8");
				JSONObject obj = new JSONObject(str);
				if (obj.has("access_token")) {
					WeiBoInfo.xauth.mAccessToken = obj
							.optString("access_token");
				}
				if (obj.has("expires_in")) {
					WeiBoInfo.xauth.mExpiresIn = obj.optString("expires_in");
				}

				if (obj.has("uid")) {
					WeiBoInfo.xauth.mWeiboUid = obj.optString("uid");
				}
				if (obj.has("error")) {
					mData.setError(obj.optString("error"));
				}
				if (obj.has("error_code")) {
					mData.setError_code(obj.optString("error_code"));
				}
				if (obj.has("request")) {
					mData.setRequest(obj.optString("request"));
				}
				if (obj.has("error_uri")) {
					mData.setError_uri(obj.optString("error_uri"));
				}
				if (obj.has("error_description")) {
					mData.setError_description(obj.optString("error_description"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
