/*
 * Shows one user's album as a list of songs, fetched page by page from the address Constants
 * builds from the saved user id and a page number. A pull from the top asks for page 1 and
 * replaces the list, while reaching the last row asks for the next page and appends it. Each
 * request gets a new GetSongListCallback, which parses the plain-text reply into songs and, if
 * pending still names it, updates mSongList, the adapter and the player service, then broadcasts
 * UPDATE_FINISH. Tapping a song hands the whole list to the player service and plays it, asking
 * first off Wi-Fi when the saved toggle is on.
 */
package com.zenletor.songtaste.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.adapter.MyListAdapter;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.bean.SongListResponse;
import com.zenletor.songtaste.constant.Constants;
import com.zenletor.songtaste.util.PrefUtils;
import com.zenletor.songtaste.util.Util;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TuijianAlbumFragment extends Fragment {

    private PullToRefreshListView mListView;
    /**
     * Page last asked for; pages start at 1 and the index is advanced before the request is built,
     * so it names the page in flight.
     */
    private int pageIndex = 1;
    /**
     * Shared with the adapter and, after a tap or a reload, with the player service; replaced on
     * reload, appended to otherwise.
     */
    private List<Song> mSongList = new ArrayList<>();
    private MyListAdapter adapter;

    /**
     * Tells the shared callback whether the next response replaces the list (true) or is appended
     * (false). It is a single field, set for the latest request, the only one whose answer counts.
     */
    private boolean reload;
    /**
     * The request whose answer is awaited, null when none: the last row asks for no page while one
     * is out, and the answer to a request that a later pull has replaced is dropped.
     */
    private GetSongListCallback pending;

    private Gson gson = new Gson();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_info_list, container, false);
        mListView = (PullToRefreshListView) view.findViewById(R.id.list_content);
        // Replaced by PULL_FROM_START a few lines below.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        // The view is made again whenever TuijianFragment's pager refreshes, which this page's own
        // UPDATE_FINISH asks for; only the first view asks for page 1, or each load would start
        // another.
        boolean firstView = adapter == null;
        // A new adapter over the same mSongList, so songs fetched while an earlier view existed
        // show at once.
        adapter = new MyListAdapter(getActivity(), mSongList);
        adapter.hideOther();
        mListView.setAdapter(adapter);

        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Timestamp for the last-updated label, with abbreviated date and time.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                if (refreshView.isShownHeader()) {
                    // Do work to refresh the list here.
                    mListView.getLoadingLayoutProxy().setRefreshingLabel("ST正在玩命加载~");
                    mListView.getLoadingLayoutProxy().setPullLabel("下拉看看有没有新的推荐");
                    mListView.getLoadingLayoutProxy().setReleaseLabel("还不松手看看");
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + label);

                    // A top pull restarts at page 1 and marks the answer as a replacement;
                    // creating the callback makes it the pending one, so an older request's answer
                    // is dropped.
                    pageIndex = 1;
                    reload = true;
                    OkHttpUtils.get().url(Constants.getUserAlbum(PrefUtils.getUid(), pageIndex)).build().execute(new GetSongListCallback());
                }

                if (refreshView.isShownFooter()) {
                    // Do work to refresh the list here.
                    mListView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
                    mListView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
                    mListView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后加载时间:" + label);

                    reload = false;
                    // Pre-increment: after page 3 has loaded this asks for page 4, and onError
                    // steps it back if that fails.
                    OkHttpUtils.get().url(Constants.getUserAlbum(PrefUtils.getUid(), ++pageIndex)).build().execute(new GetSongListCallback());
                }
            }
        });

        mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (pending != null) {
                    return;
                }
                reload = false;
                // Advances and appends like a bottom pull: with pageIndex at 1 this requests page
                // 2.
                OkHttpUtils.get().url(Constants.getUserAlbum(PrefUtils.getUid(), ++pageIndex)).build().execute(new GetSongListCallback());
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On Wi-Fi a tap plays at once; otherwise the toggle saved by the settings screen
                // decides whether to confirm first.
                if (Util.isWifiConnected(getActivity())) {
                    doClickItem(id);
                }
                else {
                    if (PrefUtils.getToggleStatus()) {
                        showDialog(id);
                    } else {
                        doClickItem(id);
                    }
                }

            }
        });

        if (firstView)
        OkHttpUtils.get().url(Constants.getUserAlbum(PrefUtils.getUid(), pageIndex)).build().execute(new GetSongListCallback());

        return view;
    }


    private void doClickItem(long id) {
        // The service gets the current list before playPos, so id is taken as an index into this
        // list; MainActivity's updateUI and updataButtonStatus then run.
        MainActivity.bindService.updataList(mSongList);
        MainActivity.bindService.playPos((int) id);
        ((MainActivity) getActivity()).updateUI();
        ((MainActivity) getActivity()).updataButtonStatus();
    }

    private void showDialog(final long id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("提示");
        dialog.setMessage("您确定要在非WIFI环境下播放吗？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming plays exactly as a Wi-Fi tap would; cancelling only closes the
                // dialog.
                doClickItem(id);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Keeps only reply lines containing WL(" and splits each on commas: the second field is the id
     * and the third the name, each with its first and last characters, the quotes, cut off. For
     * example WL("7", "42", "Song") gives id 42 and name Song. A null reply yields a result with
     * no songs added, and a non-numeric id makes Integer.parseInt throw.
     */
    public static SongListResponse parse(String response) {
        SongListResponse result = new SongListResponse();
        if (response != null) {
            String[] array = response.split("\\n");
            if (array != null) {
                for (int i = 0; i < array.length; i++) {
                    String one = array[i];
                    if (one != null && one.contains("WL(\"")) {
                        String[] ss = one.split(",");
                        // Lines with fewer than three comma-separated parts are skipped.
                        if (ss != null && ss.length >= 3) {
                            String id = ss[1].trim();
                            id = id.substring(1, id.length() - 1);
                            String name = ss[2].trim();
                            name = name.substring(1, name.length() - 1);
                            Song song = new Song();
                            song.ID = Integer.parseInt(id);
                            song.songname = name;
                            result.data.add(song);
                        }
                    }
                }
            }
        }
        return result;
    }

    class GetSongListCallback extends Callback<SongListResponse> {
        /**
         * Construction, not sending, marks this callback as pending, so a request made later
         * supersedes this one before either answer arrives.
         */
        GetSongListCallback() {
            pending = this;
        }

        @Override
        public void onBefore(Request request) {
            super.onBefore(request);
        }

        @Override
        public SongListResponse parseNetworkResponse(Response response) throws IOException {
            // Reads the whole body as one string and hands it to parse.
            String string = response.body().string();
            return parse(string);
        }

        @Override
        public void onError(Request request, Exception e) {
            // A stale failure changes nothing: the newer request owns pageIndex and the refresh
            // indicator.
            if (pending != this) {
                return;
            }
            pending = null;
            // The page that failed is asked for again when the last row shows next.
            if (!reload) {
                pageIndex--;
            }
            mListView.onRefreshComplete();
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "网络加载失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onResponse(SongListResponse songListResponse) {
            if (pending != this) {
                return;
            }
            pending = null;
            // A null answer only clears pending.
            if (songListResponse != null) {
                // The adapter holds mSongList itself, and so does the player service once it is
                // handed the list (on replacing or on a tap), so appending to it once extends them
                // all and positions stay lined up.
                if (reload) {
                    // On reload the list object itself is swapped, so the adapter and the service
                    // are pointed at the new one here, and later appends go to that list.
                    mSongList = songListResponse.data;
                    adapter.setList(songListResponse.data);
                    MainActivity.bindService.updataList(songListResponse.data);
                }
                else {
                    mSongList.addAll(songListResponse.data);
                }
                adapter.notifyDataSetChanged();
                mListView.onRefreshComplete();

                Intent intent = new Intent();
                intent.setAction(TuijianFragment.UPDATE_FINISH);
                // The answer can arrive after the fragment has left its activity.
                if (getActivity() != null) {
                    getActivity().sendBroadcast(intent);
                }
            }
        }
    }

}
