/*
 * Part of the okhttputils stand-in (see OkHttpUtils). parseNetworkResponse runs on OkHttp's thread;
 * the other methods on the main looper.
 */
package com.zhy.http.okhttp.callback;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class Callback<T> {

	public void onBefore(Request request) {
	}

	public abstract T parseNetworkResponse(Response response) throws IOException;

	public abstract void onError(Request request, Exception e);

	public abstract void onResponse(T response);
}
