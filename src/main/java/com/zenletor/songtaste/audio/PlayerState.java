package com.zenletor.songtaste.audio;

/**
 * 此类用于获取当前播放器状态，如播放模式与播放状态
 */
public final class PlayerState {
    //播放状态定义
    /**
     * 停止
     */
    public static final int PLAY_STATE_STOP = 3;
    /**
     * 播放
     */
    public static final int PLAY_STATE_PLAY = 1;
    /**
     * 暂停
     */
    public static final int PLAY_STATE_PAUSE = 2;
    /**
     * 关闭
     */
    public static final int PLAY_STATE_CLOSE = 4;
    /**
     * 正在连接
     */
    public static final int PLAY_STATE_CONNECTING = 5;
    /**
     * 缓冲中
     */
    public static final int PLAY_STATE_BUFFERING = 6;
    /**
     * 暂停中
     */
    public static final int PLAY_STATE_PAUSEING = 7;

    //播放模式
    /**
     * 单曲播放
     */
    public static final int PLAY_MODE_ONESHOT = 10;
    /**
     * 单曲循环
     */
    public static final int PLAY_MODE_ONESHOT_REPEAT = 11;
    /**
     * 列表顺序播放
     */
    public static final int PLAY_MODE_LIST = 12;
    /**
     * 列表循环播放
     */
    public static final int PLAY_MODE_LIST_REPEAT = 13;
    /**
     * 列表乱序播放
     */
    public static final int PLAY_MODE_LIST_SHUFFLE = 14;
    /**
     * 列表乱序重复播放
     */
    public static final int PLAY_MODE_LIST_SHUFFLE_REPEAT = 15;
}
