/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no registry serves: only the
 * members this app calls, written from its callers, on the real OkHttp 2.7.5. Requests run on
 * OkHttp's threads; callbacks other than parseNetworkResponse arrive on the main looper.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;

public class OkHttpUtils {
	private static OkHttpUtils sInstance;
	private final OkHttpClient mClient = new OkHttpClient();
	private final Handler mDelivery = new Handler(Looper.getMainLooper());

	public static synchronized OkHttpUtils getInstance() {
		if (sInstance == null) {
			sInstance = new OkHttpUtils();
		}
		return sInstance;
	}

	public static OkHttpRequestBuilder get() {
		return new OkHttpRequestBuilder(false);
	}

	public static OkHttpRequestBuilder post() {
		return new OkHttpRequestBuilder(true);
	}

	public OkHttpClient getOkHttpClient() {
		return mClient;
	}

	public Handler getDelivery() {
		return mDelivery;
	}

	public void cancelTag(Object tag) {
		mClient.cancel(tag);
	}
}
