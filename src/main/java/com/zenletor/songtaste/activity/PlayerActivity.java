/*
 * Drives the full-screen player for whatever song the shared MusicService currently holds: it
 * shows the title, the recommender, the cover art, the play-mode and collect icons, a spinning
 * album image and a seek bar, and it turns taps into service calls such as play, pause, next, seek
 * and mode change. The service reference is a static field copied from MainActivity. The activity
 * registers itself as a listener in onCreate and removes itself in onDestroy, and service events
 * arrive through the OnMusicChangeListener methods. A Handler loop re-reads position and buffer
 * every 50 ms while the activity is started, and the same Handler also carries background and
 * album-art updates. Collect, like and share actions call web URLs through OkHttpUtils and report
 * the server message in a toast.
 */
package com.zenletor.songtaste.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.audio.MusicService;
import com.zenletor.songtaste.audio.PlayerListener;
import com.zenletor.songtaste.audio.PlayerState;
import com.zenletor.songtaste.bean.BaseResponse;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.bean.SongInfo;
import com.zenletor.songtaste.constant.Constants;
import com.zenletor.songtaste.constant.FileConstants;
import com.zenletor.songtaste.target.BackgroundTarget;
import com.zenletor.songtaste.util.PrefUtils;
import com.zenletor.songtaste.util.PullXmlParser;
import com.zenletor.songtaste.util.Util;
import com.zenletor.songtaste.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;

