package com.zenletor.songtaste.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.MainActivity;

public class ShengMingFragment extends Fragment implements View.OnClickListener {

    private TextView go_back;
    private TextView title;
    private LinearLayout ll;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.shengming,container,false);
        go_back =(TextView) view.findViewById(R.id.go_back);
        go_back.setOnClickListener(this);
        ll =(LinearLayout) view.findViewById(R.id.up_back);
        ll.setOnClickListener(this);
        // The layout's shared title view carries this screen's heading.
        title =(TextView) view.findViewById(R.id.content);
        title.setText("版权声明");
        return view;
    }

    @Override
    public void onClick(View v) {
        // The casts require MainActivity as host; the two back views behave the same and any other
        // id is ignored.
        switch (v.getId()){
            case R.id.up_back:
                ((MainActivity)getActivity()).doBack();
                break;
            case R.id.go_back:
                ((MainActivity)getActivity()).doBack();
                break;
            default:
                break;
        }
    }
}
