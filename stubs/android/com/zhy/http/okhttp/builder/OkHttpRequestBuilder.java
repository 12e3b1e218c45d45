/*
 * Part of the okhttputils stand-in (see OkHttpUtils): builds a GET, or a form POST of the params.
 */
package com.zhy.http.okhttp.builder;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

public class OkHttpRequestBuilder {
	private final boolean mPost;
	private final Map<String, String> mParams = new LinkedHashMap<>();
	private String mUrl;
	private Object mTag;

	public OkHttpRequestBuilder(boolean post) {
		mPost = post;
	}

	public OkHttpRequestBuilder url(String url) {
		mUrl = url;
		return this;
	}

	public OkHttpRequestBuilder tag(Object tag) {
		mTag = tag;
		return this;
	}

	public OkHttpRequestBuilder addParams(String key, String value) {
		mParams.put(key, value);
		return this;
	}

	public RequestCall build() {
		Request.Builder builder = new Request.Builder().url(mUrl).tag(mTag);
		if (mPost) {
			FormEncodingBuilder form = new FormEncodingBuilder();
			for (Map.Entry<String, String> param : mParams.entrySet()) {
				form.add(param.getKey(), param.getValue());
			}
			builder.post(form.build());
		}
		return new RequestCall(builder.build());
	}
}
