/*
 * Lists the user's songs page by page in a pull-to-refresh list and plays the one tapped. Each
 * request builds a GetSongListCallback, which marks itself pending on creation. Its response is
 * parsed line by line into Song objects and then either replaces the list (pull from top, page 1)
 * or is appended to it (last row reached). pageIndex, reload and pending are shared between the
 * listeners and the callbacks, and only the answer to the most recent request is applied. A tap
 * hands the list to MainActivity's bound service and plays that row, first asking for confirmation
 * when off Wi-Fi with the preference toggle on.
 */
package com.zenletor.songtaste.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class TujianSongFragment extends Fragment{

    /**
     * The last page asked for: it is reset to 1 on a reload, raised before each next-page request,
     * and lowered again when that request fails.
     */
    private int pageIndex=1;
    private Gson gson=new Gson();
    /**
     * Chooses replace (true) or append (false) in onResponse. It is read when a response arrives,
     * which is only the answer to the latest request.
     */
    private boolean reload;
    /**
     * The request whose answer is awaited, null when none: the last row asks for no page while one
     * is out, and the answer to a request that a later pull has replaced is dropped.
     */
    private GetSongListCallback pending;
    private PullToRefreshListView mListView;
    private List<Song> mSongList=new ArrayList<>();
    private MyListAdapter adapter;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.user_info_list,container,false);
        mListView=(PullToRefreshListView)view.findViewById(R.id.list_content);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The view is made again whenever TuijianFragment's pager refreshes; the list and its
        // first load belong to the fragment, so only its first view asks for page 1.
        boolean firstView = adapter == null;
        // Each new view gets an adapter over the same mSongList, so songs loaded for an earlier
        // view show at once.
        adapter = new MyListAdapter(getActivity(), mSongList);
        adapter.hideOther();
        mListView.setAdapter(adapter);
        // This later setMode is the one in force, so only the pull from the top is offered and
        // further pages arrive through the last-row listener.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Do work to refresh the list here.
                if (refreshView.isShownHeader()) {
                    mListView.getLoadingLayoutProxy().setRefreshingLabel("ST正在玩命加载~");
                    mListView.getLoadingLayoutProxy().setPullLabel("下拉看看有没有新的推荐");
                    mListView.getLoadingLayoutProxy().setReleaseLabel("还不松手看看");
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + label);
                    pageIndex = 1;
                    // The new callback becomes pending, so an answer still due from an earlier
                    // page request is ignored and cannot append to the freshly loaded list.
                    reload = true;
                    OkHttpUtils.get().url(Constants.getUserSongInfo(PrefUtils.getUid(),pageIndex)).build().execute(new GetSongListCallback());
                }
                if (refreshView.isShownFooter()) {
                    mListView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
                    mListView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
                    mListView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后加载时间:" + label);
                    reload = false;
                    // The pre-increment asks for the page after the last one: at page 2 this
                    // requests page 3.
                    OkHttpUtils.get().url(Constants.getUserSongInfo(PrefUtils.getUid(),++pageIndex)).build().execute(new GetSongListCallback());
                }

            }
        });
        mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // While a request is out, repeated last-row events ask for nothing, so the same
                // page is not fetched twice.
                if (pending != null) {
                    return;
                }
                reload = false;
                OkHttpUtils.get().url(Constants.getUserSongInfo(PrefUtils.getUid(),++pageIndex)).build().execute(new GetSongListCallback());
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On Wi-Fi the row plays at once; off Wi-Fi a dialog asks first, but only when the
                // stored toggle is on.
                if (Util.isWifiConnected(getActivity())) {
                    doClickItem(id);
                } else {
                    if (PrefUtils.getToggleStatus()) {
                        showDialog(id);
                    } else {
                        doClickItem(id);
                    }
                }
            }
        });

        //界面创建的时候就请求一次数据
        if (firstView)
        OkHttpUtils.get().url(Constants.getUserSongInfo(PrefUtils.getUid(),pageIndex)).build().execute(new GetSongListCallback());
        return view;
    }

    private void doClickItem(long id) {
        // The service gets mSongList itself, so later appends reach the service's list too.
        MainActivity.bindService.updataList(mSongList);
        MainActivity.bindService.playPos((int)id);
        ((MainActivity)getActivity()).updateUI();
        ((MainActivity)getActivity()).updataButtonStatus();
    }

    private void showDialog(final long id) {
        final AlertDialog.Builder dialog=new AlertDialog.Builder(getActivity());
        dialog.setTitle("提示");
        dialog.setMessage("您确定要在非WIFI环境下播放吗？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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

    class GetSongListCallback extends Callback<SongListResponse> {
        /**
         * Creating the callback is what marks its request as outstanding; a newer callback
         * replaces it, and this one's answer is then dropped.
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
            String string = response.body().string();
            return parse(string);
        }

        @Override
        public void onError(Request request, Exception e) {
            // A stale failure leaves the state of the newer request alone.
            if (pending != this) {
                return;
            }
            pending = null;
            // The page that failed is asked for again when the last row shows next.
            if (!reload) {
                // Example: a failed request for page 3 puts pageIndex back to 2, so the next
                // last-row event asks for page 3 again.
                pageIndex--;
            }
            mListView.onRefreshComplete();
            // getActivity is null once the fragment is detached, and the toast needs a context.
            if(getActivity() != null) {
                Toast.makeText(getActivity(), "网络加载失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onResponse(SongListResponse response) {
            if (pending != this) {
                return;
            }
            pending = null;
            if (response != null) {
                if (reload) {
                    // The list object from the response is shared by this field, the adapter and
                    // the service, so the later addAll calls extend all three.
                    mSongList=response.data;
                    adapter.setList(response.data);
                    MainActivity.bindService.updataList(response.data);
                } else {
                    // The adapter holds mSongList itself, and so does the service once it is handed
                    // the list (on a reload or a tap), so one add extends them all.
                    mSongList.addAll(response.data);
                }
                adapter.notifyDataSetChanged();
                mListView.onRefreshComplete();
            }
        }
    }


    private SongListResponse parse(String response) {
        // The result is never null: with no matching lines it holds an empty list.
        SongListResponse result=new SongListResponse();
        if (response != null) {
            // Example: a line reading WL("x","123","Name") splits on commas into WL("x", "123" and
            // "Name"); trimming and cutting the first and last character leave 123 as the id and
            // Name as the title.
            String[] lines = response.split("\\n");
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (line != null && line.contains("WL(\"")) {
                        String[] songs = line.split(",");
                        if (songs != null && songs.length >= 3) {
                            String songId = songs[1].trim();
                            // The first and last characters, the quotes around each field, are
                            // removed; a field holding a comma is cut short by the split above.
                            songId = songId.substring(1, songId.length() - 1);

                            String songName = songs[2].trim();
                            songName = songName.substring(1, songName.length() - 1);

                            Song song = new Song();
                            // An id that is not a whole number makes parseInt throw a
                            // NumberFormatException.
                            song.ID=Integer.parseInt(songId);
                            song.songname=songName;
                            result.data.add(song);
                        }
                    }
                }
            }
        }
        return result;
    }
}
