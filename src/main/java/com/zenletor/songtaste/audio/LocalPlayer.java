package com.zenletor.songtaste.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.bean.SongInfo;

import java.io.File;
import java.io.FileInputStream;

public class LocalPlayer extends AbstractPlayer {

	private final String mPlayUri;

	/**
	 * 单个音频的播放
	 * 
	 * @param context
	 * @param songInfo
	 * @param listener
	 */
	public LocalPlayer(Context context, Song songInfo, PlayerListener listener) {
		this(context, songInfo, null, listener);
	}

	/**
	 * 添加一个本地歌曲
	 * @param context
	 * @param songInfo
	 * @param localPath
	 * @param listener
	 */
	public LocalPlayer(Context context, Song songInfo, String localPath,
			PlayerListener listener) {
		super(context, songInfo, listener);
		mPlayUri = localPath;
	}

	/**
	 * 准备本地缓存播放
	 */
	@Override
	protected boolean onPrepare() {

		try {
			if (mPlayer != null) {
				mPlayer.reset();
				if (mPlayUri.startsWith("content://")) {
					mPlayer.setDataSource(mContext, Uri.parse(mPlayUri));
				} else {
					File file = new File(mPlayUri);
					// If the file is missing, no data source is set, so prepare() throws and the
					// method returns false.
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						try {
							mPlayer.setDataSource(fis.getFD());
						} finally {
							// The stream may be closed once setDataSource returns, because
							// MediaPlayer keeps its own reference to the descriptor.
							fis.close();
						}
					}
				}
				// The stream type must be set before prepare() to take effect.
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.prepare();
				mIsInitialized = true;
			}
		} catch (Exception e) {
			mIsInitialized = false;
		}
		return mIsInitialized;
	}

	@Override
	protected void onPlay() {
		if (mPlayer != null) {
			mPlayer.start();
			mPlayState = PlayerState.PLAY_STATE_PLAY; // 播放中
		}
	}

	@Override
	protected void onPause() {
		if (mPlayer != null && mIsInitialized) {
			mPlayer.pause();
			setState(PlayerState.PLAY_STATE_PAUSE); // 用户操作暂停的
		}
	}

	/**
	 * PAUSING changes only the state and leaves the MediaPlayer running. isPlaying still reports
	 * false, because it checks only for PLAY.
	 */
	@Override
	protected void onPausing() {
		if (mPlayer != null) {
			mPlayState = PlayerState.PLAY_STATE_PAUSEING;
		}
	}

	@Override
	protected void onResume() {
		if (mPlayer != null) {
			mPlayer.start();
			mPlayState = PlayerState.PLAY_STATE_PLAY;
		}
	}

	@Override
	protected void onShutDownPausing() {
		if (mPlayer != null) {
			mPlayState = PlayerState.PLAY_STATE_PLAY;
		}
	}

	@Override
	protected void onStop() {
		// The player is released even when preparing it failed. After a release, mPlayer is null, so
		// onPrepare skips preparation and returns false.
		mPlayState = PlayerState.PLAY_STATE_STOP; // 停止
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mIsInitialized = false;
		}
		mContext = null;
	}

	@Override
	protected long seek(int pos) {
		if (mPlayer != null) {
			mPlayer.seekTo(pos);
			// Returns the requested position, not the position the player actually reaches.
			return pos;
		}
		return 0;
	}

	@Override
	protected boolean isPlaying() {

		return mPlayState == PlayerState.PLAY_STATE_PLAY;
	}

	@Override
	protected long getDuration() {

		return mPlayer != null ? mPlayer.getDuration() : 0;
	}

	@Override
	protected long getCurrTime() {

		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}

	@Override
	protected long getBufferLen() {
		return 100;
	}



	@Override
	protected long getTotalLen() {

		return 100;
	}

	@Override
	protected int getBufferPercent() {
		return 100;
	}



	/**
	 * PLAY_EVENT_END tells the listener that playback finished, and MusicService advances to the
	 * next song.
	 */
	@Override
	protected void onCompletionLogic(MediaPlayer mp) {
		// 播放完成
		notifyEvent(PlayerListener.PLAY_EVENT_END, 0, null);
	}


	@Override
	protected String getCurrentUrl() {
		return "";
	}

	@Override
	protected SongInfo getCurrentSongInfo() {
		return null;
	}
}
