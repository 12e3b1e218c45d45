/*
 * Part of the okhttputils stand-in (see OkHttpUtils): runs one request and hands its result to a
 * Callback. A failed call, an HTTP error status or an exception while parsing goes to onError.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

public class RequestCall {
	private final Request mRequest;

	public RequestCall(Request request) {
		mRequest = request;
	}

	public <T> void execute(final Callback<T> callback) {
		final Handler delivery = OkHttpUtils.getInstance().getDelivery();
		callback.onBefore(mRequest);
		OkHttpUtils.getInstance().getOkHttpClient().newCall(mRequest).enqueue(new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				delivery.post(() -> callback.onError(request, e));
			}

			@Override
			public void onResponse(Response response) {
				try {
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					T result = callback.parseNetworkResponse(response);
					delivery.post(() -> callback.onResponse(result));
				} catch (Exception e) {
					delivery.post(() -> callback.onError(mRequest, e));
				}
			}
		});
	}
}