public class PlayerActivity extends BaseActivity implements View.OnClickListener,
		MusicService.OnMusicChangeListener {
	/**
	 * Seek bar scale: progress and secondary progress are fractions of the song in
	 * ten-thousandths, so 5000 means halfway.
	 */
	private static final int MAX_PROGRESS_LENGTH = 10000;
	/**
	 * Copied from MainActivity when the class initialises, and onServiceConnected can replace it.
	 * onCreate, updateUI and most click handlers use it without a null check, so it must be set
	 * before this screen opens.
	 */
	public static MusicService bindService = MainActivity.bindService;
	private View mPlayerBg;
	private TextView mTuijianrenName;
	private CircleImageView mAlbum;
	private CircleImageView mTuijianrenImage;
	private ImageView mBack;
	private ImageView mPre;
	private ImageView mPlay;
	private ImageView mNext;
	private SeekBar mSeekBar;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	/**
	 * True while the user drags the seek bar; updateShowTime then leaves the thumb and the
	 * current-time label alone so the drag is not overwritten.
	 */
	protected boolean mProgressTracking;
	private TextView mTitleText;
	private ProgressBar mProgressBar;
	// 底层按钮
	private ImageView iv1, iv1_yes, iv2, iv3, iv4, iv4_single, iv4_random, iv5;
	private LinearLayout ll_playmode, ll_playlist, ll_save_fav, ll_share,
			ll_click_prize;
	/**
	 * Set in onStop and cleared in onStart; while it is true, refreshPlayNext schedules nothing,
	 * which ends the refresh loop.
	 */
	private boolean paused = false;
	/**
	 * Set once the activity has attached itself to a service; unBind calls unbindService only when
	 * it is true, then clears it.
	 */
	private boolean flag = false;
	private int screenWidth;
	private int screenHeight;
	private ObjectAnimator objAnim;
	/**
	 * Last rotation angle of the album image, written on every animation frame so that a restarted
	 * spin resumes from the same angle.
	 */
	private float currentValue;
	/**
	 * Kept in a field because Picasso holds targets only weakly; a target held only in a local
	 * variable could be collected before the image arrives.
	 */
	private BackgroundTarget target;
	private int mBackKeyPressedTimes = 0;

	/**
	 * Message codes for mHandler. onPlayStateChanged also sends raw play-state values as codes,
	 * which is how code 2 is reached.
	 */
	private static final int MSG_REFRESH = 0;
	private static final int CHANGE_BG = 1;
	/**
	 * Cached on every refresh so the seek listener can turn a progress value into a seek position.
	 */
	private long mDuration;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;

	/**
	 * Updates the buffer bar, the thumb and both time labels from the service, then returns the
	 * delay in ms before the next refresh: 500 when there is no service, 50 otherwise.
	 */
	private int updateShowTime() {
		if (bindService == null)
			return 500;
		long totalLength = bindService.getTotalLength();
		long bLength = bindService.getBufferLength();
		if (totalLength > 0) {
			if (bLength == totalLength) {
				mSeekBar.setSecondaryProgress(MAX_PROGRESS_LENGTH);
			} else {
				// Long arithmetic with the multiplication done first keeps precision: 1,000,000
				// buffered of 4,000,000 gives 10000 * 1,000,000 / 4,000,000 = 2500, a quarter of
				// the bar.
				mSeekBar.setSecondaryProgress((int) (MAX_PROGRESS_LENGTH
						* bLength / totalLength));
			}
		} else {
			mSeekBar.setSecondaryProgress(0);
		}
		long pos;
		// A non-negative override replaces the service position for display; onStopTrackingTouch
		// resets it to -1.
		if (mPosOverride < 0) {
			pos = bindService.getCurrentPosition();
		} else {
			pos = mPosOverride;
		}
		mDuration = bindService.getTotal();
		// A negative total is clamped to zero, and the next check then treats it as "no song
		// length".
		if (mDuration < 0) {
			mDuration = 0;
		}
		mTotalTime.setText(Util.transalateTime(mDuration / 1000));
		// With no valid position or length, both labels read 00:00 and the thumb resets,
		// overriding the total that was set just above.
		if (pos < 0 || mDuration <= 0) {
			mCurrentTime.setText("00:00");
			mTotalTime.setText("00:00");
			mSeekBar.setProgress(0);
		} else {
			if (mProgressTracking == false) {
				mCurrentTime.setText(Util.transalateTime(pos / 1000));
			}
			if (!mProgressTracking) {
				// Example: position 90,000 of a 180,000 total gives 10000 * 90,000 / 180,000 =
				// 5000, the middle of the bar.
				mSeekBar.setProgress((int) (MAX_PROGRESS_LENGTH * pos / mDuration));
			}
		}
		return 50;
	}

	private long mPosOverride = -1;

	/**
	 * Created with the default constructor during construction on the main thread, so every
	 * message, including those sent from service callbacks, runs on the main thread.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			long next;
			switch (msg.what) {
			// Each refresh schedules the next one with the delay updateShowTime returns, so this
			// forms a loop that continues until paused blocks refreshPlayNext.
			case MSG_REFRESH:// 获取进度，下一播放时间更新
				next = updateShowTime();
				refreshPlayNext(next);
				break;
			case CHANGE_BG:
				updateBg();
				break;
			// Reached only when onPlayStateChanged reports a state whose value is 2; it puts the
			// default album art back.
			case 2:
				Picasso.with(PlayerActivity.this).load(R.drawable.album_default)
						.placeholder(R.drawable.album_default).into(mAlbum);
				break;
			default:
				break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStartTrackingTouch(SeekBar bar) {
			mProgressTracking = true;
		}

		// Only user drags seek, so setProgress calls from updateShowTime are ignored here. While
		// dragging, the service seeks on every change; for example, progress 2500 with a 200,000
		// duration seeks to 50,000, and the label shows 50,000 / 1000 = 50.
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (!fromuser || bindService == null)
				return;
			if (mDuration > 0 && mProgressTracking) {
				long newPos = mDuration * progress / MAX_PROGRESS_LENGTH / 1000;
				mCurrentTime.setText(Util.transalateTime(newPos));
			}
			bindService.seekTo((int) (mDuration * progress / MAX_PROGRESS_LENGTH));
		}

		// On release, seeks once more to the final thumb position and refreshes, then ends
		// tracking so automatic updates resume.
		public void onStopTrackingTouch(SeekBar bar) {
			if (bindService == null)
				return;
			if (mProgressTracking) {
				int progress = bar.getProgress();
				long pos = mDuration * progress / MAX_PROGRESS_LENGTH;
				bindService.seekTo((int) pos);
				updateShowTime();
			}
			mPosOverride = -1;
			mProgressTracking = false;
		}
	};

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only for the binder MusicService returns from the same process.
			MusicService.MyBinder binder = (MusicService.MyBinder) service;
			bindService = binder.getService();
			// Repeats the setup from onCreate against the newly connected service: register the
			// listener, mark it bound, start refreshing in 10 ms, then sync the icons and texts.
			bindService.addListener(PlayerActivity.this);
			flag = true;
			refreshPlayNext(10);
			changePlayModeDrawable(false);
			updateUI();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		bindService.addListener(PlayerActivity.this);
		initView();
		// initView already ends with updatePlayBg, so the background and album art are requested
		// twice on create.
		updatePlayBg();
		flag = true;
		// The first refresh runs 10 ms after create; later ones chain at the delay updateShowTime
		// returns.
		refreshPlayNext(10);
		changePlayModeDrawable(false);
		updateUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// paused must be cleared before refreshPlayNext, or the restarted loop would be skipped.
		paused = false;
		long next = updateShowTime();
		refreshPlayNext(next);
		if (bindService != null) {
			updateUI();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		paused = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the service from calling back into this activity's views after it is
		// destroyed.
		bindService.removeListener(this);
		if (ImageLoader.getInstance() != null) {
			ImageLoader.getInstance().clearMemoryCache();
		}
	}

	private void initView() {
		getScreenSize();
		mPlayerBg = findViewById(R.id.player_bg);
		initTopBar();
		initPlayerPanel();
		initBottomBar();
		initTuijianrenInfo();

		mImageLoader = ImageLoader.getInstance();
		int defaultImageId = R.drawable.user_pic;
		// Recommender avatars show user_pic while loading, for an empty URI and on failure, and
		// are cached in memory and on disk.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(defaultImageId)
				.showImageForEmptyUri(defaultImageId)
				.showImageOnFail(defaultImageId).cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading().build();
		updatePlayBg();
	}

	private void updatePlayBg() {
		if (bindService != null && bindService.getCurrentSong() != null) {
			// A song's cover is looked for at the SongTaste folder path plus its song id plus
			// ".png".
			String savePath = FileConstants.SDCARD_PATH_SONG_TASTE
					+ bindService.getCurrentSong().getSongid() + ".png";
			final File mFile = new File(savePath);
			if (mFile.exists()) {
				// Posted to the background view, so the load starts on a later main-thread pass
				// once the view exists; the image is resized to the full screen size and
				// center-cropped into the target.
				mPlayerBg.post(new Runnable() {

					@Override
					public void run() {
						target = new BackgroundTarget(mPlayerBg,
								PlayerActivity.this);
						Picasso.with(PlayerActivity.this).load(mFile)
								.tag(this)
								.resize(screenWidth, screenHeight).centerCrop()
								.into(target);
					}
				});
				Picasso.with(this).load(new File(savePath))
						.placeholder(R.drawable.album_default).into(mAlbum);
				if (bindService != null) {
					// The album spins only while the service reports playing; otherwise any
					// running spin is paused at its current angle.
					if (bindService.isPlaying()) {
						startAnimation();
					} else {
						pauseAnimation();
					}
				}
			} else {
				// Without a cover file, both the background and the album fall back to the bundled
				// default drawables.
				mPlayerBg.post(new Runnable() {

					@Override
					public void run() {
						target = new BackgroundTarget(mPlayerBg,
								PlayerActivity.this);
						Picasso.with(PlayerActivity.this)
								.load(R.drawable.play_bg).tag(this)
								.resize(screenWidth, screenHeight).centerCrop()
								.into(target);
					}
				});
				Picasso.with(this).load(R.drawable.album_default)
						.placeholder(R.drawable.album_default).into(mAlbum);
			}
		} else {
			// With no service or no current song, the same defaults are shown.
			mPlayerBg.post(new Runnable() {

				@Override
				public void run() {
					target = new BackgroundTarget(mPlayerBg,
							PlayerActivity.this);
					Picasso.with(PlayerActivity.this)
							.load(R.drawable.play_bg).tag(this)
							.resize(screenWidth, screenHeight).centerCrop()
							.into(target);
				}
			});
			Picasso.with(this).load(R.drawable.album_default)
					.placeholder(R.drawable.album_default).into(mAlbum);
		}
		mAlbum.postInvalidate();
	}

	private void initTuijianrenInfo() {
		mTuijianrenImage = (CircleImageView) findViewById(R.id.tuijianren_image);
		mTuijianrenImage.setOnClickListener(this);
		mTuijianrenName = (TextView) findViewById(R.id.tuijianren_name);

	}

	private void initTopBar() {
		mBack = (ImageView) findViewById(R.id.back_to_main);
		mBack.setOnClickListener(this);
		mTitleText = (TextView) findViewById(R.id.play_title);
	}

	private void initPlayerPanel() {
		mAlbum = (CircleImageView) findViewById(R.id.album);
		mPre = (ImageView) findViewById(R.id.pre);
		mPre.setOnClickListener(this);
		mNext = (ImageView) findViewById(R.id.next);
		mNext.setOnClickListener(this);
		mPlay = (ImageView) findViewById(R.id.play);
		mPlay.setOnClickListener(this);
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		mSeekBar.setOnSeekBarChangeListener(mSeekListener);
		mSeekBar.setMax(MAX_PROGRESS_LENGTH);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mCurrentTime = (TextView) findViewById(R.id.current);
		mTotalTime = (TextView) findViewById(R.id.total);
		mProgressBar = (ProgressBar) findViewById(R.id.pb);
	}

	/**
	 * Full display size in pixels from the deprecated Display getters; it is used as the resize
	 * target for backgrounds.
	 */
	private void getScreenSize() {
		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// noinspection deprecation
		screenWidth = display.getWidth();
		// noinspection deprecation
		screenHeight = display.getHeight();
	}

	/**
	 * Each bottom-bar icon and its surrounding layout get the same listener, so a tap on either
	 * one runs the same action in onClick.
	 */
	private void initBottomBar() {
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv1.setOnClickListener(this);
		iv1_yes = (ImageView) findViewById(R.id.iv1_yes);
		iv1_yes.setOnClickListener(this);
		ll_save_fav = (LinearLayout) findViewById(R.id.ll_save_fav);
		ll_save_fav.setOnClickListener(this);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv2.setOnClickListener(this);
		ll_share = (LinearLayout) findViewById(R.id.ll_share);
		ll_share.setOnClickListener(this);
		iv3 = (ImageView) findViewById(R.id.iv3);
		iv3.setOnClickListener(this);
		ll_click_prize = (LinearLayout) findViewById(R.id.ll_click_prize);
		ll_click_prize.setOnClickListener(this);
		iv4 = (ImageView) findViewById(R.id.iv4);
		iv4.setOnClickListener(this);
		iv4_random = (ImageView) findViewById(R.id.iv4_random);
		iv4_random.setOnClickListener(this);
		iv4_single = (ImageView) findViewById(R.id.iv4_single);
		iv4_single.setOnClickListener(this);
		ll_playmode = (LinearLayout) findViewById(R.id.ll_playmode);
		ll_playmode.setOnClickListener(this);
		iv5 = (ImageView) findViewById(R.id.iv5);
		iv5.setOnClickListener(this);
		ll_playlist = (LinearLayout) findViewById(R.id.ll_playlist);
		ll_playlist.setOnClickListener(this);
	}

	private void bindService() {
		Intent intent = new Intent(this, MusicService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void unBind() {
		if (flag == true) {
			unbindService(conn);
			flag = false;
		}
	}

	// 更新
	private void refreshPlayNext(long delay) {
		if (paused == false) {
			Message msg = mHandler.obtainMessage(MSG_REFRESH);
			// Removing pending refreshes before sending keeps at most one in the queue, so calls
			// from onCreate, onStart, onServiceConnected and the loop itself never run parallel
			// loops.
			mHandler.removeMessages(MSG_REFRESH);
			mHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * Any mode other than the three leaves the icons unchanged.
	 */
	private void changePlayModeDrawable(boolean showToast) {
		// Shows exactly one of the three mode icons and hides the other two; the toast is shown
		// only when the user changed the mode.
		int mode = bindService.getPlayMode();
		switch (mode) {
		case MusicService.PLAY_MODE_SEQUENCE:
			iv4.setVisibility(View.VISIBLE);
			iv4_single.setVisibility(View.GONE);
			iv4_random.setVisibility(View.GONE);
			if (showToast)
				Toast.makeText(this, "列表循环", Toast.LENGTH_SHORT).show();
			break;
		case MusicService.PLAY_MODE_SINGLE:
			iv4.setVisibility(View.GONE);
			iv4_single.setVisibility(View.VISIBLE);
			iv4_random.setVisibility(View.GONE);
			if (showToast)
				Toast.makeText(this, "单曲循环", Toast.LENGTH_SHORT).show();
			break;
		case MusicService.PLAY_MODE_RANDOM:
			iv4.setVisibility(View.GONE);
			iv4_single.setVisibility(View.GONE);
			iv4_random.setVisibility(View.VISIBLE);
			if (showToast)
				Toast.makeText(this, "随机模式", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}

	}

	public void updateUI() {// TODO 这里断言已经有了MusicSerivce
		// Does nothing when the service has no current song; the service itself must be non-null.
		Song song = bindService.getCurrentSong();
		if (song != null) {
			mTitleText.setText(song.getSongName());
			updataButtonStatus();
			updateBottomBar();
			updateTuijianren(song);
		}
	}

	private void updateTuijianren(Song song) {
		mTuijianrenName.setText(song.UpUName);
		// ImageLoader applies mDisplayImageOptions, so an empty avatar URL or a failed load shows
		// user_pic.
		mImageLoader.displayImage(song.UpUIcon, mTuijianrenImage,
				mDisplayImageOptions);
	}

	private void updateBottomBar() {
		SongInfo info = bindService.getCurrentSongInfo();
		if (info != null) {
			// Any non-zero iscollection counts as collected.
			boolean isCollection = info.iscollection != 0;
			if (isCollection) {
				iv1.setImageDrawable(getResources().getDrawable(
						R.drawable.extend_collect_yes));
			} else {
				iv1.setImageDrawable(getResources().getDrawable(
						R.drawable.extend_collect_no));
			}
		}
	}

	// 这里需要判断，不能只简简单单的设置，播放和暂停图片，还需要考虑准备状态和缓冲状态
	public void updataButtonStatus() {
		// Only isPlaying decides the icon, so every state in which isPlaying is false shows the
		// start icon.
		if (bindService.isPlaying()) {
			mPlay.setImageResource(R.drawable.music_stop);
		} else {
			mPlay.setImageResource(R.drawable.music_start);
		}

	}

	@Override
	public void onMusicChanged() {
		updateUI();
		// stopAnimation resets the angle to 0 before updatePlayBg may restart the spin, so a new
		// song starts spinning upright.
		stopAnimation();
		updatePlayBg();
	}

	@Override
	public void onPlayStateChanged() {
		int state = bindService.getPlayState();
		// The play state is used directly as a message code: 0 triggers a refresh, 1 reloads the
		// background, 2 resets the album art, and other values do nothing.
		mHandler.sendEmptyMessage(state);
	}

	@Override
	public void onInfoLoaded() {
		// Same icon rule as updateBottomBar, but it reads the info through getInfo.
		SongInfo info = bindService.getInfo();
		if (info != null) {
			boolean isCollection = info.iscollection != 0;
			if (isCollection) {
				iv1.setImageDrawable(getResources().getDrawable(
						R.drawable.extend_collect_yes));
			} else {
				iv1.setImageDrawable(getResources().getDrawable(
						R.drawable.extend_collect_no));
			}
		}
	}

	@Override
	public void onError(int what, int subWhat, Object ex) {
		// Shown for any subWhat other than the two known error codes.
		String errorMessage = "未知错误";
		// Every error skips to the next song.
		if (subWhat == PlayerListener.PLAY_EVENT_ERROR_GET_URL) {
			errorMessage = "下载歌曲失败";
		} else if (subWhat == PlayerListener.PLAY_EVENT_ERROR_GET_ID) {
			errorMessage = "获取歌曲ID失败";
		}
		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		playNext();
	}

	@Override
	public void onPlayOrPauseChanged(int state) {
		// Other values are ignored.
		switch (state) {
		case PlayerState.PLAY_STATE_PLAY:
			startAnimation();
			break;
		case PlayerState.PLAY_STATE_PAUSE:
			pauseAnimation();
			break;
		default:
			break;
		}
	}

	@Override
	public void onParseFinished() {
		// Goes through the handler so updateBg runs on the main thread, whatever thread delivers
		// this callback.
		mHandler.sendEmptyMessage(CHANGE_BG);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onClick(View v) {
		// Each icon and its surrounding layout share one case, so either target runs the same
		// action.
		switch (v.getId()) {
		case R.id.iv1: // 收藏
		case R.id.iv1_yes:
		case R.id.ll_save_fav: // 收藏
			saveFav();
			break;
		case R.id.iv2: // 分享
		case R.id.ll_share:
			clickShare();
			break;
		case R.id.iv3: // 赞
		case R.id.ll_click_prize:
			clickPrize();
			break;
		case R.id.iv4: // 播放模式
		case R.id.ll_playmode:
		case R.id.iv4_single:
		case R.id.iv4_random:
			changePlayMode();
			break;
		case R.id.next:
			playNext();
			break;
		case R.id.play:
			beginPlay();
			break;
		case R.id.back_to_main:
			finish();
			break;
		case R.id.pre:
			playPre();
			break;
		case R.id.tuijianren_image:
			gotoTuijianList();
			break;
		default:
			break;

		}
	}

	private void gotoTuijianList() {
		Song song = bindService.getCurrentSong();
		if (song != null) {
			Intent it = new Intent(this, AlbumActivity.class);
			// Opens AlbumActivity for the current song's UserID, passed as the "userid" extra.
			it.putExtra("userid", song.UserID);
			startActivity(it);
		}
	}

	public boolean checkLogin() {
		// A stored uid greater than zero counts as logged in; otherwise the user gets a toast.
		boolean isLogin = PrefUtils.getUid() > 0;
		if (!isLogin) {
			Toast.makeText(this, "请登录后在操作哦~", Toast.LENGTH_SHORT).show();
		}
		return isLogin;
	}

	private boolean checkIndexValid() {
		// A negative index means no song is selected.
		boolean valid = bindService.getCurrentIndex() >= 0;
		if (!valid) {
			Toast.makeText(this, "请选择一首歌曲~", Toast.LENGTH_SHORT).show();
		}
		return valid;
	}

	private void saveFav() {// 收藏歌曲
		// Short-circuit order puts the index check first, so at most one of the two toasts
		// appears.
		if (checkIndexValid() && checkLogin() && bindService != null
				&& bindService.getCurrentSong() != null) {
			OkHttpUtils
					.get()
					.url(Constants.getCollectionSongUrl(PrefUtils.getUid(),
							bindService.getCurrentSong().getSongid()))
					.build().execute(new CollectionCallback());
		}
	}

	class CollectionCallback extends Callback<BaseResponse> {

		@Override
		public BaseResponse parseNetworkResponse(Response response)
				throws IOException {
			// The body is read once and parsed from JSON into BaseResponse with gson.
			String string = response.body().string();
			return gson.fromJson(string, BaseResponse.class);
		}

		@Override
		public void onError(Request request, Exception e) {
			Toast.makeText(PlayerActivity.this, "网络加载失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResponse(BaseResponse baseResponse) {
			if (baseResponse != null) {
				Toast.makeText(PlayerActivity.this, baseResponse.msg,
						Toast.LENGTH_SHORT).show();
				// Code 1 shows the collected icon and code 2 shows the uncollected one, on iv1 as
				// updateBottomBar and onInfoLoaded do. Other codes only show the message.
				if (baseResponse.code == 1) {
					iv1.setImageDrawable(getResources().getDrawable(R.drawable.extend_collect_yes));
				} else if (baseResponse.code == 2) {
					iv1.setImageDrawable(getResources().getDrawable(R.drawable.extend_collect_no));
				}
			}
		}

	}

	private String currentUrl = "";

	private void clickShare() {// 分享of歌曲！
		// If the service already has a playable URL, sharing starts at once; otherwise the song
		// info XML is fetched, its url is kept in currentUrl, and sharing starts from the
		// callback.
		if (checkIndexValid()) {
			if (bindService.getCurrentSong() != null) {
				if (!TextUtils.isEmpty(bindService.getCurrentUrl())) {
					share();
				} else {
					// 获取对应的播放地址
					OkHttpUtils
							.get()
							.url(Constants.getSongUrl(bindService
									.getCurrentSong().getSongid())).build()
							.execute(new StringCallback() {
								@Override
								public void onError(Request request, Exception e) {
									Toast.makeText(PlayerActivity.this, "网络加载失败", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onResponse(String s) {
									// A parse failure is reported with the same toast as a network
									// failure.
									try {
										SongInfo song = PullXmlParser
												.parse(s);
										currentUrl = song.url;
										share();
									} catch (Exception e) {
										Toast.makeText(PlayerActivity.this, "网络加载失败", Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
			} else {
				Toast.makeText(this, "请选择一首歌曲~", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void share() {
		// Builds the share sheet from the current song's name and singer, a fixed icon.jpg, the
		// song's share page and a music link; the link prefers the service URL and falls back to
		// currentUrl.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();
		oks.setTitle(bindService.getCurrentSong().getSongName());
		oks.setText(bindService.getCurrentSong().getSingername());
		oks.setImagePath(FileConstants.SDCARD_PATH_SONG_TASTE + "icon.jpg");
		oks.setUrl(Constants.getShareMusicUrl(bindService.getCurrentSong()
				.getSongid()));
		if (!TextUtils.isEmpty(bindService.getCurrentUrl())) {
			oks.setMusicUrl(bindService.getCurrentUrl());
		} else {
			oks.setMusicUrl(currentUrl);
		}
		// 启动分享GUI
		oks.show(this);
	}

	private void clickPrize() {// 赞歌曲
		// After the index and login checks, requests the like URL built from the uid and the
		// current song id.
		if (checkIndexValid() && checkLogin()) {
			OkHttpUtils
					.get()
					.url(Constants.getSupportSongUrl(PrefUtils.getUid(),
							bindService.getCurrentSong().getSongid())).build()
					.execute(new SupportCallback());
		}
	}

	class SupportCallback extends Callback<BaseResponse> {

		@Override
		public BaseResponse parseNetworkResponse(Response response)
				throws IOException {
			String string = response.body().string();
			return gson.fromJson(string, BaseResponse.class);
		}

		@Override
		public void onError(Request request, Exception e) {

		}

		@Override
		public void onResponse(BaseResponse baseResponse) {
			// Only the server message is shown; nothing on screen changes.
			if (baseResponse != null) {
				// TODO 赞 成功啊，什么弄的啊，这个应该也弄个图片啥的。
				Toast.makeText(PlayerActivity.this, baseResponse.msg,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 切换播放模式
	private void changePlayMode() {
		// The service picks the next mode, then the icons are synced and a toast names the new
		// mode.
		bindService.setPlayMode();
		changePlayModeDrawable(true);
	}

	// 开始或停止播放
	private void beginPlay() {
		if (checkIndexValid()) {
			// A tap while playing pauses only outside buffering and connecting, and does nothing
			// in those two states. When not playing, it starts playback and swaps the icon at
			// once, without waiting for a service event.
			if (bindService.isPlaying()) {
				if (bindService.getPlayState() != PlayerState.PLAY_STATE_BUFFERING
						&& bindService.getPlayState() != PlayerState.PLAY_STATE_CONNECTING) {
					bindService.pause();
					mPlay.setImageResource(R.drawable.music_start);
				}
			} else {
				bindService.play();
				mPlay.setImageResource(R.drawable.music_stop);
			}
		}
	}

	private void updateBg() {
		// Expects a current song to exist; it loads the cover file path without checking whether
		// the file exists, which is unlike updatePlayBg.
		String savePath = FileConstants.SDCARD_PATH_SONG_TASTE
				+ bindService.getCurrentSong().getSongid() + ".png";
		Picasso.with(this).load(new File(savePath))
				.placeholder(R.drawable.album_default).into(mAlbum);
		target = new BackgroundTarget(mPlayerBg, PlayerActivity.this);
		Picasso.with(this).load(new File(savePath)).tag(this)
				.resize(screenWidth, screenHeight).centerCrop().into(target);
		if (bindService != null) {
			if (bindService.isPlaying()) {
				startAnimation();
			} else {
				pauseAnimation();
			}
		}
	}

	// 上一首
	private void playPre() {
		// The service moves to the previous track, and the title, buttons and recommender are
		// refreshed right away.
		bindService.pre();
		updateUI();
	}

	// 下一首
	private void playNext() {
		// The service moves to the next track, and the title, buttons and recommender are
		// refreshed right away.
		bindService.next();
		updateUI();
	}

	public void startAnimation() {
		// A new animator is built only when none is running, so repeated calls during a spin keep
		// the current one.
		if (objAnim == null || !objAnim.isRunning()) {
			// Rotates one full turn that ends at the saved angle: a saved 120 gives -240 to 120,
			// which looks the same as 120 at the start. Each turn takes 30 s, at constant speed,
			// repeated forever.
			objAnim = ObjectAnimator.ofFloat(mAlbum, "Rotation",
					currentValue - 360f, currentValue);
			objAnim.setDuration(30000);
			objAnim.setRepeatCount(ValueAnimator.INFINITE);
			objAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					currentValue = (Float) animation.getAnimatedValue();
				}
			});
			objAnim.setInterpolator(new LinearInterpolator());
			objAnim.start();
		}

	}

	public void stopAnimation() {
		if (objAnim != null) {
			// end() jumps to the final value, and the angle is then reset to 0 so the next spin
			// starts upright.
			objAnim.end();
			currentValue = 0.0f;
		}
	}

	public void pauseAnimation() {
		if (objAnim != null) {
			// Cancelling leaves the view at its current angle, and currentValue keeps that angle
			// for the next startAnimation.
			objAnim.cancel();
		}
	}

}
