/*
 * Wraps PreferenceUtil with typed getters and setters for the toggle state, login flag, session
 * ids, user ids, nickname, avatar URL and play mode, each stored under a fixed key. Every setter
 * puts and then commits at once, so the value is stored before it returns. Getters give the
 * default when a key was never set: true for the toggle, false for login, "" for sid, 0 for play
 * mode and 0L for uid and dmid.
 */
package com.zenletor.songtaste.util;

public class PrefUtils {
	/**
	 * These key strings are what is saved on disk, so renaming one makes values stored earlier
	 * unreadable.
	 */
	private static final String TOGGLE_STATUS = "toggle";
	private static final String HAS_LOGIN = "login";// 用户的登陆情况
	private static final String SID = "sid";
	private static final String UID = "uid";
	private static final String NICKNAME = "nickname";
	private static final String DMID = "dmid";
	private static final String SESSIONID = "sessionid";
	private static final String PLAY_MODE = "play_mode";

	/**
	 * 获取开关状态
	 */
	public static boolean getToggleStatus() {
		// 默认值为开启
		return PreferenceUtil.get(TOGGLE_STATUS, true);
	}

	/**
	 * 设置开关状态
	 */
	public static void setToggleStatus(boolean status) {
		PreferenceUtil.put(TOGGLE_STATUS, status);
		PreferenceUtil.commit();
	}

	/**
	 * 设置登陆状态
	 */
	public static void setLogin(boolean hasLogin) {
		PreferenceUtil.put(HAS_LOGIN, hasLogin);
		PreferenceUtil.commit();
	}

	/**
	 * 获取当前是否已登录
	 */
	public static boolean isLogin() {
		return PreferenceUtil.get(HAS_LOGIN, false);
	}

	/**
	 * The key is a literal here, so it must stay the same as the one in getMyImgUrl.
	 */
	public static void setMyImgUrl(String myImgUrl) {
		PreferenceUtil.put("IMGURL", myImgUrl);
		PreferenceUtil.commit();
	}

	public static String getMyImgUrl() {
		// This uses the one-argument get, so its result for a missing key depends on
		// PreferenceUtil, unlike getSId, which passes "".
		return PreferenceUtil.get("IMGURL");
	}

	public static void setNickname(String nickname) {
		PreferenceUtil.put(NICKNAME, nickname);
		PreferenceUtil.commit();
	}

	public static String getNickname() {
		return PreferenceUtil.get(NICKNAME);
	}

	public static void setSId(String sid) {
		PreferenceUtil.put(SID, sid);
		PreferenceUtil.commit();

	}

	/**
	 * 获取sid
	 */
	public static String getSId() {
		return PreferenceUtil.get(SID, "");
	}

    public static void setDmId(long dmId) {
        // The id is stored as a long, so getDmId must read it with the long default 0L.
        PreferenceUtil.put(DMID, dmId);
		PreferenceUtil.commit();
    }

	public static void setSessionid(String sessionid) {
		PreferenceUtil.put(SESSIONID, sessionid);
		PreferenceUtil.commit();
	}

	public static String getSessionid() {
		return PreferenceUtil.get(SESSIONID);
	}

	public static void setPlayMode(int mode) {
		PreferenceUtil.put(PLAY_MODE, mode);
		PreferenceUtil.commit();
	}

	public static int getPlayMode() {
		// Gives 0 until setPlayMode has been called once.
		return PreferenceUtil.get(PLAY_MODE, 0);
	}

    public static void setUid(long uid) {
        PreferenceUtil.put(UID, uid);
		PreferenceUtil.commit();
    }

    public static long getUid() {
        // Gives 0L when no uid has been saved.
        return PreferenceUtil.get(UID, 0L);
    }

    public static long getDmId() {
        return PreferenceUtil.get(DMID, 0L);
    }

}
