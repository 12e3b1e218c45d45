/*
 * A bound service that keeps the playlist and the current index, drives a single AudioPlayer, and
 * reports changes to registered listeners. playPos, next and pre set currIndex and then call
 * playLogic, which records the play time, asks AudioPlayer to choose local or online playback,
 * takes audio focus and starts the song. Player events come back through notifyEvent: a finished
 * song advances with next, and a finished download starts ID3 parsing on a background thread.
 * Audio focus changes lower the volume, pause, or drop the player, and play() rebuilds the player
 * after it was dropped.
 */
package com.zenletor.songtaste.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.bean.SongInfo;
import com.zenletor.songtaste.constant.Constants;
import com.zenletor.songtaste.constant.FileConstants;
import com.zenletor.songtaste.db.DbHelper;
import com.zenletor.songtaste.db.SongTable;
import com.zenletor.songtaste.util.ID3;
import com.zenletor.songtaste.util.PrefUtils;
import com.zenletor.songtaste.util.PullXmlParser;
import com.lidroid.xutils.db.sqlite.Selector;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, PlayerListener ,AudioManager.OnAudioFocusChangeListener{

	private List<Song> list;
	private AudioPlayer audioPlayer;
	/**
	 * -1 means no song is selected yet, so getCurrentSong returns null until playPos sets an
	 * index.
	 */
	private int currIndex = -1;
	private  Random mRandom = new Random();
	public final static int PLAY_MODE_SEQUENCE = 0;
	public final static int PLAY_MODE_SINGLE = 1;
	public final static int PLAY_MODE_RANDOM = 2;
	/**
	 * Static, so shared across instances. onCreate loads it from preferences, where setPlayMode
	 * keeps it, so getPlayMode and next() agree.
	 */
	private static int mPlayMode=PLAY_MODE_SEQUENCE;
	/**
	 * Listeners are called in registration order, and one added twice is called twice.
	 */
	private List<OnMusicChangeListener> listeners = new ArrayList<OnMusicChangeListener>();
	/**
	 * Set asynchronously by the HTTP callback in getCurrentSongInfo and read back through getInfo.
	 */
	private SongInfo info=null;//在线歌曲详情
	@Override
	public IBinder onBind(Intent intent) {
		return new MyBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		audioPlayer = new AudioPlayer(this);
		list = new ArrayList<Song>();
		// Restores the saved mode so next() follows the mode the user last picked.
		mPlayMode = PrefUtils.getPlayMode();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
	}

	/**
	 * 获取当前的播放模式
	 * 
	 * @return
	 */
	public int getPlayMode() {
		// Reads preferences rather than mPlayMode; setPlayMode writes both, so the two agree.
		return PrefUtils.getPlayMode();
	}

	/**
	 * 切换到下一种播放模式
	 */
	public void setPlayMode() {
		// Cycles 0 to 1 to 2 and back to 0, that is SEQUENCE, SINGLE, RANDOM, then SEQUENCE again.
		mPlayMode = ++mPlayMode%3;
		PrefUtils.setPlayMode(mPlayMode);
	}
	/**
	 * 获取当前播放状态
	 * 
	 * @return
	 */
	public int getPlayState() {
		return audioPlayer != null ? audioPlayer.getPlayState()
				: PlayerState.PLAY_STATE_CLOSE;
	}

	/**
	 * 获取当前播放歌曲的索引
	 * 
	 * @return
	 */
	public int getCurrentIndex() {
		return currIndex;
	}
	/**
	 * 返回当前的歌曲
	 * @return
	 */
	public Song getCurrentSong() {
		// Bounds-checks the index, so a list swapped by updataList for a shorter one yields null
		// instead of throwing.
		return list!=null && currIndex >= 0 && currIndex<list.size()? list.get(currIndex) : null;
	}

	public String getCurrentUrl() {
		return audioPlayer!=null ? audioPlayer.getCurrentUrl() : null;
	}
	/**
	 * 当前的播放位置
	 * @return
	 */
	public long getCurrentPosition() {
		return audioPlayer!=null ? audioPlayer.getCurrTime() : 0;
	}
	/**
	 * 歌曲总时长
	 * @return
	 */
	public long getTotal() {
		return audioPlayer!=null ? audioPlayer.getDuration() : 0;
	}
	/**
	 * 已缓冲长度
	 * @return
	 */
	public long getBufferLength() {
		return audioPlayer!=null? audioPlayer.getBufferLen() : 0;
	}
	/**
	 * 歌曲总长度
	 * @return
	 */
	public long getTotalLength() {
		return audioPlayer!=null? audioPlayer.getTotalLen() : 0;
	}
	public void seekTo(int progress){
		if (audioPlayer != null) {
			audioPlayer.seek(progress);
		}
	}
	public void updataList(List<Song> mList) {
		// Replaces the list reference but keeps currIndex, which may now point at a different
		// song.
		list = mList;
	}
	public void addNewSong(List<Song> mList) {
		list.addAll(mList);
	}
	public boolean isPlaying() {
		return audioPlayer!=null && audioPlayer.isPlaying();
	}
	/**
	 * 播放指定位置的音乐
	 * 
	 * @param index
	 */
	public void playPos(int index) {
		// Not range-checked; playLogic calls list.get, so the index must lie inside the list.
		currIndex = index;
		playLogic();
	}

	/**
	 * Synchronized, so next(), pre() and completion callbacks cannot start two songs at once.
	 */
	public synchronized void  playLogic() {
		Song song=list.get(currIndex);

		try {
			// 更新数据库中的播放时间
			SongTable st=DbHelper.getDb(getApplicationContext()).findFirst(Selector.from(SongTable.class).where("song_id", "=", song.getSongid()));
			if (st!=null) {
				st.setPlay_time(System.currentTimeMillis());
				DbHelper.getDb(getApplicationContext()).update(st);
			}
		} catch (Exception e) {
		} 
		// A permanent focus loss drops the player, so a new one is made as AUDIOFOCUS_GAIN does.
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer(this);
		}
		// initPlay plays the downloaded file when one exists, otherwise streams it; on false
		// nothing below runs, so there is no focus request, no playback and no notification.
		boolean  initOk = audioPlayer.initPlay(getApplicationContext(), song);
		if (initOk) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			audioPlayer.play();
			stopForeground(true);
			for (OnMusicChangeListener listener:listeners){
				listener.onPlayOrPauseChanged(PlayerState.PLAY_STATE_PLAY);
			}
		}
	}

	public void next() {
		switch (mPlayMode) {
		case PLAY_MODE_RANDOM:
			// Picks any index in [0, size), including the current one; Random.nextInt rejects an
			// empty list, so callers need a non-empty list.
			currIndex = mRandom.nextInt(list.size());
			break;
		case PLAY_MODE_SINGLE:
			// The index stays the same, so the same song plays again.
			break;
		case PLAY_MODE_SEQUENCE:
			// With 3 songs and index 2, the test 3 < 3 fails and the index wraps to 0; the case
			// then falls into default, which only breaks.
			if (currIndex + 1 < list.size()) {
				currIndex++;
			}else{
				currIndex=0;
			}
		default:
			break;
		} 
		// Skips playback when no valid index exists, e.g. SINGLE mode while currIndex is still -1.
		if (currIndex >= 0 && currIndex<list.size()) {
			notifyMusicChanged();
			playLogic();

		}
	}

	public void pre() {
		// Does not wrap and ignores the play mode; at index 0 it only shows a toast.
		if (currIndex - 1 >= 0) {
			currIndex--;
			notifyMusicChanged();
			playLogic();
		} else {
			Toast.makeText(this, "当前已经是第一首歌曲了", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 暂停音乐播放
	 * 
	 */
	public void pause() {
		if (audioPlayer != null) {
			audioPlayer.pause();
			for (OnMusicChangeListener listener:listeners){
				listener.onPlayOrPauseChanged(PlayerState.PLAY_STATE_PAUSE);
			} 
		}
	}

	/**
	 * 继续暂停的音乐播放
	 * 
	 */
	public void play() {
		// After a permanent focus loss no player holds the song, so it starts again.
		if (audioPlayer == null && getCurrentSong() != null) {
			playLogic();
			return;
		}
		if (audioPlayer != null) {
			audioPlayer.resume();
			for (OnMusicChangeListener listener:listeners){
				listener.onPlayOrPauseChanged(PlayerState.PLAY_STATE_PLAY);
			} 
		}

	}
	@Override
	public void onCompletion(MediaPlayer mp) {

		int size=list.size();
		if (size > 0) {
			next();
		} else {
			Toast.makeText(this, "播放列表为空", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Under Android's MediaPlayer contract, returning false makes the player call its
		// OnCompletionListener next.
		mp.reset();
		return false;
	}

	@Override
	public void notifyEvent( int what, int subWhat, Object ex) {
		switch (what) {
		case PLAY_EVENT_END://播放完成
			// Advances according to the current play mode, the same as a manual next().
			this.next();
			break;
		case PLAY_EVENT_ERROR://播放出错
			for (OnMusicChangeListener listener:listeners){
				listener.onError(what, subWhat, ex);
			} 
			break; 
		case PLAY_EVENT_STATE_CHANGED:
			//播放状态改变
			if (listeners != null) {
				for (OnMusicChangeListener l : listeners) {
					l.onPlayStateChanged();
				}
			} 
			break;
		case GET_INFO://在线歌曲详情加载完毕
			if (listeners != null) {
				for (OnMusicChangeListener l : listeners) {
					l.onInfoLoaded();
				}
			} 
			break;
			
		case DOWN_LOAD_FINISH:
			parseID3();
			break;
		default:
			break;
		}
	}

	/**
	 * 解析id3信息
	 */
	private void parseID3(){
		// Runs off the main thread, so onParseFinished reaches listeners on this worker thread.
		// The paths match the local file that AudioPlayer checks, and the artwork is saved as a
		// .png beside it.
		new Thread(){
			public void run() {
				// The current song is read when the thread runs, so a song change in the meantime
				// parses the new song.
				if (getCurrentSong()==null) {
					return;
				}
				String url=FileConstants.SDCARD_PATH_SONG_TASTE+getCurrentSong().getSongid()+".mp3";
				String abl=ID3.getID3v1Album(url);
				System.out.println(abl);
				
			  String savePath=FileConstants.SDCARD_PATH_SONG_TASTE+getCurrentSong().getSongid()+".png";
			 boolean result= ID3.getID3v2AlbumArtwork(url, savePath);
				if (result) {
					//保存图像成功
					for (OnMusicChangeListener listener : listeners){
						listener.onParseFinished();
					}
				}
			};
		}.start();
		
	}
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// 短暂失去音频焦点，可降低音量继续播放
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (audioPlayer.isPlaying()) {
				// Ducks rather than pausing; AUDIOFOCUS_GAIN restores the volume to 1.0.
				audioPlayer.setVolume(0.1f);
			}
			break;

		// 短暂失去音频焦点
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (audioPlayer.isPlaying()) {
				audioPlayer.pause();
			}
			break;

		// 永久失去音频焦点
		case AudioManager.AUDIOFOCUS_LOSS:
			if (audioPlayer.isPlaying()) {
				audioPlayer.stop();
			}
			// Stops again whether or not it was playing, then drops the player so play() and
			// playLogic build a new one.
			audioPlayer.stop();
			audioPlayer = null;
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
			if (audioPlayer == null) {
				// The new player has no song loaded, so gaining focus here starts nothing until
				// playLogic runs.
				audioPlayer = new AudioPlayer(this);
			} else if (!audioPlayer.isPlaying()) {
				audioPlayer.play();
			}
			audioPlayer.setVolume(1.0f);
			break;
		}

	}
	/**
	 * 绑定service，需要一个代理
	 * 
	 */
	public class MyBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}




	/****************************回调 开始********************************/
	public interface OnMusicChangeListener{
		void onMusicChanged();
		void onPlayStateChanged();
		void onPlayOrPauseChanged(int state);
		void onError(int what, int subWhat, Object ex);
		void onInfoLoaded();
		void onParseFinished(); 
	}

	public void addListener(OnMusicChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(OnMusicChangeListener listener) {
		listeners.remove(listener);
	}

	public void notifyMusicChanged() {
		if (listeners != null) {
			for (OnMusicChangeListener l : listeners) {
				l.onMusicChanged();
			}
		} 
	}
	/****************************回调 结束********************************/

	public SongInfo getInfo() {
		return info;
	}

	/**
	 * 获取歌曲详情
	 * @return
	 */
	public SongInfo getCurrentSongInfo() {

		//本地播放
		if (audioPlayer!=null && audioPlayer.getCurrentSongInfo() != null) {
			return audioPlayer.getCurrentSongInfo();
		} else { 
			// Needs a current song, since getSongid is called on it directly. The request is
			// asynchronous, so the return below gives the previously loaded info, or null at
			// first; when the response is parsed, GET_INFO fires onInfoLoaded, and listeners then
			// read getInfo.
			OkHttpUtils.get().url(Constants.getSongUrl(getCurrentSong().getSongid())).build().execute(new StringCallback() {

				@Override
				public void onError(Request request, Exception e) {

				}

				@Override
				public void onResponse(String response) {

					try {
						info = PullXmlParser.parse(response);
						notifyEvent(GET_INFO, 0, null);
					} catch (Exception e) { 
					}

				}
			});

		}
		return info; 
	}

}
