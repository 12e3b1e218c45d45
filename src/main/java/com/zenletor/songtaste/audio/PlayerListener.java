/*
 * Defines the callback through which a player reports events, along with the integer codes it
 * passes. Event ids go in eventId, while error details such as PLAY_EVENT_ERROR_GET_ID travel in
 * status, as in OnlinePlayer's error reports. data carries an object such as the finished song.
 */
package com.zenletor.songtaste.audio;

/**
 * 播放器监听器定义
 * 所有的播放事件都会回调到该listener监听中
 */
public interface PlayerListener {
    /**
     * 播放一首歌曲结束
     */
    public static final int PLAY_EVENT_END = 1;
    /**
     * 播放错误
     */
    public static final int PLAY_EVENT_ERROR = 2; //播放错误
    /**
     * 有效的url，但是无法下载
     */
    public static final int PLAY_EVENT_ERROR_SUB_EVENT_FULLSTORE = 2;
    /**
     * 无效的url
     */
    public static final int PLAY_EVENT_ERROR_SUB_EVENT_FAKEURL = 3;
    /**
     * 其他错误
     */
    public static final int PLAY_EVENT_ERROR_SUB_EVENT_OTHER = 5;
    /**
     * SD卡错误
     */
    public static final int PLAY_EVENT_ERROR_SUB_EVENT_ON_SDCARD = 6;
    /**
     * 网络失败
     */
    public static final int PLAY_EVENT_CONN_ERROR = 7;
    /**
     * 获取播放点失败
     */
    public static final int PLAY_EVENT_ERROR_GET_ID = 101;
    /**
     * 获取歌曲Url失败
     */
    public static final int PLAY_EVENT_ERROR_GET_URL = 102;

    /**
     * 正常结束
     */
    public static final int PLAY_EVENT_ERROR_SUB_EVENT_NORMAL = 0;

    /**
     * Shares the value 4 with PLAY_EVENT_STATE_CHANGED, so a code is meaningful only together with
     * the argument it arrives in.
     */
    public static final int PLAY_EVENT_ERROR_SUB_EVENT_PLAY = 4; //Play失败

    public static final int PLAY_EVENT_ERROR_SUB_EVENT_TIMEOUT = 1; //超时

    /**
     * 开始准备播放时的提示事件
     */
    public static final int PLAY_EVENT_PLAY_TIP = 10;

    /**
     * 自动保存完成
     */
    public static final int PLAY_EVENT_AUTO_SAVE_FINISH = 9;
    /**
     * 播放列表发生了变化
     */
    public static final int PLAY_EVENT_PLAYLISTCHANGED = 8;
    /**
     * 播放器状态发生变化后抛出的事件，通过player可以获得播放器的状态
     */
    public static final int PLAY_EVENT_STATE_CHANGED = 4;
    /**
     * 回写当前歌曲的本地路径和下载状态信息
     */
    public static final int PLAY_EVENT_UPDATE_SONG_PATH = 11;

    /**
     * 下载已经完成
     */
    public static final int DOWN_LOAD_FINISH = 200;

    /**
     * 获取到播放点
     */
    public static final int GET_INFO = 100;


    /**
     * OnlinePlayer's calls pass status 0 and null data for state changes, and the song bean as
     * data for DOWN_LOAD_FINISH.
     */
    void notifyEvent(int eventId, int status, Object data);
}
