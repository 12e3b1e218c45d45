/*
 * Side menu with a login row and rows for recent plays, collection, recommendations and settings.
 * Each navigation click builds a new fragment and hands it to MainActivity.changeFragment; the
 * collection and recommendation rows first pass MainActivity.checkLogin. The login row opens
 * LoginActivity when logged out and a logout confirmation when logged in, and onStart shows the
 * stored nickname.
 */
package com.zenletor.songtaste.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.LoginActivity;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.util.PrefUtils;

public class OtherFragment extends Fragment implements View.OnClickListener
{
	private LinearLayout mLoginLaylout, mSettingLaylout;
	private TextView mName;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.item_right, container, false);
		mLoginLaylout = (LinearLayout)view.findViewById(R.id.login);
		mLoginLaylout.setOnClickListener(this);
		mSettingLaylout = (LinearLayout)view.findViewById(R.id.setting);
		mSettingLaylout.setOnClickListener(this);
		mName = (TextView)view.findViewById(R.id.name);
		
		// These three rows are only clicked, so no fields are kept for them.
		view.findViewById(R.id.my_collection).setOnClickListener(this);
		view.findViewById(R.id.recent_play).setOnClickListener(this);
		view.findViewById(R.id.my_tuijian).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View v)
	{
		// Stays null for the login row, which opens an activity or dialog instead of a fragment.
		Fragment fragment = null;
		switch (v.getId())
		{
			case R.id.login:
			{
				if (!PrefUtils.isLogin())
				{
					Intent it = new Intent(getActivity(), LoginActivity.class);
					startActivity(it);
				} else
				{
					showDialog();
				}
				break;
			}
			case R.id.recent_play:
			{
				fragment = new RecentFragment();
				((MainActivity)getActivity()).changeFragment(fragment);
				break;
			}
			case R.id.my_collection:
			{
				// When checkLogin returns false, no fragment is shown here.
				if (((MainActivity)getActivity()).checkLogin())
				{
					fragment = new MyCollectionFragment();
					((MainActivity)getActivity()).changeFragment(fragment);
				}
				break;
			}
			case R.id.my_tuijian:
			{
				if (((MainActivity)getActivity()).checkLogin())
				{
					fragment = new TuijianFragment();
					((MainActivity)getActivity()).changeFragment(fragment);
				}
				break;
			}
			case R.id.setting:
			{
				fragment = new SettingFragment();
				((MainActivity)getActivity()).changeFragment(fragment);
				break;
			}
		}
	}
	
	private void showDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle("提示");
		dialog.setMessage("您确定要注销吗？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Logging out clears the login flag and sets the uid to 0; the stored nickname is
				// left, but onStart shows it only while logged in.
				PrefUtils.setLogin(false);
				PrefUtils.setUid(0L);
				mName.setText("登录");
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// onStart runs each time the fragment becomes visible, so coming back from LoginActivity
		// picks up the new nickname; an empty nickname leaves the label unchanged.
		if (PrefUtils.isLogin())
		{
			String name = PrefUtils.getNickname();
			if (!TextUtils.isEmpty(name))
				mName.setText(name);
		}
	}
}
