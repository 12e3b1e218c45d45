/*
 * Shows the about screen: a fixed title, the version name read from the package manager, and a row
 * that opens ShengMingFragment. The back controls and the row all act through the host activity.
 * The host must be MainActivity, because onClick casts getActivity() to it.
 */
package com.zenletor.songtaste.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.MainActivity;

public class AboutFragment extends Fragment implements View.OnClickListener {
	private TextView title;
    private TextView go_back;
    private TextView version;
    private RelativeLayout shengming_rl;
	private LinearLayout ll;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each clickable view gets this fragment as its listener, and onClick tells them apart by
        // view id.
        View rootView = inflater.inflate(R.layout.about,container,false);
		title = (TextView) rootView.findViewById(R.id.content);
		title.setText("关于");
		go_back = (TextView) rootView.findViewById(R.id.go_back);
		go_back.setOnClickListener(this);
		ll = (LinearLayout) rootView.findViewById(R.id.up_back);
		ll.setOnClickListener(this);
		version = (TextView) rootView.findViewById(R.id.version_number);
		version.setText(getVersion());
		shengming_rl = (RelativeLayout) rootView.findViewById(R.id.shengming);
		shengming_rl.setOnClickListener(this);
        return rootView;
    }

	@Override
	public void onClick(View view) {
		// up_back and go_back share the same doBack action, and any other id does nothing.
		switch (view.getId()) {
			case R.id.shengming:
				ShengMingFragment shengming = new ShengMingFragment();
				((MainActivity) getActivity()).changeFragment(shengming);
				break;
			case R.id.up_back:
				((MainActivity) getActivity()).doBack();
				break;
			case R.id.go_back:
				((MainActivity) getActivity()).doBack();
				break;
			default:
				break;
		}
	}

	/**
	 * Asks the package manager for this package's versionName. Any exception, including the one
	 * from a null activity after detaching, is printed and leaves the empty string as the result.
	 */
	public String getVersion() {

		String version = "";
		try {
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity()
					.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return version;
	}

}
