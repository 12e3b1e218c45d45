package com.zenletor.songtaste.audio;

import android.content.Context;

import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.bean.SongInfo;
import com.zenletor.songtaste.constant.FileConstants;

import java.io.File;

/**
 * Owns at most one AbstractPlayer at a time. While none exists, every query returns a neutral
 * value: null, 0, false, or PLAY_STATE_CLOSE.
 */
public class AudioPlayer {
	private final PlayerListener mListener;

	private AbstractPlayer mPlayer = null;

	/**
	 * 表示当前是否在线播放
	 */
	public boolean isOnlinePlay = true;

	public AudioPlayer(PlayerListener listener) {
		mListener = listener;
	}


	public SongInfo getCurrentSongInfo() {
		return mPlayer != null ? mPlayer.getCurrentSongInfo() : null;
	}

	/**
	 * 初始化播放器，本地文件存在时本地播放，否则在线播放
	 * 
	 * @param context
	 * @param songInfo
	 *            歌曲信息
	 * @return
	 */
	public boolean initPlay(Context context, Song songInfo) {
		boolean initOk = false;
		try {

			// The previous player is stopped, which releases its MediaPlayer, before it is
			// replaced.
			if (mPlayer != null) {
				mPlayer.onStop();
				System.gc();
			}
			// 文件下载过了就不用在线播了
			String url=isFileExist(songInfo);
			if (url!=null) {
				mPlayer = new LocalPlayer(context, songInfo, url,
						mListener);
				isOnlinePlay = false;
			} else {
				mPlayer = new OnlinePlayer(context, songInfo, 
						mListener);
				isOnlinePlay = true;
			} 

			if (mPlayer != null) {
				initOk = mPlayer.onPrepare();
			}

		} catch (Exception e) {

		}
		// Any exception gives false. mPlayer may still point to the new, unprepared player.
		return initOk;
	}

	/**
	 * 判断文件是否存在
	 * @param song
	 * @return 文件存在时返回其路径，否则返回null
	 */
	private String isFileExist(Song song)
	{
		// The path is the song directory, then the song id, then ".mp3"; id 123 gives
		// "<dir>123.mp3". MusicService.parseID3 builds the same path.
		String url=FileConstants.SDCARD_PATH_SONG_TASTE+song.getSongid()+".mp3";
		File file=new File(url);
		if(!file.exists())
			url=null;
		return url;
	}
	/**
	 * Requires initPlay to have run first, because this method has no null fallback.
	 */
	public String getCurrentUrl() {
		return mPlayer.getCurrentUrl();
	}

	/**
	 * 播放音频
	 * </p>
	 * 请在调用 onPrepare()成功后再调用play()
	 */
	public void play() {
		if (mPlayer != null)
			mPlayer.onPlay();
	}



	/**
	 * 停止播放音频<br />
	 */
	public void stop() {
		if (mPlayer != null) {
			mPlayer.onStop();
		}
	}

	/**
	 * 
	 * 播放状态为:PAUSING<br />
	 * 与PAUSE的区别:<br />
	 * 1.PAUSE状态，是个人行为，用户暂停播放<br />
	 * 2.PAUSING状态，是程序执行到某个阶段为了确保提高用户体验而暂停,比如缓冲
	 */
	public void pausing() {
		if (mPlayer != null)
			mPlayer.onPausing();
	}

	/**
	 * 暂停音频渲染播放
	 */
	public void pause() {
		if (mPlayer != null)
			mPlayer.onPause();
	}

	/**
	 * 
	 * 恢复被PAUSING状态音频渲染播放
	 * 
	 * */
	public void shutDownPausing() {
		if (mPlayer != null)
			mPlayer.onShutDownPausing();
	}

	/**
	 * 
	 * 恢复被PAUSE状态音频渲染播放
	 * <p>
	 * 此函数需在 pause()后调用
	 * 
	 * */
	public void resume() {
		if (mPlayer != null)
			mPlayer.onResume();
	}

	/**
	 * 获取播放器状态
	 * 
	 * @return
	 */
	public int getPlayState() {
		return mPlayer != null ? mPlayer.getPlayState() : PlayerState.PLAY_STATE_CLOSE;
	}

	/**
	 * 是否正在播放状态
	 * 
	 * @return
	 */
	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	/**
	 * 返回 当前音频渲染的时长
	 * 
	 * @return
	 */
	public long getDuration() {
		return mPlayer != null ? mPlayer.getDuration() : 0;
	}

	/**
	 * 返回当前的播放位置
	 * 
	 * @return
	 */
	public long getCurrTime() {
		return mPlayer != null ? mPlayer.getCurrTime() : 0;
	}

	/**
	 * 返回缓冲百分比
	 * @return
	 */
	public int getBufferPercent() {
		return mPlayer != null ? mPlayer.getBufferPercent() : 0;
	}

	/**
	 * 跳到指定播放位置
	 * <p>
	 * 
	 * 需在正常播放或暂停状态才有效
	 * 
	 * @param pos
	 */
	public long seek(int pos) {
		return mPlayer != null ? mPlayer.seek(pos) : 0;
	}

	/**
	 * 返回已下载的长度
	 * @return
	 */
	public long getBufferLen() {
		return mPlayer != null ? mPlayer.getBufferLen() : 0;
	}

	/**
	 * @return 返回歌曲的总长度
	 */
	public long getTotalLen() {
		return mPlayer != null ? mPlayer.getTotalLen() : 0;
	}

	/**
	 * 设置音量
	 */
	public void setVolume(float left) {
		if (mPlayer != null)
			mPlayer.setVolume(left);
	}

}
