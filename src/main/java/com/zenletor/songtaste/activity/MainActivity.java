/*
 * Hosts the main screen: a two-page ViewPager under a title bar whose cursor image slides between
 * the two titles, a mini player panel and a bottom bar of song actions. onCreate binds
 * MusicService, and onServiceConnected stores it in the static bindService and registers the
 * activity as its listener. Service callbacks and a self-rescheduling Handler loop then keep the
 * song labels, time, seek bar, buffering spinner and button icons current. Bottom-bar taps send
 * OkHttp requests to collect or support the song, or open ShareSDK sharing. onDestroy undoes the
 * receiver registration and the binding made in onCreate.
 */
package com.zenletor.songtaste.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.adapter.MyFragmentPagerAdapter;
import com.zenletor.songtaste.audio.MusicService;
import com.zenletor.songtaste.audio.PlayerListener;
import com.zenletor.songtaste.audio.PlayerState;
import com.zenletor.songtaste.bean.BaseResponse;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.bean.SongInfo;
import com.zenletor.songtaste.constant.Constants;
import com.zenletor.songtaste.db.DbHelper;
import com.zenletor.songtaste.db.SongTable;
import com.zenletor.songtaste.fragment.MainFragment;
import com.zenletor.songtaste.fragment.OtherFragment;
import com.zenletor.songtaste.util.PrefUtils;
import com.zenletor.songtaste.util.PullXmlParser;
import com.zenletor.songtaste.util.Util;
import com.zenletor.songtaste.widget.CircleImageView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the MusicService listener, so every callback below reads the static bindService, which
 * is set once the connection is made.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,MusicService.OnMusicChangeListener
{
	private ViewPager mViewPager;
	private TextView mLeftText;
	private TextView mRightText;
	private List<Fragment> mListFragment;
	private MainFragment mainFragment;
	private OtherFragment otherFragement;
	private ImageView mDivider;
	private MyFragmentPagerAdapter mPagerFragmentAdapter;
	/**
	 * The bitmap is decoded only to measure its width for the cursor offset, and it is recycled in
	 * onDestroy.
	 */
	private Bitmap cursor;
	/**
	 * Left margin that centers the cursor within each half of the screen; initCursor computes it.
	 */
	private int offSet;
	/**
	 * Index of the page last selected; it picks the direction of the cursor slide and is reset by
	 * back handling.
	 */
	private int currentItem;
	private int bmWidth;
	private Animation animation;
	private Matrix matrix = new Matrix();
	
	private ImageView iv1,iv2,iv3,iv4,iv5;
	private LinearLayout ll_save_fav,ll_share,ll_click_prize,ll_playmode,ll_playlist;
	
	private RotateAnimation anim;
	
    /**播放器专区**/
	private RelativeLayout rl;
	private ImageView mNext;
	private ImageView mPlay;
	private TextView mSongName;
	private TextView mTitle;
	private CircleImageView mImage;

	private TextView mCurrentTime;
	private SeekBar   mSeekBar;
	private TextView  mTotalTime;

	private ProgressBar mProgressBar;
	
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayImageOptions;
    
    /**
     * Set between onStop and onStart so that refreshPlayNext stops rescheduling the refresh loop
     * while the screen is hidden.
     */
    private boolean paused = false;
	
	private static final int MSG_REFRESH = 0;
	/**
	 * True only between onServiceConnected and unBind, so the listener is removed and the service
	 * unbound at most once.
	 */
	private boolean flag = false;
	/**
	 * The seek bar is scaled to 10000 steps, so progress = position * 10000 / duration; for
	 * example, 30000 ms into a 240000 ms song gives 1250.
	 */
	private static final int MAX_PROGRESS_LENGTH = 10000;
	
	private int mBackKeyPressedTimes = 0;// 记录退出键点击次数
	/**
	 * Stream URL fetched by clickShare when the service has none; share() falls back to it.
	 */
	private String currentUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The pages are built anew in initTopBar, so none of the saved fragments come back.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		// The same receiver object must be passed to unregisterReceiver in onDestroy.
		registerReceiver(mAutoCloseReceiver, new IntentFilter("com.zenletor.songtaste.autoclose"));
		// Binding starts before the views exist, but onServiceConnected is delivered later on the
		// main thread, so the views are ready when it runs.
		bindService();
		initView();
		setViewPagerListener();
		initCursor();
	}
	
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	// paused is cleared before refreshPlayNext, otherwise the refresh loop that stopped in
    	// onStop would not restart.
    	paused = false;
    	long next = updateShowTime();
        refreshPlayNext(next);
        // bindService stays null until the first connection, so a start before connecting skips
        // the UI sync.
        if (bindService != null) 
        {
        	updateUI();
        }
    }

    @Override
    protected void onStop() 
    {
    	super.onStop();
    	// A refresh message already queued still runs once, but its refreshPlayNext call sees
    	// paused and ends the loop.
    	paused = true;
    }
    
	protected void onDestroy()
	{
		super.onDestroy();
		if(cursor != null)
		{
			cursor.recycle();
			cursor = null;
		}
		if (ImageLoader.getInstance() != null) 
		{
			ImageLoader.getInstance().clearMemoryCache();
		}
		// Pairs with registerReceiver in onCreate; unBind then removes the listener only if the
		// connection was made.
		unregisterReceiver(mAutoCloseReceiver);
		unBind();
	}
	
	/**
	 * AutoCloseService's alarm: playback stops and the app closes.
	 */
	private final BroadcastReceiver mAutoCloseReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (bindService != null)
			{
				bindService.pause();
			}
			finish();
		}
	};
	
	/**
	 * doBack gets the first chance to handle the press; otherwise the press returns to page 1,
	 * shows the title, and the app exits only on a second press within two seconds.
	 */
	public void onBackPressed()
	{
		if(!doBack())
		{
			if(currentItem != 0)
			{
				mViewPager.setCurrentItem(1);
				currentItem = 1;
			}
			hiddenTitle(false);
			if(mBackKeyPressedTimes == 0)
			{
				Toast.makeText(MainActivity.this, "再按一次退出程序 ", Toast.LENGTH_SHORT).show();
				mBackKeyPressedTimes = 1;
				// The background thread resets the counter after two seconds, so a later single
				// press shows the hint again.
				new Thread()
				{
					public void run()
					{
						try
						{
							Thread.sleep(2*1000);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}finally
						{
							mBackKeyPressedTimes = 0;
						}
					}
				}.start();
			}else
			{
				// Second press within the window: finish, then let the default back handling run.
				finish();
				super.onBackPressed();
			}
		}
	}
	
	/**
	 * Returns true when the adapter's first page is no longer a MainFragment, meaning
	 * changeFragment replaced it; it then calls the adapter's backPressed and, when more than one
	 * page remains, moves to page 1 with the title shown.
	 */
	public boolean doBack()
	{
		boolean ret = true;
		Fragment fragment = mPagerFragmentAdapter.getItem(0);
		if(!(fragment instanceof MainFragment))
		{
			mPagerFragmentAdapter.backPressed();
			if(mPagerFragmentAdapter.getCount() > 1)
			{
				mViewPager.setCurrentItem(1);
				currentItem = 1;
				hiddenTitle(false);
			}
			mPagerFragmentAdapter.notifyDataSetChanged();
		}else
		{
			ret = false;
		}
		return ret;
	}
	
	private void initView()
	{
		initTopBar();
		initPlayerPanel();
		initBottomBar();
		mImageLoader = ImageLoader.getInstance();
		int id = R.drawable.user_pic;
		// The same drawable serves as placeholder, empty-URI image and failure image; covers are
		// cached in memory and on disk.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(id).showImageForEmptyUri(id)
				.showImageOnFail(id).cacheInMemory(true).cacheOnDisc(true)
				.resetViewBeforeLoading().build();
	}
	
    /**
     * currentValue keeps the last rotation angle of the cover, so a restart continues from where
     * it stopped.
     */
    private ObjectAnimator objAnim = null;
    private float currentValue = 0;
    public void startAnimation()
    {
    	// Only starts when not already running, so repeated calls don't restart the spin.
    	if(objAnim == null || !objAnim.isRunning())
    	{
        	// Animates from currentValue - 360 to currentValue; paused at 90 degrees, it restarts
        	// from -270 to 90, and -270 looks the same as 90, so there is no jump.
        	objAnim = ObjectAnimator.ofFloat(mImage, "Rotation", currentValue - 360, currentValue);
        	// One full turn every 30 seconds, repeated forever at constant speed because of the
        	// linear interpolator.
        	objAnim.setDuration(30000);
        	objAnim.setRepeatCount(ValueAnimator.INFINITE);
        	objAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        	{
    			@Override
    			public void onAnimationUpdate(ValueAnimator animation)
    			{
    				currentValue = (Float) animation.getAnimatedValue();
    			}
        	});
        	objAnim.setInterpolator(new LinearInterpolator());
    		objAnim.start();
    	}
    }
    
    public void stopAnimation()
    {
    	if (objAnim != null) 
    	{
    		// end() jumps to the final value; currentValue is reset to 0 so the next start spins
    		// from upright, -360 to 0.
    		objAnim.end();
    		currentValue = 0;
    	}
    }
    
    public void pauseAnimation()
    {
    	if (objAnim != null) 
    	{
    		// cancel() leaves currentValue at the last updated angle, so startAnimation resumes
    		// from there.
    		objAnim.cancel();
    	}
    }
    
	private void initTopBar()
	{
		// Page 0 starts as the MainFragment; doBack tests page 0 against that type to detect a
		// replacement.
		mListFragment = new ArrayList<Fragment>();
		mainFragment = new MainFragment();
		otherFragement = new OtherFragment();
		mListFragment.add(mainFragment);
		mListFragment.add(otherFragement);
		
		mViewPager = (ViewPager)findViewById(R.id.view_pager);
		mPagerFragmentAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),mListFragment);
		mViewPager.setAdapter(mPagerFragmentAdapter);
		mLeftText = (TextView)findViewById(R.id.title_left);
		mLeftText.setOnClickListener(this);
		mRightText = (TextView)findViewById(R.id.title_right);
		mRightText.setOnClickListener(this);
	}
	
	public MyFragmentPagerAdapter getPagerAdapter()
	{
		return mPagerFragmentAdapter; 
	}
	
	private void initPlayerPanel()
	{
		mNext = (ImageView) findViewById(R.id.next);
		mNext.setOnClickListener(this);
		
		mPlay = (ImageView) findViewById(R.id.play);
		mPlay.setOnClickListener(this);
		
		mSongName = (TextView) findViewById(R.id.song_name);
		
		mTitle = (TextView) findViewById(R.id.singer);
		
		mImage = (CircleImageView) findViewById(R.id.image);
		
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		mSeekBar.setOnSeekBarChangeListener(mSeekListener);
		// Both primary and secondary progress use the 0..10000 scale set here.
		mSeekBar.setMax(MAX_PROGRESS_LENGTH);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		
		mCurrentTime = (TextView) findViewById(R.id.current);
		mTotalTime = (TextView) findViewById(R.id.total);
		
		mProgressBar = (ProgressBar) findViewById(R.id.pb);
		// Tapping the player panel opens PlayerActivity.
		rl = (RelativeLayout)findViewById(R.id.rl);
		rl.setOnClickListener(this);
	}
	
	private void initBottomBar()
	{
		// Each icon and the layout around it are wired to the same action in onClick.
		iv1 = (ImageView)findViewById(R.id.iv1);
		iv1.setOnClickListener(this);
		ll_save_fav = (LinearLayout)findViewById(R.id.ll_save_fav);
		ll_save_fav.setOnClickListener(this);
		iv2 = (ImageView)findViewById(R.id.iv2);
		iv2.setOnClickListener(this);
		ll_share = (LinearLayout)findViewById(R.id.ll_share);
		ll_share.setOnClickListener(this);
		iv3 = (ImageView)findViewById(R.id.iv3);
		iv3.setOnClickListener(this);
		ll_click_prize = (LinearLayout)findViewById(R.id.ll_click_prize);
		ll_click_prize.setOnClickListener(this);
		iv4 = (ImageView)findViewById(R.id.iv4);
		iv4.setOnClickListener(this);
		ll_playmode = (LinearLayout)findViewById(R.id.ll_playmode);
		ll_playmode.setOnClickListener(this);
		iv5 = (ImageView)findViewById(R.id.iv5);
		iv5.setOnClickListener(this);
		ll_playlist = (LinearLayout)findViewById(R.id.ll_playlist);
		ll_playlist.setOnClickListener(this);
	}
	
	private void setViewPagerListener()
	{
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// The cursor moves by offSet * 2 + bmWidth, the distance between its two resting
				// positions; for a 1080 px screen and a 100 px cursor, offSet is 220, so it moves
				// 540 px.
				switch (position)
				{
				case 0:
					if(currentItem == 1)
					{
						animation = new TranslateAnimation(offSet *2 + bmWidth,0,0,0);
					}
					break;
				case 1:
					if(currentItem == 0)
					{
						animation = new TranslateAnimation(0,offSet *2 + bmWidth,0,0);
					}
					break;
				}
				currentItem = position;
				animation.setDuration(150);
				// Fill-after keeps the cursor at its end position once the 150 ms slide finishes.
				animation.setFillAfter(true);
				mDivider.startAnimation(animation);
			}

		});
	}
	
	private void initCursor()
	{
		cursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor);
		bmWidth = cursor.getWidth();

		DisplayMetrics dm = getResources().getDisplayMetrics();

		int screenWidth = dm.widthPixels;
		// Two cursor widths are spread over four margins: for example, (1080 - 2 * 100) / 4 = 220,
		// which centers the cursor in the left half at x = 220.
		offSet = (screenWidth -  bmWidth*2) / 4;
		// The start position is set through the image matrix, and the page-change animation
		// translates the view from there.
		matrix.setTranslate(offSet, 0);
		mDivider = (ImageView) findViewById(R.id.cursor);
		mDivider.setImageMatrix(matrix);
	}
	
	/**
	 * Refreshes the buffer bar, time labels and progress, and returns the delay before the next
	 * refresh: 500 ms while unbound, 50 ms once bound.
	 */
	private int updateShowTime()
	{
		int delta = 500;
		if (bindService == null)
		{
			return delta;
		}
		long total = bindService.getTotalLength();
		long buffer = bindService.getBufferLength();
		if (total > 0) 
		{
			// For example, 3 MB buffered of 6 MB gives secondary progress 5000; a full buffer is
			// set to the maximum directly.
			if (buffer == total) 
			{
				mSeekBar.setSecondaryProgress(MAX_PROGRESS_LENGTH);
			}else
			{
				mSeekBar.setSecondaryProgress((int)(buffer * MAX_PROGRESS_LENGTH / total));
			}
		}else
		{
			mSeekBar.setSecondaryProgress(0);
		}
		long pos;
		// A non-negative mPosOverride is shown in place of the service's position.
		if(mPosOverride < 0)
		{
			pos = bindService.getCurrentPosition();
		}else
		{
			pos = mPosOverride;
		}
		delta = 50;
		// getTotal is used in milliseconds; it is divided by 1000 for the label and clamped to
		// zero when negative.
		mDuration = bindService.getTotal();
		if (mDuration < 0) 
		{
			mDuration = 0;
		}
		mTotalTime.setText(Util.transalateTime(mDuration/1000));
		
		// An unknown position or zero duration resets both labels to 00:00 and empties the bar.
		if(pos < 0 || mDuration <= 0)
		{
			mCurrentTime.setText("00:00");
			mTotalTime.setText("00:00");
			mSeekBar.setProgress(0);
		}else
		{
			// While the user drags, the label and bar are left to the seek listener so the refresh
			// doesn't fight the thumb.
			if (!mProgressTracking)
			{
				mCurrentTime.setText(Util.transalateTime(pos / 1000));
			}
			if (!mProgressTracking)
			{
				// For example, 60000 ms of 240000 ms gives 10000 * 60000 / 240000 = 2500.
				mSeekBar.setProgress((int)(MAX_PROGRESS_LENGTH * pos / mDuration));
			}
		}
		return delta;
	}
	
	public void changeFragment(Fragment fragment)
	{
		// The title and cursor stay hidden while the replacement page shows; doBack and
		// onBackPressed show them again.
		hiddenTitle(true);
		mPagerFragmentAdapter.change(fragment);
	}
	
	private void hiddenTitle(boolean flag)
	{
		int hidden = flag ? View.GONE : View.VISIBLE;
		findViewById(R.id.title_bar_rl).setVisibility(hidden);
		mDivider.setVisibility(hidden);
	}

	/**
	 * Each bottom-bar icon shares a case with its layout.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) @Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.title_left:
				mViewPager.setCurrentItem(0);
				break;
			case R.id.title_right:
				mViewPager.setCurrentItem(1);
				break;
			case R.id.iv1:
			case R.id.ll_save_fav:
				saveFav();
				break;
			case R.id.iv2:
			case R.id.ll_share:
				clickShare();
				break;
			case R.id.iv3:
			case R.id.ll_click_prize:
				clickPrize();
				break;
			case R.id.iv4:
			case R.id.ll_playmode:
				changePlayMode();
				break;
			case R.id.rl:
			{
            	Intent it = new Intent(MainActivity.this, PlayerActivity.class);
            	startActivity(it);
            	break;
			}
			case R.id.next:
			{
				playNext();
				break;
			}
			case R.id.play:
			{
				beginPlay();
				break;
			}
		}
	}
	
	public boolean checkLogin()
	{
		// A positive stored uid counts as logged in.
		final boolean result = PrefUtils.getUid() > 0;
		if(!result)
		{
			Toast.makeText(MainActivity.this,"请登录后在操作哦~", Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	
	private boolean checkIndexValid()
	{
		// bindService must already be connected; a negative index means no song is selected.
		final boolean result = bindService.getCurrentIndex() >= 0;
		if(!result)
		{
			Toast.makeText(MainActivity.this,"请选择一首歌曲~", Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	
	private void saveFav()
	{
		// The index check runs first, so the login toast appears only once a song is selected;
		// CollectionCallback handles the result.
		if(checkIndexValid() && checkLogin())
		OkHttpUtils
		.get()
		.url(Constants.getCollectionSongUrl(PrefUtils.getUid(), bindService.getCurrentSong().getSongid()))
		.build().execute(new CollectionCallback());
	}
	
	private void clickShare()
	{
		if(checkIndexValid())
		{
			if(bindService.getCurrentSong() != null)
			{
				// Without a stream URL from the service, the song info is fetched and parsed first
				// and its URL kept in currentUrl for share(); request and parse failures toast
				// instead of sharing.
				if(!TextUtils.isEmpty(bindService.getCurrentUrl()))
				{
					share();
				}else
				{
					OkHttpUtils.get().url(Constants.getSongUrl(bindService.getCurrentSong().getSongid())).build().execute(new StringCallback()
					{
						@Override
						public void onError(Request request, Exception e)
						{
							Toast.makeText(MainActivity.this, "网络加载失败", Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onResponse(String response)
						{
							try {
								SongInfo info = PullXmlParser.parse(response);
								currentUrl = info.url;
								share();
							} catch (Exception e) {
								Toast.makeText(MainActivity.this, "网络加载失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}else
			{
				// Reached when the index is valid but the service has no current song.
				Toast.makeText(MainActivity.this,"请选择一首歌曲~", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void share()
	{
		 // The SDK is initialised on every share, before OnekeyShare is built.
		 ShareSDK.initSDK(this);
		 OnekeyShare oks = new OnekeyShare();
		 //关闭sso授权
		 oks.disableSSOWhenAuthorize(); 
		 oks.setTitle(bindService.getCurrentSong().getSongName());
		 // text是分享文本
		 oks.setText(bindService.getCurrentSong().getSingername());
		 // imagePath是图片的本地路径
		 oks.setImagePath("/sdcard/icon.png");
		 // The share page comes from the song id; the music URL prefers the service's stream and
		 // falls back to currentUrl.
		 oks.setUrl(Constants.getShareMusicUrl(bindService.getCurrentSong().getSongid()));
		 if(!TextUtils.isEmpty(bindService.getCurrentUrl()))
		 {
		   oks.setMusicUrl(bindService.getCurrentUrl());
		 }else
		 {
		   oks.setMusicUrl(currentUrl);
		 }
		 // 启动分享GUI
		 oks.show(this);
	}
	
	private void clickPrize()
	{
		// Same checks as saveFav, against the support URL; SupportCallback ignores request errors.
		if(checkIndexValid() && checkLogin())
		OkHttpUtils
		.get()
		.url(Constants.getSupportSongUrl(PrefUtils.getUid(), bindService.getCurrentSong().getSongid()))
		.build().execute(new SupportCallback());
	}
	
	/**
	 * showToast is false on connection, so the icon syncs silently, and true after a user tap.
	 */
	private void changePlayModeDrawable(boolean showToast)
	{
		int playMode = bindService.getPlayMode();
		// Any other value leaves the icon unchanged.
		switch (playMode)
		{
			case MusicService.PLAY_MODE_SEQUENCE:
				iv4.setImageResource(R.drawable.extend_playtype_round);
				if(showToast)
				Toast.makeText(MainActivity.this, "列表循环", Toast.LENGTH_SHORT).show();
				break;
			case MusicService.PLAY_MODE_SINGLE:
				iv4.setImageResource(R.drawable.extend_playtype_single);
				if(showToast)
				Toast.makeText(MainActivity.this, "单曲循环", Toast.LENGTH_SHORT).show();
				break;
			case MusicService.PLAY_MODE_RANDOM:
				iv4.setImageResource(R.drawable.extend_playtype_random);
				if(showToast)
				Toast.makeText(MainActivity.this, "随机模式", Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	private void changePlayMode()
	{
		// The service advances the mode itself; the icon is then read back from the new mode.
		bindService.setPlayMode();
		changePlayModeDrawable(true);
	}
	
	private void beginPlay()
	{
		// Toggles playback and swaps the play and stop icons.
		if (checkIndexValid())
		{
			if(bindService.isPlaying())
			{
				// no pause while the service is connecting or buffering
				if(bindService.getPlayState() == PlayerState.PLAY_STATE_BUFFERING
						|| bindService.getPlayState() == PlayerState.PLAY_STATE_CONNECTING)
				{
					return;
				}
				bindService.pause();
				mPlay.setImageResource(R.drawable.music_start);
			}else
			{
				bindService.play();
				mPlay.setImageResource(R.drawable.music_stop);
			}
		}
	}
	
	private void playNext()
	{
		// The UI is updated right after next() so the labels follow the new song at once.
		bindService.next();
		updateUI();
	}
	
	public void updateUI()
	{
		// With no current song the panel keeps its old contents.
		Song song = bindService.getCurrentSong();
		if (song != null)
		{
			mTitle.setText(song.getSingername());
			mSongName.setText(song.getSongName());
			try {
				String url = "";
				// The cover comes from the song's UpUIcon, otherwise from the local table row with
				// the same song id; an empty URL falls back to the placeholder image.
				if (!TextUtils.isEmpty(song.UpUIcon)) 
				{
					url = song.UpUIcon;
				} else
				{
					SongTable table = DbHelper.getDb(this).findFirst(
							Selector.from(SongTable.class).where("song_id",
									"=", song.getSongid()));
					if (table != null) 
					{
						url = table.getImg_url();
					}
				}
				mImageLoader.displayImage(url, mImage, mDisplayImageOptions);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// Highlights the playing row in the main list.
			mainFragment.updatePlayIndex(bindService.getCurrentIndex());
			updataButtonStatus();
			updateBottomBar();
		}
	}
	
	private void updateBottomBar()
	{
		SongInfo info = bindService.getCurrentSongInfo();
		if(info != null)
		{
			// Any nonzero iscollection counts as collected.
			boolean isCollected = info.iscollection != 0;
			if(isCollected)
			{
				iv1.setImageDrawable(getResources().getDrawable(R.drawable.extend_collect_yes));
			}else
			{
				iv1.setImageDrawable(getResources().getDrawable(R.drawable.extend_collect_no));
			}
		}
	}
	
	public void updataButtonStatus()
	{
		if (bindService.isPlaying())
		{
			mPlay.setImageResource(R.drawable.music_stop);
		} else
		{
			mPlay.setImageResource(R.drawable.music_start);
		}
	}
	
	/**
	 * Static, so other screens can reach the same service instance; null until the first
	 * connection.
	 */
	public static MusicService bindService = null;
	/**
	 * Created on the main thread, so refresh and play-state work posted here always touch views on
	 * the main looper.
	 */
	private final Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// besides MSG_REFRESH, msg.what carries the play state of the service
			switch (msg.what)
			{
			case MSG_REFRESH:
				int next = updateShowTime();
				refreshPlayNext(next);
				break;
			// Connecting leaves the progress bar as it is; buffering shows it and every other state
			// hides it.
			case PlayerState.PLAY_STATE_CONNECTING:
				break;
			case PlayerState.PLAY_STATE_BUFFERING:
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			default:
				mProgressBar.setVisibility(View.GONE);
				break;
			}
		};
	};
	
	private void bindService() 
	{
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	private void unBind()
	{
		// Guards against unbinding when the connection never completed or was already undone.
		if (flag) 
		{
			bindService.removeListener(this);
			unbindService(conn);
			flag = false;
		}
	}
	
    private void refreshPlayNext(long delayMillis) 
    {
        if (!paused)
        {
            Message msg = mHandler.obtainMessage(MSG_REFRESH);
            // Removing any queued refresh before sending keeps a single loop, even though onStart,
            // onServiceConnected and the handler all call this.
            mHandler.removeMessages(MSG_REFRESH);
            mHandler.sendMessageDelayed(msg, delayMillis);
        }
    }
    
    protected boolean mProgressTracking;
    private long mDuration;
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
		@Override
		public void onStartTrackingTouch(SeekBar bar)
		{
			mProgressTracking = true;
        }
		
		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser)
		{
			// While the user drags, each change seeks the service at once; for example, progress
			// 5000 of a 240000 ms song seeks to 120000 ms and shows 02:00.
			if (fromuser && bindService != null)
			{
				if (mDuration > 0 && mProgressTracking) 
				{
					long newposition = mDuration * progress / MAX_PROGRESS_LENGTH / 1000;
					mCurrentTime.setText(Util.transalateTime(newposition));
				}
				bindService.seekTo((int) (mDuration * progress / MAX_PROGRESS_LENGTH));
			}
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar bar)
		{
			if (bindService != null) 
			{
				if (mProgressTracking) 
				{
					// On release the final progress is sought again and the labels are refreshed
					// immediately.
					int pro = bar.getProgress();
					long newpos = (mDuration * pro / MAX_PROGRESS_LENGTH);
					bindService.seekTo((int)newpos);
					updateShowTime();
				}
				// Clearing the override and the tracking flag hands the bar back to
				// updateShowTime.
				mPosOverride = -1;
				mProgressTracking = false;
			}
		}
    };
    private long mPosOverride = -1;
    
    private ServiceConnection conn = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
 			MusicService.MyBinder binder = (MusicService.MyBinder) service;
 			// The binder hands back the service object, which is kept in the static field.
 			bindService = binder.getService();
 			bindService.addListener(MainActivity.this);
 			flag = true;
 			// Starts the refresh loop 10 ms later now that the service can be read.
 			refreshPlayNext(10);
 			changePlayModeDrawable(false);
 			// Lets the main fragment load its data from the now-available service.
 			mainFragment.onServiceConncted();
 			
		}
	};
	
	@Override
	public void onMusicChanged()
	{
		updateUI();
		// A new song resets the cover rotation to upright.
		stopAnimation();
	}
	
	@Override
	public void onPlayStateChanged()
	{
		// The play state is sent as the message code, so mHandler shows or hides the buffering
		// spinner on the main thread.
		int playState = bindService.getPlayState();
		mHandler.sendEmptyMessage(playState);
	}
	
	@Override
	public void onInfoLoaded()
	{

		// Same icon rule as updateBottomBar, applied to the info the service has just loaded.
		SongInfo info = bindService.getInfo();
		if(info != null)
		{
			boolean isCollected = info.iscollection != 0;
			if(isCollected)
			{
				iv1.setImageDrawable(getResources().getDrawable(R.drawable.extend_collect_yes));
			}else
			{
				iv1.setImageDrawable(getResources().getDrawable(R.drawable.extend_collect_no));
			}
		}
	}
	
	@Override
	public void onError(int event, int what, Object extra)
	{
		String msg = "未知错误";
		// Whatever the error, playback moves on to the next song.
		if(what == PlayerListener.PLAY_EVENT_ERROR_GET_URL)
		{
			msg = "下载歌曲失败";
		}else if(what == PlayerListener.PLAY_EVENT_ERROR_GET_ID)
		{
			msg = "获取歌曲ID失败";
		}
		Toast.makeText(MainActivity.this,msg, Toast.LENGTH_SHORT).show();
		playNext();
	}
	
	@Override
	public void onPlayOrPauseChanged(int state)
	{
		updataButtonStatus();
	}
	
	@Override
	public void onParseFinished()
	{
		
	}
	
	/**
	 * Parses the support reply as a BaseResponse with gson and toasts its message.
	 */
	class SupportCallback extends Callback<BaseResponse>
	{
		
		@Override
		public BaseResponse parseNetworkResponse(Response response)
				throws IOException
		{
			String body = response.body().string();
			return gson.fromJson(body, BaseResponse.class);
		}
		
		@Override
		public void onError(Request request, Exception e)
		{
			
		}
		@Override
		public void onResponse(BaseResponse baseResponse)
		{
			if(baseResponse != null)
			{
				Toast.makeText(MainActivity.this, baseResponse.msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Parses the collect reply; besides the toast, code 1 sets the collected icon and code 2 the
	 * uncollected one.
	 */
	class CollectionCallback extends Callback<BaseResponse>
	{

		@Override
		public BaseResponse parseNetworkResponse(Response response)
				throws IOException
		{
			String body = response.body().string();
			return gson.fromJson(body, BaseResponse.class);
		}

		@Override
		public void onError(Request request, Exception e)
		{
			Toast.makeText(MainActivity.this, "网络加载失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResponse(BaseResponse baseResponse)
		{
			if(baseResponse != null)
			{
				Toast.makeText(MainActivity.this, baseResponse.msg, Toast.LENGTH_SHORT).show();
				// Other codes only show the server's message.
				if(baseResponse.code == 1)
				{
					iv1.setImageDrawable(getResources().getDrawable(R.drawable.extend_collect_yes));
				}else if(baseResponse.code == 2)
				{
					iv1.setImageDrawable(getResources().getDrawable(R.drawable.extend_collect_no));
				}
			}
		}
	}
}
