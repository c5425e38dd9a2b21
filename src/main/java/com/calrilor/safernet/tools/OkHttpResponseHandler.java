/*
 * Turns an OkHttp response or exception into a status, a header array, body text and an optional
 * error. These go to one of two abstract onHandle overloads: the four-argument one when an error
 * occurred, the three-argument one otherwise. With the dispatchable constructor the callback is
 * posted to the creating thread's Looper; otherwise it runs on the calling thread.
 */
package com.calrilor.safernet.tools;

import android.os.Handler;

import okhttp3.Headers;
import okhttp3.Response;

public abstract class OkHttpResponseHandler {
	private Handler handler;

	public OkHttpResponseHandler() {		
	}
	
	/**
	 * new Handler() binds to the Looper of the constructing thread, so a dispatchable handler must
	 * be created on a thread that has one, such as the main thread.
	 */
	public OkHttpResponseHandler(boolean dispatchable) {
		if (dispatchable) {
			handler = new Handler();
		}
	}
	
	/**
	 * A transport exception is reported as status 408 with no headers and the exception message as
	 * the body.
	 */
	public void doHandle(Exception response) {
		dispatch(408, new Header[0], response.getMessage(), response);
	}
	
	public void doHandle(Response response) {
		Header[] headers = null;
		int status = 0;
		Exception error = null;
		String body = "";
		
		try {
			// A null response ends with status 0, null headers, an empty body and this error.
			if (response == null) {
				throw new Exception("No response");
			}

			Headers responseHeaders = response.headers();
			int size = responseHeaders.size();
			
			headers = new Header[size];
			for (int i = 0; i < size; i++) {
				headers[i] = new Header(responseHeaders.name(i), responseHeaders.value(i));
			}
			
			status = response.code();
			String bodyStr = response.body().string();
			body = bodyStr;
			// Any status other than 200 becomes an error, but the status, headers and already read
			// body are still passed on.
			if (status != 200) {
				throw new Exception("http-code: " + response.code() + ", message: " + bodyStr);
			}
		} catch (Exception e) {
			error = e;
		}
		
		dispatch(status, headers, body, error);
	}
	
	public abstract void onHandle(int status, Header[] headers, String body);
	public abstract void onHandle(int status, Header[] headers, String body, Exception error);
	
	private void dispatch(final int status, final Header[] headers, final String body, final Exception error) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					chooseHandler(status, headers, body, error);	
				}
			});
		} else {
			chooseHandler(status, headers, body, error);
		}
		
	}
	
	private void chooseHandler(int status, Header[] headers, String body, Exception error) {
		if (error != null) {
			onHandle(status, headers, body, error);
		} else {
			onHandle(status, headers, body);
		}
	}
}
