package com.zenletor.songtaste.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.bean.SongInfo;

/**
 * Base of LocalPlayer and OnlinePlayer: one song, one MediaPlayer, and the events that go to the
 * PlayerListener. It is a Thread so that a player can run its own loop (OnlinePlayer does).
 */
public abstract class AbstractPlayer extends Thread {

	protected Context mContext;
	protected Song mCurSongInfo;
	protected MediaPlayer mPlayer;
	/**
	 * One of PlayerState's PLAY_STATE_* values; read and written from the player's own thread as
	 * well as the main thread.
	 */
	protected volatile int mPlayState;
	protected volatile boolean mIsInitialized;
	private final PlayerListener mListener;

	public AbstractPlayer(Context context, Song songInfo, PlayerListener listener) {
		mContext = context;
		mCurSongInfo = songInfo;
		mListener = listener;
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onCompletionLogic(mp);
			}
		});
	}

	protected void setState(int state) {
		mPlayState = state;
		notifyEvent(PlayerListener.PLAY_EVENT_STATE_CHANGED, 0, null);
	}

	protected void notifyEvent(int eventId, int status, Object data) {
		if (mListener != null) {
			mListener.notifyEvent(eventId, status, data);
		}
	}

	public int getPlayState() {
		return mPlayState;
	}

	public void setVolume(float volume) {
		if (mPlayer != null) {
			mPlayer.setVolume(volume, volume);
		}
	}

	protected abstract boolean onPrepare();

	protected abstract void onPlay();

	protected abstract void onPause();

	protected abstract void onPausing();

	protected abstract void onResume();

	protected abstract void onShutDownPausing();

	protected abstract void onStop();

	protected abstract long seek(int pos);

	protected abstract boolean isPlaying();

	protected abstract long getDuration();

	protected abstract long getCurrTime();

	protected abstract long getBufferLen();

	protected abstract long getTotalLen();

	protected abstract int getBufferPercent();

	protected abstract void onCompletionLogic(MediaPlayer mp);

	protected abstract String getCurrentUrl();

	protected abstract SongInfo getCurrentSongInfo();
}
