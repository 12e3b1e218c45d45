/*
 * Shows a song list in a pull-to-refresh view, fetches it in pages of 20 over HTTP, parses each
 * page with Gson into SongListResponse, and hands the list to the player service held in
 * MainActivity. The pull listener, the last-row listener and GetSongListCallback share pageIndex,
 * reload and pending. Each request sets reload to say whether its answer replaces or extends
 * mSongList, and each new callback claims pending, so only the newest answer is applied. Loading
 * starts from onActivityCreated when the service already exists, or from onServiceConncted
 * otherwise. Tapping a row plays it, first asking for confirmation off Wi-Fi when the toggle
 * preference is on.
 */
package com.zenletor.songtaste.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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

public class MainFragment extends Fragment {

    private View footerView;
    private PullToRefreshListView mListView;
    private FrameLayout mLoading;
    /**
     * The 1-based page last asked for. The first load asks for page 1, each last-row or footer
     * request raises it before sending (1 becomes 2), and a header pull resets it to 1.
     */
    private int pageIndex = 1;
    /**
     * True when the awaited answer should replace mSongList, false when it should be appended; the
     * callback reads it when the answer arrives.
     */
    private boolean reload = true;
    /**
     * The request whose answer is awaited, null when none: the last row asks for no page while one
     * is out, and the answer to a request that a later pull has replaced is dropped.
     */
    private GetSongListCallback pending;
    private Gson gson = new Gson();
    /**
     * This field outlives view recreation, which lets loadData reuse rows already fetched instead
     * of asking again.
     */
    private List<Song> mSongList = new ArrayList<Song>();
    private MyListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.item_left, container, false);
        mLoading = (FrameLayout) rootView.findViewById(R.id.loading_layout);
        footerView = inflater.inflate(R.layout.load_more,null);
        mListView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new MyListAdapter(getActivity());
        mListView.setAdapter(adapter);

        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Current time as an abbreviated date and time, shown as the last-updated text of
                // whichever end was pulled.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Header and footer are checked separately, and each branch sets its own labels
                // before sending its request.
                if (refreshView.isShownHeader()) {
                    mListView.getLoadingLayoutProxy()
                            .setRefreshingLabel("ST正在玩命加载~");
                    mListView.getLoadingLayoutProxy().setPullLabel("下拉看看有没有新的推荐");
                    mListView.getLoadingLayoutProxy().setReleaseLabel("还不松手看看");
                    refreshView.getLoadingLayoutProxy()
                            .setLastUpdatedLabel("最后更新时间:" + label);
                    // Page 1 with reload set, so the answer replaces the whole list instead of
                    // adding to it.
                    pageIndex = 1;
                    reload = true;
                    // Creating the callback claims pending, so an answer still awaited from the
                    // last row or the footer is dropped when it arrives.
                    OkHttpUtils.get()
                            .url(Constants.getSongListUrl(pageIndex, 20))
                            .build()
                            .execute(new GetSongListCallback());

                }
                if (refreshView.isShownFooter()) {
                    mListView.getLoadingLayoutProxy()
                            .setRefreshingLabel("正在加载");
                    mListView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
                    mListView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
                    refreshView.getLoadingLayoutProxy()
                            .setLastUpdatedLabel("最后加载时间:" + label);
                    // Appends the next page: the pre-increment turns page 1 into a request for
                    // page 2.
                    reload = false;
                    OkHttpUtils.get()
                            .url(Constants.getSongListUrl(++pageIndex, 20))
                            .build()
                            .execute(new GetSongListCallback());
                }
            }
        });
        mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Lets only one last-row request be out at a time; without this, each call while
                // loading would raise pageIndex again and skip pages.
                if (pending != null) {
                    return;
                }
                reload = false;
                OkHttpUtils.get()
                        .url(Constants.getSongListUrl(++pageIndex, 20))
                        .build().execute(new GetSongListCallback());
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {


                // On Wi-Fi, the tapped row plays at once.
                if (Util.isWifiConnected(getActivity())) {
                    //WIFI环境下直接播放
                    doClickItem(id);
                } else {
                    // Off Wi-Fi, the confirmation dialog appears only when the toggle preference
                    // is on; otherwise the row plays without asking.
                    if (PrefUtils.getToggleStatus()) {
                        showDialog(id);
                    } else {
                        doClickItem(id);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Starts loading once the service exists, which covers the case that onActivityCreated
     * skipped.
     */
    public void onServiceConncted() {
        loadData();
    }


    /**
     * The list is given to the service before playPos is called with the id narrowed to int; the
     * activity then refreshes its screen and buttons.
     */
    private void doClickItem(long id) {
        MainActivity.bindService.updataList(mSongList);
        MainActivity.bindService.playPos((int) id);
        ((MainActivity) getActivity()).updateUI();
        ((MainActivity) getActivity()).updataButtonStatus();
    }

    /**
     * Confirm plays the row and closes the dialog; cancel only closes it.
     */
    private void showDialog(final long id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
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

    /**
     * The adapter exists only after onCreateView, so calls before that are ignored; otherwise the
     * row index is marked and the list redrawn.
     */
    public void updatePlayIndex(int index) {
        if(adapter!=null) {
            adapter.setIndex(index);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without the service, loading waits for onServiceConncted, because both branches of
        // loadData need the list to reach the service.
        if (MainActivity.bindService!=null){
            loadData();
        }

    }

    /**
     * An empty list fetches page pageIndex (1 at the start) using the current reload value.
     * Otherwise the kept rows go to the new adapter and to the service, and the loading cover is
     * hidden.
     */
    private void loadData() {
        if (mSongList.size() == 0) {
            OkHttpUtils.get().url(Constants.getSongListUrl(pageIndex, 20)).build().execute(new GetSongListCallback());
        } else {
            adapter.setList(mSongList);
            mLoading.setVisibility(View.GONE);
            MainActivity.bindService.updataList(mSongList);
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * The constructor claims pending, so each instance must go with a request that is actually
     * sent; one that is made but never sent would block the last-row listener.
     */
    class GetSongListCallback extends Callback<SongListResponse> {
        GetSongListCallback() {
            pending = this;
        }

        @Override
        public void onBefore(Request request) {
            super.onBefore(request);
        }

        @Override
        public SongListResponse parseNetworkResponse(Response response) throws IOException {
            // The body is read as a string; an empty body yields a null reply, which onResponse
            // treats as carrying no rows.
            String reponseStr = response.body().string();
            SongListResponse resp = null;
            if (!TextUtils.isEmpty(reponseStr)) {
                resp = gson.fromJson(reponseStr, SongListResponse.class);

            }
            return resp;
        }

        @Override
        public void onError(Request request, Exception e) {
            // An answer to a replaced request changes nothing, not even the refresh indicator.
            if (pending != this) {
                return;
            }
            // Clearing pending first lets the last row ask again after this failure.
            pending = null;
            // The page that failed is asked for again when the last row shows next.
            if (!reload) {
                pageIndex--;
            }
            // The refresh indicator stops on failure too, or the pull would stay spinning.
            mListView.onRefreshComplete();
            if (mLoading != null) {
                mLoading.setVisibility(View.GONE);
            }

            // The toast is shown only while the fragment is attached to an activity.
            if (getActivity() != null)
                Toast.makeText(getActivity(), "网络加载失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResponse(SongListResponse response) {
            // Drops the answer when a later request has taken over pending.
            if (pending != this) {
                return;
            }
            pending = null;
            if (mLoading != null) {
                mLoading.setVisibility(View.GONE);
            }

            // A null reply leaves the list untouched; only the loading cover and the refresh
            // indicator are cleared.
            if (response != null) {
                // On reload, the new page becomes mSongList, and the same object goes to both the
                // adapter and the service.
                if (reload) {
                    mSongList = response.data;
                    adapter.setList(response.data);
                    MainActivity.bindService.updataList(response.data);
                } else {
                    // The adapter and the service hold mSongList itself, so one add extends all three.
                    mSongList.addAll(response.data);
                }
                // Redraws for both replace and append, since the adapter's list changed in either
                // case.
                adapter.notifyDataSetChanged();
            }
            mListView.onRefreshComplete();
        }
    }
}
