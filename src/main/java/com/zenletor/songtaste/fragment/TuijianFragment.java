/*
 * Hosts a two-page pager of song and album lists under a header that shows the stored nickname and
 * avatar, with a cursor image that slides between the two tab labels when the page changes.
 * onCreateView binds the views and then, in order, installs the page listener, places the cursor,
 * builds the pager and registers a receiver. initCursor fills offSet and bmWidth, which the page
 * listener needs to work out how far the cursor slides. An UPDATE_FINISH broadcast makes the pager
 * adapter notify its change, and the receiver lives until onDestroy.
 */
package com.zenletor.songtaste.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.adapter.MyFragmentPagerAdapter;
import com.zenletor.songtaste.util.PrefUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TuijianFragment extends Fragment implements View.OnClickListener {
    /**
     * Action of the broadcast that makes MyReceiver refresh the pager adapter.
     */
    public static final String UPDATE_FINISH = "com.zenletor.songtaste.update.finish";
    public Fragment albumFragement;
    private Animation animation;
    private int bmWidth;
    /**
     * Index of the page last selected; it starts at 0, matching the cursor's starting place under
     * the first tab.
     */
    private int currentItem;
    private Bitmap cursor;
    private TextView go_back;
    private LinearLayout ll;
    private ImageView mDivider;
    private TextView mLeftText;
    private List<Fragment> mListFragment;
    private MyFragmentPagerAdapter mPagerFragmentAdapter;
    private BroadcastReceiver mReceiver;
    private TextView mRightText;
    private TextView mTitle;
    private ImageView mTuijianImage;
    private TextView mTuijianName;
    private ViewPager mViewPager;
    private int offSet;
    public Fragment songFragment;
    private Matrix matrix = new Matrix();

    @Nullable
@Override
public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.tuijian, container, false);
        mLeftText=(TextView)view.findViewById(R.id.tuijian_song);
        mRightText=(TextView)view.findViewById(R.id.tuijian_album);
        mDivider=(ImageView)view.findViewById(R.id.cursor);
        mViewPager=(ViewPager)view.findViewById(R.id.tuijian_content);
        mTuijianImage=(ImageView)view.findViewById(R.id.tuijian_image);
        mTuijianName=(TextView)view.findViewById(R.id.tuijian_name);
        mTitle=(TextView)view.findViewById(R.id.content);
        mTitle.setText("我的推荐");
        go_back=(TextView)view.findViewById(R.id.go_back);
        go_back.setOnClickListener(this);
        ll=(LinearLayout)view.findViewById(R.id.up_back);
        ll.setOnClickListener(this);
        setViewPagerListener();
        initCursor();
        initView();
        regReceiver();
        return view;
        }

private void regReceiver(){
        // The view can be made again while the fragment lives on; one receiver serves every view.
        if(mReceiver!=null){
        return;
        }
        mReceiver=new MyReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction(UPDATE_FINISH);
        getActivity().registerReceiver(mReceiver,filter);
        }


@Override
public void onDestroy(){
        super.onDestroy();
        // The receiver is released here, not in onDestroyView, because regReceiver registers one
        // receiver per fragment rather than one per view.
        getActivity().unregisterReceiver(mReceiver);
        mReceiver=null;
        }

@Override
public void onResume(){
        super.onResume();
        // The avatar loads only when a URL is stored, while the nickname is set on every resume so
        // values changed elsewhere show on return.
        if(PrefUtils.getMyImgUrl()!=null){
        Picasso.with(getActivity()).load(PrefUtils.getMyImgUrl()).into(mTuijianImage);
        }
        mTuijianName.setText(PrefUtils.getNickname());
        }

private void initView(){
        mListFragment=new ArrayList<>();
        songFragment=new TujianSongFragment();
        albumFragement=new TuijianAlbumFragment();
        // The order of adding fixes the page indexes: 0 is songs and 1 is albums, as
        // onPageSelected assumes.
        mListFragment.add(songFragment);
        mListFragment.add(albumFragement);
        mPagerFragmentAdapter=new MyFragmentPagerAdapter(getActivity().getSupportFragmentManager(),mListFragment);
        mViewPager.setAdapter(mPagerFragmentAdapter);
        mPagerFragmentAdapter.notifyDataSetChanged();
        }

/**
 * Exposes the adapter so other code can ask the pager to refresh.
 */
public MyFragmentPagerAdapter getAdapter(){
        return mPagerFragmentAdapter;
        }

private void initCursor(){
        cursor=BitmapFactory.decodeResource(getResources(),R.drawable.cursor);
        bmWidth=cursor.getWidth();
        DisplayMetrics dm=getResources().getDisplayMetrics();
        // center the cursor under the first of the two tabs
        offSet = (dm.widthPixels - bmWidth * 2) / 4;
        matrix.setTranslate(offSet, 0);
        mDivider.setImageMatrix(matrix);
        }

private void setViewPagerListener(){
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
@Override
public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels){
        }

@Override
public void onPageSelected(int position){
        switch(position){
        case 0:
        if(currentItem==1){
        // offSet * 2 + bmWidth is one tab's width: with the numbers above, 400 + 140 = 540. The
        // animation runs from there back to the cursor's own start.
        animation=new TranslateAnimation(offSet*2+bmWidth,0,0,0);
        }
        break;
        case 1:
        if(currentItem==0){
        animation=new TranslateAnimation(0,offSet*2+bmWidth,0,0);
        }
        break;
        default:
        break;
        }
        currentItem=position;
        animation.setDuration(150);
        // A TranslateAnimation does not move the view itself; fill-after keeps the cursor drawn
        // where the slide ended, and the next slide is measured from the untranslated place.
        animation.setFillAfter(true);
        mDivider.startAnimation(animation);
        }

@Override
public void onPageScrollStateChanged(int state){
        }
        });
        }

@Override
public void onClick(View view){
        // Both back controls lead to the same MainActivity.doBack call.
        switch(view.getId()){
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

class MyReceiver extends BroadcastReceiver{
@Override
public void onReceive(Context context,Intent intent){
        mPagerFragmentAdapter.notifyDataSetChanged();
        }
}
}
