/*
 * Registration screen that loads a captcha image, checks the form locally and then posts it to the
 * registration URL. Loading the captcha stores the PHPSESSID response header in PrefUtils, but
 * only when no session id is saved yet, so the first one kept is reused. RegCallback shows the
 * loading overlay before the post, saves the UserId header as the dm id, and parses the body with
 * gson. On the main callbacks it hides the overlay, shows the server message and, when dm_error is
 * 0, saves the returned sid and closes the screen.
 */
package com.zenletor.songtaste.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.bean.RegResponse;
import com.zenletor.songtaste.constant.Constants;
import com.zenletor.songtaste.util.PrefUtils;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.InputStream;

public class RegActivity extends BaseActivity implements View.OnClickListener {

	private EditText mUsername;
	private EditText mPassword;
	private EditText mConfirm;
	private EditText mCode;
	private ImageView mCodeImage;
	private TextView mReg;
	private FrameLayout mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);
		initView();
		setTitle("注册");
		setBackAction();
	}

	private void initView() {
		mUsername = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mConfirm = (EditText) findViewById(R.id.confirm);
		mCode = (EditText) findViewById(R.id.input_code);
		mCodeImage = (ImageView) findViewById(R.id.code);
		mReg = (TextView) findViewById(R.id.reg);

		// The first captcha is requested before mLoading is looked up; this is fine because only
		// RegCallback uses mLoading, and that only runs after a tap on the register button.
		updateCode();
		mCodeImage.setOnClickListener(this);
		mReg.setOnClickListener(this);
		mLoading = (FrameLayout) findViewById(R.id.loading_layout);
	}

	@Override
	public void onClick(View v) {
		// A tap on the captcha image requests a fresh image, and a tap on the register button
		// validates the form and submits it.
		switch (v.getId()) {
		case R.id.reg:
			submitReg();
			break;
		case R.id.code:
			updateCode();
			break;

		default:
			break;
		}
	}

	private void updateCode() {
		// 获取验证码
		OkHttpUtils.get()//
				.url(Constants.getRegCode())//
				.build()//
				.execute(new MyBitmapCallback() {

					// A failed captcha load changes nothing, so the image view keeps whatever
					// bitmap it showed before.
					@Override
					public void onError(com.squareup.okhttp.Request request, Exception e) {

					}

					@Override
					public void onResponse(Bitmap bitmap) {
						mCodeImage.setImageBitmap(bitmap);
					}
				});
	}

	public abstract class MyBitmapCallback extends Callback<Bitmap> {
		@Override
		public Bitmap parseNetworkResponse(Response response) throws IOException {
			// The session header is kept only if none is stored yet, so later captcha loads cannot
			// replace it.
			String sessionid = response.header("PHPSESSID");
			if (PrefUtils.getSessionid() == null) {
				PrefUtils.setSessionid(sessionid);
			}
			InputStream is = response.body().byteStream();
			// BitmapFactory.decodeStream returns null for a body that is not an image, and
			// onResponse would then set a null bitmap.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			return bitmap;
		}

	}

	private void submitReg() {
		String username = mUsername.getText().toString();
		String password = mPassword.getText().toString();
		String confirm = mConfirm.getText().toString();
		String code = mCode.getText().toString();

		// The checks run in order and only the first failure is shown. Empty fields are checked
		// first, then the email, which only needs an "@" (so "a@" passes), then whether the two
		// passwords match.
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(confirm)) {
			Toast.makeText(this, "确认密码不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(code)) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
		} else if (!username.contains("@")) {
			Toast.makeText(this, "请输入正确的邮箱名", Toast.LENGTH_SHORT).show();
		} else if (!password.equals(confirm)) {
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		} else {
			// 注册
			OkHttpUtils.post()//
					.url(Constants.REG_URL)//
					.addParams("nick", "sampleuser")//
					.addParams("captcha", code)//
					.addParams("email", username)//
					.addParams("pass", password)//
					.addParams("cfmpass", confirm)//
					.build()//
					.execute(new RegCallback());//
		}
	}

	class RegCallback extends Callback<RegResponse> {

		@Override
		public void onBefore(com.squareup.okhttp.Request request) {
			super.onBefore(request);
			mLoading.setVisibility(View.VISIBLE);
		}

		@Override
		public RegResponse parseNetworkResponse(Response response) throws IOException {
			// A missing or non-numeric UserId header makes parseLong throw, and the catch leaves
			// the stored dm id unchanged.
			String dmId = response.header("UserId");
			try {
				PrefUtils.setDmId(Long.parseLong(dmId));
			} catch (Exception e) {
			}
			String str = response.body().string();
			return gson.fromJson(str, RegResponse.class);
		}

		@Override
		public void onError(com.squareup.okhttp.Request request, Exception e) {
			mLoading.setVisibility(View.GONE);
			Toast.makeText(RegActivity.this, "网络加载失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResponse(RegResponse response) {
			mLoading.setVisibility(View.GONE);
			// A null parse result is ignored, so the screen stays open with the overlay hidden.
			if (response != null) {
				// The server's error_msg is shown on success as well as on failure, and a dm_error
				// of 0 is treated as success.
				Toast.makeText(RegActivity.this, response.error_msg, Toast.LENGTH_SHORT).show();
				if (response.dm_error == 0) {
					// 注册成功
					PrefUtils.setSId(response.sid);
					finish();
				}
			}
		}

	}

}
