package com.zenletor.songtaste.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zenletor.songtaste.R;
import com.google.gson.Gson;

/**
 * Base of the app's activities: a shared Gson for their response callbacks and the title bar
 * (content, go_back, up_back) that their layouts include.
 */
public class BaseActivity extends FragmentActivity {

	protected Gson gson = new Gson();

	public void setTitle(String title) {
		((TextView) findViewById(R.id.content)).setText(title);
	}

	public void setBackAction() {
		View.OnClickListener back = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.go_back).setOnClickListener(back);
		findViewById(R.id.up_back).setOnClickListener(back);
	}
}
