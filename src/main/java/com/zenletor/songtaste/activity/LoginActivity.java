/*
 * Signs a user in through a chain of up to three GET requests: the login with name and password,
 * then a binding check by the returned dmid, then a nickname binding when no binding comes back.
 * Each step starts the next one from its success callback. The dmid saved by the first step is
 * read back from PrefUtils by the later two. A failure or network error hides the loading overlay
 * and shows a toast; success saves the account and finishes the activity.
 */
package com.zenletor.songtaste.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.bean.BindNickResponse;
import com.zenletor.songtaste.bean.CheckLoginResultResponse;
import com.zenletor.songtaste.bean.LoginResultResponse;
import com.zenletor.songtaste.constant.Constants;
import com.zenletor.songtaste.util.PrefUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

/**
 * Signs in with the account name and password, then looks up the account's binding; an account
 * that is not bound yet gets its nickname bound first.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText mUsername;
	private EditText mPassword;
	private FrameLayout mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mLoading = (FrameLayout) findViewById(R.id.loading_layout);
		findViewById(R.id.login).setOnClickListener(this);
		findViewById(R.id.reg).setOnClickListener(this);
		setTitle("登录");
		setBackAction();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			submitLogin();
			break;
		case R.id.reg:
			startActivity(new Intent(this, RegActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Empty fields are caught here, before any request, so they toast at once; the overlay is
	 * shown only when a request goes out, and each end of the chain hides it again.
	 */
	private void submitLogin() {
		String username = mUsername.getText().toString();
		String password = mPassword.getText().toString();

		if (TextUtils.isEmpty(username)) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			mLoading.setVisibility(View.VISIBLE);
			OkHttpUtils.get().url(Constants.getLoginUrl(username, password)).build()
					.execute(new JsonCallback<LoginResultResponse>(LoginResultResponse.class) {
						@Override
						public void onResponse(LoginResultResponse response) {
							// An ecode of 0 marks a good login; the dmid must be stored before
							// checkBind, because checkBind and bindNick read it back from
							// PrefUtils rather than taking it as an argument.
							if (response != null && response.ecode == 0) {
								PrefUtils.setDmId(response.dmid);
								checkBind(response.nick);
							} else {
								fail("用户名或密码错误");
							}
						}
					});
		}
	}

	/**
	 * A bound account signs in with its own uid; otherwise the nickname from the login is bound.
	 */
	private void checkBind(final String nick) {
		OkHttpUtils.get().url(Constants.getCheckLoginUrl(PrefUtils.getDmId())).build()
				.execute(new JsonCallback<CheckLoginResultResponse>(CheckLoginResultResponse.class) {
					@Override
					public void onResponse(CheckLoginResultResponse response) {
						// Code 1 with data means the account is already bound, so its own uid,
						// name and small avatar are used and no binding is made.
						if (response != null && response.code == 1 && response.data != null) {
							loginSuccess(response.data.uid, response.data.name, response.data.avatar_small);
						} else {
							bindNick(nick);
						}
					}
				});
	}

	private void bindNick(final String nick) {
		OkHttpUtils.get().url(Constants.setNickName(nick, PrefUtils.getDmId())).build()
				.execute(new JsonCallback<BindNickResponse>(BindNickResponse.class) {
					@Override
					public void onResponse(BindNickResponse response) {
						if (response != null && response.code == 1) {
							// A bind answer carries no avatar, so null is saved as the image url.
							loginSuccess(response.uid, nick, null);
						} else {
							// A null response has no msg, so a fixed failure text is shown in its
							// place.
							fail(response == null ? "登录失败" : response.msg);
						}
					}
				});
	}

	/**
	 * Writes the uid, nickname, avatar and login flag to PrefUtils, then closes this screen;
	 * screens that read PrefUtils afterwards see the new account.
	 */
	private void loginSuccess(long uid, String nickname, String imgUrl) {
		mLoading.setVisibility(View.GONE);
		PrefUtils.setUid(uid);
		PrefUtils.setNickname(nickname);
		PrefUtils.setMyImgUrl(imgUrl);
		PrefUtils.setLogin(true);
		finish();
	}

	private void fail(String msg) {
		mLoading.setVisibility(View.GONE);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Parses each response body with the activity's shared Gson into the class given at
	 * construction, and sends every network error to the same failure toast, so each request above
	 * only has to write onResponse.
	 */
	abstract class JsonCallback<T> extends Callback<T> {
		private final Class<T> mType;

		JsonCallback(Class<T> type) {
			mType = type;
		}

		@Override
		public T parseNetworkResponse(Response response) throws IOException {
			return gson.fromJson(response.body().string(), mType);
		}

		@Override
		public void onError(Request request, Exception e) {
			fail("网络加载失败");
		}
	}
}
