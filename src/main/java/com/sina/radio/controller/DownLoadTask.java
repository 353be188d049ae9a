/*
 * Fetches the task URL with a GET and saves a 200 response body as "sinanews_androidphone.apk" in
 * a download directory chosen once and cached statically. The outcome goes to the listener: the
 * HTTP code on a completed request, TASK_ERR when the file can't be written, TASK_NETWORK_ERR when
 * the request itself throws.
 */
package com.sina.radio.controller;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sina.radio.net.ApnUtil;
import com.sina.radio.net.NetUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public final class DownLoadTask extends ATask {
	/**
	 * Shared by all instances and resolved on first use only.
	 */
	private static File    DownloadDirectory = null;
	private Context        mContext = null;

	/**
	 * Every download is a TYPE_LOAD_PIC task at background priority.
	 */
	public DownLoadTask(String url, Context aContext) {
		setUrl(url);
		setType(ATask.TYPE_LOAD_PIC);
		setPriority(ATask.BACK_RUNNING_LEVEL);
		mContext = aContext;
	}
	
	@Override
	public void run() {
	}
	
	/**
	 * It uses "/Download" on mounted external storage and falls back to the system download cache
	 * when storage isn't mounted or the folder can't be created. With a null context before the
	 * first successful call, it returns null.
	 */
	public static File getDownloadDirectory(Context aContext) {
		if((DownloadDirectory == null) && (aContext != null)) {
			String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state)) {
				File mSdCardDirectory = Environment.getExternalStorageDirectory();
				String val = mSdCardDirectory.getAbsolutePath();
				val += "/Download";
				DownloadDirectory = new File(val);
				if(!DownloadDirectory.exists()) {
					boolean r = DownloadDirectory.mkdir();
					if(!r) {
						DownloadDirectory = Environment.getDownloadCacheDirectory();
					}
				}
			} else {
				DownloadDirectory = Environment.getDownloadCacheDirectory();
			}
			
			return DownloadDirectory;
		}
		
		return DownloadDirectory;
	}
	
	@Override
    public void run(HttpClient aHttpClient) {
		try {
			if(aHttpClient == null)	{ 
				// A null client is replaced by one from NetUtil, so callers may omit it.
				aHttpClient = NetUtil.initHttpClient(mContext);
			}
			 HttpGet httpRequest = null;  
		     HttpResponse httpResponse = null;
		     HttpEntity entity = null;

		     httpRequest = new HttpGet(getUrl());  
		     // The Proxy-Authorization header is added only when ApnUtil returns a value.
		     String strProxyAuthorization = ApnUtil.userProxy(mContext);
	        if (strProxyAuthorization != null) {
	        	httpRequest.setHeader("Proxy-Authorization",
	        			strProxyAuthorization);
	        }
		     
		     try {
		     
			     httpResponse = aHttpClient.execute(httpRequest); 

			     int code = httpResponse.getStatusLine().getStatusCode();
	           
			     // Only 200 writes the file. Any other status goes to the listener unchanged.
			     if(code == 200) {
			          
				      entity = httpResponse.getEntity();
				      
				      File f = new File(getDownloadDirectory(mContext),"sinanews_androidphone.apk");
					  
				       try
				       {
					   // An existing file is deleted and recreated, so an earlier download is
					   // replaced rather than kept.
					   if (f.exists()){
						   f.delete();
						   f.createNewFile();
					    }
				         
					     FileOutputStream outStream = new FileOutputStream(f);
					     entity.writeTo(outStream); 
					     outStream.flush();
					     outStream.close();
					}
					catch(FileNotFoundException e)
					{
							Log.d("", e.toString());
							// A file error overrides the 200 with TASK_ERR before the listener is
							// told.
							code = ATask.TASK_ERR;
					}
					catch(IOException e)
					{
							Log.d("download", e.toString());
							code = ATask.TASK_ERR;
					}
			      } 
			     
			     // The return is inside try, so the finally block still consumes the entity before
			     // the method exits.
			     if(mListener != null) {
	        	    mListener.OnTaskFinished(code, this, null);
	        	    return;
			     }
			} catch (ClientProtocolException e) {
				Log.d("", e.toString());
			} catch (IOException e) {
					Log.d("", e.toString());
			}finally {
				if (entity != null) {
					try {
						entity.consumeContent();
					}catch(IOException e){
						Log.d("", e.toString());
					}
				}
			}
			// 网络出错时也通知监听者
			if(mListener != null) {
				// Reached with a listener only when execute or reading the response threw, because
				// a completed request already returned above.
				mListener.OnTaskFinished(ATask.TASK_NETWORK_ERR, this, null);
			}
		} catch(Exception e){
			Log.d("", e.toString());
			if(mListener != null) {
				mListener.OnTaskFinished(ATask.TASK_ERR, this, null);
			}
		}
	}
}
