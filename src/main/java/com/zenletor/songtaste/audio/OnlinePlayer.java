/*
 * Plays a song while it is still downloading. onPrepare asks the server for the song's XML info,
 * and the reply starts a download that writes the MP3 into the song cache directory and posts byte
 * counts into mDLLength and mTotalLength. run() polls the play state every 100 ms (500 ms in other
 * states) under the shared lock. It starts the MediaPlayer on the growing file once enough new
 * bytes arrive, and pauses it back to buffering when playback nears the downloaded end. onStop
 * ends that loop, releases the player and file, and deletes an unfinished download, while a
 * finished download is recorded in the database and reported to the listener.
 */
package com.zenletor.songtaste.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.bean.SongInfo;
import com.zenletor.songtaste.constant.Constants;
import com.zenletor.songtaste.constant.FileConstants;
import com.zenletor.songtaste.db.DbHelper;
import com.zenletor.songtaste.db.SongTable;
import com.zenletor.songtaste.util.PullXmlParser;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class OnlinePlayer extends AbstractPlayer { //实时在线播放类
    /**
     * Static, so one monitor is shared by every OnlinePlayer instance; run() holds it for its
     * whole loop and releases it only inside lock.wait, which is when onCompletionLogic can get
     * in.
     */
    private static final Object lock = new Object();

    /**
     * Counted as 204800 bytes downloaded since playback last started, and run() needs strictly
     * more than this before it prepares the player again.
     */
    public static final int MAX_CACHE_SIZE = 200 * 1024; //当缓冲达到200k开始播放

    /**
     * Starts true and is cleared only by onStop or a failed pause; nothing here sets it back, so a
     * stopped instance stays stopped and its late network callbacks stay silent.
     */
    private boolean mIsRunning = true; // Thread isRunning

    private long mDLLength; // 当前下载长度

    /**
     * Download position at the last start or forced rebuffer; run() measures the next required
     * 200K from here, not from zero.
     */
    private long mLastRealizeSize; // 最后一次实现播放时候的下载值

    private boolean mFinishDownload; // 是否下载完成

    /**
     * Taken from the response's content length, which is -1 when the server sends none; run() then
     * skips its catch-up check because that check needs a positive total.
     */
    private long mTotalLength; // 媒体文件总长度

    private RandomAccessFile mBufferRAFile; // 缓存文件描述

    private String currentUrl;
    private int currentId;

    private SongInfo mCurrentSongInfo;//歌曲信息

    /**
     * Milliseconds, set from the MediaPlayer after prepare and while playing; 0 means not yet
     * known.
     */
    private int mDurationTime;
    /**
     * Last accepted playback position in ms, kept across player resets so preparePlayer can seek
     * back to it.
     */
    private int mCurrTime;

    /**
     * 歌曲缓冲百分比
     */
    private int mBufferPercent;

    @Override
    public SongInfo getCurrentSongInfo() {
        return mCurrentSongInfo;
    }

    @Override
    public String getCurrentUrl() {
        return currentUrl;
    }

    public OnlinePlayer(Context context, Song songInfo, PlayerListener listener) {
        super(context, songInfo, listener);
    }

    @Override
    protected boolean onPrepare() {
        mFinishDownload = false; // 标志当前没有下载完成
        mPlayState = PlayerState.PLAY_STATE_CONNECTING;

        File file = new File(FileConstants.SDCARD_PATH_SONG_TASTE);
        if (!file.exists()) {
            file.mkdir();
        }
        // The info request is asynchronous, so the state stays CONNECTING until its reply starts
        // the download and saveFile switches it to BUFFERING.
        getPlayInfo();
        notifyEvent(PlayerListener.PLAY_EVENT_PLAY_TIP, 0, null);
        start();
        return true;
    }

    /**
     * 请求播放点信息
     */
    private void getPlayInfo() {
        OkHttpUtils.get()
                .url(Constants.getSongUrl(mCurSongInfo.getSongid()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // Once stopped, this player's song is no longer the one playing.
                        if (mIsRunning) {
                            notifyEvent(PlayerListener.PLAY_EVENT_ERROR, PlayerListener.PLAY_EVENT_ERROR_GET_ID, null);
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            // A parse that throws, or one that returns null so the next line
                            // throws, lands in the catch below and is reported as a get-id error.
                            mCurrentSongInfo = PullXmlParser.parse(response);
                            mCurrentSongInfo.id = mCurSongInfo.getSongid();
                            currentId = mCurrentSongInfo.id;
                            // The cache file is named by song id, the same name that onStop and
                            // preparePlayer rebuild from mCurSongInfo.
                            mCurrentSongInfo.saveName = mCurrentSongInfo.id + ".mp3";
                            // A player stopped before this reply came starts no download.
                            if (mCurrentSongInfo != null && mIsRunning) {
                                currentUrl = mCurrentSongInfo.url;
                                // Tagged with the song id so that onStop can cancel this download
                                // through cancelTag.
                                OkHttpUtils.get().url(mCurrentSongInfo.url)
                                        .tag(currentId)
                                        .build()
                                        .execute(new MyFileCallback(FileConstants.SDCARD_PATH_SONG_TASTE, mCurrentSongInfo.saveName));
                            }
                        } catch (Exception e) {
                            // A reply that gives no song info fails as an unanswered request does.
                            if (mIsRunning) {
                                notifyEvent(PlayerListener.PLAY_EVENT_ERROR, PlayerListener.PLAY_EVENT_ERROR_GET_ID, null);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onPlay() {
        if (mPlayer != null) {
            // Before preparePlayer succeeds the player holds no source, so only the state event is
            // sent and the state run() works from is left as it is.
            if (mIsInitialized) {
                mPlayer.start();
                mPlayState = PlayerState.PLAY_STATE_PLAY;
            }
            notifyEvent(PlayerListener.PLAY_EVENT_STATE_CHANGED, 0, null);
        }
    }

    @Override
    protected void onPause() {
        if (mPlayer != null) {
            mPlayState = PlayerState.PLAY_STATE_PAUSE;
            if (mIsInitialized) {
                mPlayer.pause();
            }
            notifyEvent(PlayerListener.PLAY_EVENT_STATE_CHANGED, 0, null);
        }
    }

    @Override
    protected void onPausing() {
        if (mPlayer != null) {
            // run() handles pausing like playing: position tracking and the catch-up check keep
            // going.
            mPlayState = PlayerState.PLAY_STATE_PAUSEING;
        }
    }

    @Override
    protected void onResume() {
        if (mPlayer != null) {
            if (mIsInitialized) {
                // An unprepared player is switched to buffering instead, so run() prepares and
                // starts it once enough data has arrived.
                mPlayer.start();
                mPlayState = PlayerState.PLAY_STATE_PLAY;
            } else
                mPlayState = PlayerState.PLAY_STATE_BUFFERING;
            notifyEvent(PlayerListener.PLAY_EVENT_STATE_CHANGED, 0, null);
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
        // Cleared first so run() leaves its loop at the next check and pending HTTP callbacks stop
        // reporting.
        mIsRunning = false;
        mPlayState = PlayerState.PLAY_STATE_STOP;
        notifyEvent(PlayerListener.PLAY_EVENT_STATE_CHANGED, 0, null);

        //停止播放
        if (mPlayer != null) {
            try {
                // Failures are swallowed because the player may be in any state here; stop() is only
                // valid once prepared, and never after reset().
                if (mIsInitialized) {
                    mPlayer.stop();
                }
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
            }
        }

        //关闭缓存文件
        if (mBufferRAFile != null) {
            try {
                mBufferRAFile.close();
            } catch (IOException e) {
            }
            mBufferRAFile = null;
        }

        // Counters are zeroed so the getters report nothing for the stopped song.
        mDurationTime = 0;
        mCurrTime = 0;
        mDLLength = 0;
        mTotalLength = 0;

        // A finished file is kept as the cached copy that onResponse records.
        if (!mFinishDownload) {
            // 如果没有下载完，则删除该文件
            File file = new File(FileConstants.SDCARD_PATH_SONG_TASTE + mCurSongInfo.getSongid() + ".mp3");
            if (file.exists()) {
                file.delete();
            }
            try {
                OkHttpUtils.getInstance().cancelTag(currentId);
            } catch (Exception e) {
            }
        }

        mContext = null;
    }

    @Override
    protected long seek(int newPos) { // 不支持拖动
        return 0;
    }

    @Override
    protected boolean isPlaying() {
        // Connecting and buffering count as playing, since run() starts playback on its own once
        // data arrives.
        return (mPlayState == PlayerState.PLAY_STATE_PLAY || mPlayState == PlayerState.PLAY_STATE_CONNECTING || mPlayState == PlayerState.PLAY_STATE_BUFFERING);
    }

    @Override
    protected long getDuration() {
        // Refreshed only while playing; otherwise the value from the last prepare or refresh is
        // returned.
        if (mPlayer != null && mPlayer.isPlaying())
            mDurationTime = mPlayer.getDuration();
        return mDurationTime;
    }

    @Override
    protected long getCurrTime() {
        return mCurrTime;
    }

    @Override
    protected long getBufferLen() {
        return mDLLength;
    }

    @Override
    protected long getTotalLen() {
        return mTotalLength;
    }

    @Override
    protected int getBufferPercent() {
        return mBufferPercent;
    }

    @Override
    protected void onCompletionLogic(MediaPlayer mp) {
        synchronized (lock) {
            // Example: with a duration of 240000 ms, a position of 120000 ms means the player ran
            // out of written data and waits for more, while 239500 ms counts as the end. An
            // unknown duration of 0 is always treated as a stall.
            if (mDurationTime <= 0 || mCurrTime + 1000 < mDurationTime) {
                // 还没有播放到结尾，说明是缓冲数据不足导致的结束，转为缓冲状态
                mPlayState = PlayerState.PLAY_STATE_BUFFERING;
            } else {
                onStop();
                notifyEvent(PlayerListener.PLAY_EVENT_END, 0, null);
            }
        }
    }

    @Override
    public void run() {
        synchronized (lock) {
            while (mIsRunning) {
                switch (mPlayState) {
                    case PlayerState.PLAY_STATE_PLAY:
                    case PlayerState.PLAY_STATE_PAUSEING:
                        try {
                            mBufferPercent = 100;
                            setCurrTime(false); //正常播放的时候
                            // 当前状态正在播放，如果没有下载下来则需要从新开始缓冲
                            if (!mFinishDownload && mTotalLength > 0) {
                                long bufferedSize = mDLLength;
                                int duration = (mDurationTime < 0 ? 0 : mDurationTime);
                                // 已下载数据对应的播放位置
                                int skipPos = (int) (duration * bufferedSize / mTotalLength);
                                // 播放位置追上了已下载的位置，暂停并重新缓冲
                                if (mCurrTime + 1000 >= skipPos) {
                                    try {
                                        mPlayer.pause();
                                    } catch (Exception e) {
                                        mIsRunning = false;
                                        onStop();
                                    }

                                    mPlayState = PlayerState.PLAY_STATE_BUFFERING;
                                    notifyEvent(PlayerListener.PLAY_EVENT_STATE_CHANGED, 0, null);

                                    // 修正最后预读的值
                                    mLastRealizeSize = bufferedSize;
                                }
                            }
                        } catch (Exception e) {
                            // A failure here leaves run() entirely, ending the polling even though
                            // mIsRunning stays true.
                            return;
                        }
                        break;
                    case PlayerState.PLAY_STATE_CONNECTING:
                    case PlayerState.PLAY_STATE_BUFFERING:
                        // Cleared so that onPlay and onPause leave the player alone until
                        // preparePlayer has prepared it again.
                        mIsInitialized = false;
                        // fall through
                    case PlayerState.PLAY_STATE_PAUSE:
                        try {
                            boolean canPlay; // 当还不能播放的时候，下载到MAX_CACHE_SIZE的时候，自动开始播放
                            // Once the download is done, setPercent(x, x) shows 100, or 0 if
                            // nothing was downloaded, and playback may start at once.
                            if (mFinishDownload) {
                                // 如果已经完成下载，则不再比较可播放的最大缓冲
                                setPercent(mDLLength, mDLLength);
                                canPlay = true;
                            } else {
                                // 如果没有完成下载，计算上次开始播放以来新下载的大小，超过MAX_CACHE_SIZE才能播放
                                long bufferedSize = mDLLength - mLastRealizeSize;
                                // Example: 102400 new bytes shows 50%, and playback waits until
                                // more than 204800 have arrived.
                                setPercent(bufferedSize, MAX_CACHE_SIZE);
                                canPlay = bufferedSize > MAX_CACHE_SIZE;
                            }

                            //当前状态不是暂停，并且超过预读值，或者下载完成，可以开始播放
                            if (mPlayState != PlayerState.PLAY_STATE_PAUSE && canPlay) {
                                // 修正最后预读的值
                                mLastRealizeSize = mDLLength;
                                mBufferPercent = 100;
                                // preparePlayer reopens the whole file and seeks back to
                                // mCurrTime, so playback resumes where it stopped. If it fails,
                                // mIsInitialized stays false and onPlay only sends a state event,
                                // so run() retries after another 200K.
                                preparePlayer();
                                onPlay();
                            }
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        // 其他状态下等待500毫秒
                        try {
                            // Stop, close and other states only idle here, and continue skips the
                            // shared 100 ms wait below.
                            lock.wait(500);
                        } catch (InterruptedException e) {
                        }
                        continue;
                }

                // 等待100毫秒
                try {
                    // wait releases lock for the pause, letting onCompletionLogic run in between.
                    lock.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void preparePlayer() {
        try {
            if (mPlayer != null) {
                // Reset first because a MediaPlayer accepts a new data source only from its idle
                // state.
                mPlayer.reset(); //reset media
                if (null == mBufferRAFile) {
                    File file = new File(FileConstants.SDCARD_PATH_SONG_TASTE + mCurSongInfo.getSongid() + ".mp3");
                    // Opened once and kept until onStop; mode "rw" creates the file if the
                    // download has not yet done so.
                    mBufferRAFile = new RandomAccessFile(file, "rw");
                }

                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (mBufferRAFile != null) {
                    // Sized to the full content length so the source covers the whole song, not
                    // just the bytes written so far.
                    mBufferRAFile.setLength(mTotalLength);
                    try {
                        mPlayer.setDataSource(mBufferRAFile.getFD());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // prepare() blocks, and it runs inside run() while the lock is held.
                    mPlayer.prepare();
                    mPlayer.seekTo(mCurrTime);
                    mIsInitialized = true;
                    mDurationTime = mPlayer.getDuration();
                }
            }
        } catch (Exception e) {
            mIsInitialized = false;
        }
    }

    /**
     * 设置缓冲百分比
     *
     * @param nlength    已缓冲的大小
     * @param nmaxlength 需要缓冲的大小
     */
    private void setPercent(long nlength, long nmaxlength) {
        if (nlength < 0)
            nlength = 0;
        // Works in tenths of a percent before dividing by 10, so 150000 of 204800 gives 732 and
        // then 73. A zero maximum gives 0, and anything above the maximum is capped at 100.
        int nPercent = (nmaxlength == 0 ? 0 : (int) (nlength * 1000 / nmaxlength));
        if (nPercent > 1000)
            nPercent = 1000;
        nPercent = nPercent / 10;

        mBufferPercent = nPercent;
    }

    /**
     * 设置当前播放时间
     *
     * @param compensationValue 为true时无条件使用播放器的当前位置
     */
    private synchronized void setCurrTime(boolean compensationValue) {
        int preTime = mCurrTime;
        try {
            // A reset or freshly prepared player reports 0, so 0 replaces a nonzero time only when
            // compensationValue is true. Otherwise the remembered position survives until the
            // player moves.
            int rightValue = mPlayer.getCurrentPosition(); //如果正在播放的情况下或者position还不为0的情况下，我们才允许跟新数值
            if (compensationValue || rightValue != 0 || mCurrTime == 0) {
                mCurrTime = rightValue;
            }
        } catch (Exception e) {
            // Any failure, such as a null or released player, keeps the previous time.
            mCurrTime = preTime;
        }
    }

    private class MyFileCallback extends FileCallBack {
        /**
         * Running byte count written so far and the response's content length, shared between
         * saveFile and the runnables it posts.
         */
        long sum = 0;
        long total = 0;
        private String destFileDir;
        private String destFileName;

        public MyFileCallback(String destFileDir, String destFileName) {
            super(destFileDir, destFileName);
            this.destFileDir = destFileDir;
            this.destFileName = destFileName;
        }

        @Override
        public void inProgress(float progress) {

        }

        /**
         * Not an override of the float form; only the runnables posted by saveFile call it,
         * copying the counts into the fields run() reads.
         */
        public void inProgress(long current, long total) {
            sum = current;
            this.total = total;
            mDLLength = current;
            mTotalLength = total;
        }

        @Override
        public void onError(Request request, Exception e) {
            // With no new bytes arriving, run() stays buffering unless enough data was already
            // waiting.
            mFinishDownload = false;
        }

        @Override
        public void onResponse(File response) {
            // A missing file counts as an unfinished download, so onStop will still delete and
            // cancel.
            if (null != response && response.exists()) {
                mFinishDownload = true;
                SongTable songTable = new SongTable();
                songTable.setSong_id(currentId);
                songTable.setSong_url(currentUrl);
                songTable.setImg_url(mCurSongInfo.UpUIcon);
                String path = FileConstants.SDCARD_PATH_SONG_TASTE + mCurrentSongInfo.saveName;
                songTable.setFilePath(path);
                songTable.setSinger_name(mCurSongInfo.getSingername());
                songTable.setSong_name(mCurSongInfo.getSongName());
                songTable.setPlay_time(System.currentTimeMillis());
                try {
                    // Save failures are only printed, and the finish event is still sent.
                    DbHelper.getDb(mContext).save(songTable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notifyEvent(PlayerListener.DOWN_LOAD_FINISH, 0, mCurSongInfo);
            } else {
                mFinishDownload = false;
            }
        }

        @Override
        public File parseNetworkResponse(Response response) throws IOException {
            return saveFile(response);
        }

        @Override
        public File saveFile(Response response) throws IOException {
            InputStream is = null;
            byte[] buf = new byte[2048];
            int len = 0;
            FileOutputStream fos = null;
            try {
                is = response.body().byteStream();
                // contentLength() is -1 when the length is unknown, which run() treats as having
                // no total.
                total = response.body().contentLength();
                File file = new File(destFileDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // The response has arrived by this point, so the state leaves CONNECTING and run()
                // starts counting bytes toward the first 200K.
                mPlayState = PlayerState.PLAY_STATE_BUFFERING;
                notifyEvent(PlayerListener.PLAY_EVENT_STATE_CHANGED, 0, null);
                File file1 = new File(file, destFileName);
                fos = new FileOutputStream(file1);

                while ((len = is.read(buf)) != -1) {
                    sum += len;
                    fos.write(buf, 0, len);
                    // Each chunk posts a runnable that reads sum when it runs, so several posts
                    // can report the same latest count.
                    OkHttpUtils.getInstance().getDelivery().post(new Runnable() {

                        @Override
                        public void run() {
                            inProgress(sum, total);
                        }
                    });
                }
                fos.flush();
                return file1;
            } finally {
                // Both streams are closed even if reading or writing fails, and close errors are
                // ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

}
