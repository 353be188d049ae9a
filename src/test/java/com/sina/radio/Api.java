/*
 * Drives the app's async paths against apistub.ApiServer, which starts once when the class loads.
 * call sends a request through RadioAsyncHandler with a fresh Api as listener, then pumps the main
 * looper until a completion callback sets done. run pushes a task to TaskController, blocks on a
 * latch its listener releases, then waits for the pool threads to go idle.
 */
package com.sina.radio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.sina.radio.controller.ATask;
import com.sina.radio.controller.AuthenticationTask;
import com.sina.radio.controller.ITaskListener;
import com.sina.radio.controller.TaskController;
import com.sina.radio.model.WeiBoInfo;
import com.sina.radio.service.RadioAsyncHandler;
import com.sina.radio.util.PostParameter;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the stand-in web API, and the app's own ways of calling it, waited for. */
public final class Api implements RadioAsyncHandler.AsyncHandlerListener {
	/**
	 * Set by whichever completion callback fires: the cookie for query and delete, the row count
	 * for insert and update.
	 */
	private Object result;
	private boolean done;

	static {
		try {
			// Starting the server in the static initializer brings it up before any first request;
			// a failure here makes the class fail to load.
			apistub.ApiServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs token through RadioAsyncHandler (op 'q'uery, 'i'nsert, 'd'elete) and waits for its answer. */
	public static Object call(char op, int token, String... params) throws InterruptedException {
		RadioAsyncHandler handler = new RadioAsyncHandler(RuntimeEnvironment.getApplication());
		Api listener = new Api();
		handler.setAsyncHandlerListener(listener);
		Bundle bundle = new Bundle();
		bundle.putStringArray("params", params);
		if (op == 'q') {
			handler.startQuery(token, bundle);
		} else if (op == 'i') {
			handler.startInsert(token, bundle);
		} else {
			// Any op other than 'q' or 'i' is sent as a delete.
			handler.startDelete(token, bundle);
		}
		// Idles the main looper, where the callbacks are delivered, roughly every 10 ms for up to
		// 2000 rounds, so about 20 seconds at most.
		for (int i = 0; i < 2000 && !listener.done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The handler is destroyed even when no answer came, before the failure is thrown.
		handler.destroy();
		if (!listener.done) {
			throw new AssertionError("no answer to token " + token);
		}
		return listener.result;
	}

	/** Runs the task on the app's thread pool; {status, result} as its listener got them. */
	public static Object[] run(ATask task) throws InterruptedException {
		final Object[] out = new Object[2];
		final CountDownLatch latch = new CountDownLatch(1);
		task.setListener(new ITaskListener() {
			public void OnTaskFinished(int statusCode, ATask aTask, Object result) {
				out[0] = statusCode;
				out[1] = result;
				latch.countDown();
			}
		});
		TaskController.getInstance(RuntimeEnvironment.getApplication()).pushTask(task);
		if (!latch.await(20, TimeUnit.SECONDS)) {
			throw new AssertionError("task not finished: " + task.getUrl());
		}
		poolIdle();
		return out;
	}

	/**
	 * Waits until the app's pool threads are idle: a worker reports to the listener before it drops the task
	 * from its working queue, and a task with the same url pushed in between is merged into the finished one.
	 */
	public static void poolIdle() throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Only threads whose names start with PooledThread count, and a waiting or
				// sleeping worker counts as idle.
				busy |= t.getName().startsWith("PooledThread")
						&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED);
			}
			if (!busy) {
				return;
			}
			// Returns quietly after about 1000 rounds of 5 ms, even if a worker is still busy.
			Thread.sleep(5);
		}
	}

	/** WeiboLoginActivity's password login: the status; a 200 leaves the token in WeiBoInfo.xauth. */
	public static int signIn(String username, String password) throws InterruptedException {
		// The shared token is cleared first, so a token held afterwards was set during this call.
		WeiBoInfo.xauth.mAccessToken = "";
		AuthenticationTask task = new AuthenticationTask(RuntimeEnvironment.getApplication(), null,
				"https://api.weibo.com/oauth2/access_token", "Post", Arrays.asList(
						new PostParameter("client_id", "YOUR_CLIENT_ID"),
						new PostParameter("grant_type", "password"),
						new PostParameter("username", username), new PostParameter("password", password)),
				null, null);
		task.setXAuth(WeiBoInfo.xauth);
		return (Integer) run(task)[0];
	}

	public void onQueryComplete(int token, Object cookie) {
		result = cookie;
		done = true;
	}

	public void onInsertComplete(int token, Object cookie, int count) {
		result = count;
		done = true;
	}

	public void onUpdateComplete(int token, Object cookie, int count) {
		result = count;
		done = true;
	}

	public void onDeleteComplete(int token, Object cookie) {
		result = cookie;
		done = true;
	}
}
