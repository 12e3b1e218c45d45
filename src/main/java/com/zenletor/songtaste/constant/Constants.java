/*
 * Builds the HTTP addresses the app calls, as fixed prefixes and as static builders that append
 * ids, page numbers and text to them. Numbers are joined as decimal text with no range check, so 0
 * or negative values go into the address unchanged. Only the login and nickname builders pass
 * their text through encode, and getSongUrl also reads the stored uid from PrefUtils.
 */
package com.zenletor.songtaste.constant;

import com.zenletor.songtaste.util.PrefUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Constants {
    /**
     * Share prefix used by getShareMusicUrl, which appends the song id, so 42 gives this prefix
     * followed by 42.
     */
    private static final String BASE_URL = "http://www.songtaste.com/song/";// 分享音乐基地址

    public static String getUserBaseInfo(long uid) {

        return "http://www.songtaste.com/user/" + uid + "/info/";
    }

    public static final String GET_USER_INFO = "http://www.songtaste.com/user/";

    /**
     * The page number goes in the path rather than the query, so uid 7 and page 2 end in
     * /7/allrec/2.
     */
    public static String getUserSongInfo(long uid, int pageindex) {
        return "http://www.songtaste.com/user/" + uid + "/allrec/" + pageindex;
    }

    public static String getUserAlbum(long uid, int pageindex) {
        return "http://www.songtaste.com/user/" + uid + "/albumlist/"
                + pageindex;
    }

    /**
     * The argument order is page then uid, the reverse of the other user builders; page 3 and uid
     * 7 give p=3&uid=7.
     */
    public static String getMyCollection(int pageindex, long uid) {
        return "http://www.songtaste.com/api/android/collection_song.php?p="
                + pageindex + "&uid=" + uid;
    }

    public static final String GET_MY_COLLECTION = "http://www.songtaste.com/api/android/collection_song.php?p=";

    public static String checkNickName(long uid) {

        return "http://www.songtaste.com/api/android/isdmbind.php?format=json&id="
                + uid;
    }

    public static final String CHECK_NICK_NAME_URL = "http://www.songtaste.com/api/android/isdmbind.php?format=json&id=";

    /**
     * Both numbers go into the query unencoded, uid first and then songid.
     */
    public static String getCollectionSongUrl(long uid, long songid) {
        return "http://www.songtaste.com/api/android/collection.php?uid="
                + uid + "&songid=" + songid;
    }

    public static final String CLICK_COLLECTION_SONG = "http://www.songtaste.com/api/android/collection.php?uid=";

    public static String getSupportSongUrl(long uid, long songid) {
        return "http://www.songtaste.com/api/android/support.php?uid=" + uid
                + "&songid=" + songid;
    }

    public static final String CLICK_SUPPORT_SONG = "http://www.songtaste.com/api/android/support.php?uid=";

    /**
     * pageIndex 2 and number 20 give p=2&n=20, which is what MainFragment sends for its second
     * page.
     */
    public static String getSongListUrl(int pageIndex, int number) {
        return "http://songtaste.com/api/android/rec_list.php?p=" + pageIndex
                + "&n=" + number;
    }

    public static final String REC_LIST_URL = "http://songtaste.com/api/android/rec_list.php?";

    /**
     * The uid is appended only when the stored uid is positive: song 42 with uid 7 gives SONG_URL
     * followed by 42&uid=7, while uid 0 gives SONG_URL followed by 42 alone.
     */
    public static String getSongUrl(int songId) {

        StringBuilder sb = new StringBuilder();
        sb.append(SONG_URL);
        sb.append(songId);
        if (PrefUtils.getUid() > 0) {
            sb.append("&uid=");
            sb.append(PrefUtils.getUid());
        }

        return sb.toString();
    }

    public static final String SONG_URL = "http://www.songtaste.com/api/android/songurl.php?songid=";

    /**
     * The user name and password both pass through encode, so a space becomes + and an & becomes
     * %26 instead of splitting the query.
     */
    public static String getLoginUrl(String userName, String pwd) {
        return "http://2012.songtaste.com/act?f=st&op=dmlogin&rmbr=true&user="
                + encode(userName) + "&pass=" + encode(pwd);
    }

    public static final String LOGIN_URL = "http://2012.songtaste.com/act?f=st&op=dmlogin&rmbr=true&";

    /**
     * Same path and query as checkNickName; only the host part differs.
     */
    public static String getCheckLoginUrl(long dmid) {
        return "http://songtaste.com/api/android/isdmbind.php?format=json&id="
                + dmid;
    }

    public static final String CHECK_LOGIN_URL = "http://songtaste.com/api/android/isdmbind.php?format=json&id=";

    /**
     * Returns the same fixed address held in GET_REG_CODE, so its query value never changes
     * between calls.
     */
    public static String getRegCode() {
        return "http://www.duomi.com/plugin/captcha/imgcode.php?t=0.048939218278974295";
    }

    public static final String GET_REG_CODE = "http://www.duomi.com/plugin/captcha/imgcode.php?t=0.048939218278974295";

    /**
     * The nickname is encoded, the uid is not.
     */
    public static String setNickName(String nickName, long uid) {
        return "http://songtaste.com/api/android/create.php?format=json&nick="
                + encode(nickName) + "&uid=" + uid;
    }

    public static final String SET_NICK_NAME_URL = "http://songtaste.com/api/android/create.php?format=json&nick=";

    public static String getShareMusicUrl(long songID) {
        return BASE_URL + songID;
    }

    public static final String REG_URL = "http://www.duomi.com/users-emailreg";//注册的基地址

    // 对查询参数值进行URL编码
    private static String encode(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

}
