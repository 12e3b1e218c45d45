/*
 * Lists recently played songs from the local database, newest first, keeping only entries whose
 * file still exists on disk. It reuses the collection screen's layout with its own title. initView
 * wires the views and listeners and then loads once through getData, which reads every row, turns
 * the rows into Song objects with changeData and, while the player service is bound, either
 * replaces or appends to both the adapter's list and the service's list according to reload.
 * Tapping a row plays that position in the service's list, which stays in step with the adapter.
 */
package com.zenletor.songtaste.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.adapter.MyListAdapter;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.db.DbHelper;
import com.zenletor.songtaste.db.SongTable;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentFragment extends Fragment implements View.OnClickListener
{
	private TextView title,go_back;
	private LinearLayout ll;
	private PullToRefreshListView mListView;
	private MyListAdapter mAdapter;
	private int pageIndex = 1;
	/**
	 * Decides in getData between replacing and appending; it starts true, so the first load
	 * replaces.
	 */
	private boolean reload = true;
	private Gson gson = new Gson();
	/**
	 * Milliseconds timestamp set at setup and on a pull from the top.
	 */
	private long now;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.my_collection,container,false);
		initView(view);
		return view;
	}
	
	private void initView(View view)
	{
		title = (TextView)view.findViewById(R.id.content);
		title.setText("最近播放");
		go_back = (TextView)view.findViewById(R.id.go_back);
		go_back.setOnClickListener(this);
		ll = (LinearLayout)view.findViewById(R.id.up_back);
		ll.setOnClickListener(this);
		mListView = (PullToRefreshListView)view.findViewById(R.id.collection);
		mAdapter = new MyListAdapter(getActivity());
		mAdapter.setWhereFrom(MyListAdapter.FROM_OTHER);
		mListView.setAdapter(mAdapter);
		
		// Pull gestures are off; the whole history is read in one query.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				long now = System.currentTimeMillis();
				String updateTime = DateUtils.formatDateTime(getActivity(),now, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
				if (refreshView.isShownHeader()) {
					mListView.getLoadingLayoutProxy().setRefreshingLabel("ST正在玩命加载~");
					mListView.getLoadingLayoutProxy().setPullLabel("下拉看看有没有新的推荐");
					mListView.getLoadingLayoutProxy().setReleaseLabel("还不松手看看");
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + updateTime);
					
					// A pull from the top marks the next getData as a full replace starting from
					// page one.
					pageIndex = 1;
					RecentFragment.this.now  = System.currentTimeMillis();
					reload = true;
				}
				
				if (refreshView.isShownFooter()) {
					mListView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
					mListView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
					mListView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后加载时间:" + updateTime);
					
					reload = false;
					pageIndex++;
				}
			}
		});
		
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			
			@Override
			public void onLastItemVisible()
			{
				// Marks the next getData as an append rather than a replace.
				reload = false;
				pageIndex++;
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row id, narrowed to int, indexes the service's list, which getData filled
				// with the same songs as the adapter.
				MainActivity.bindService.playPos((int)id);
				((MainActivity)getActivity()).updateUI();
			}
		});
		
		now = System.currentTimeMillis();
		getData();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.up_back:
			{
				((MainActivity)getActivity()).doBack();
				break;
			}
			case R.id.go_back:
			{
				((MainActivity)getActivity()).doBack();
				break;
			}
		}
	}
	
	/**
	 * 查询数据库
	 */
	private void getData()
	{
		List<SongTable> models = null;
		try
		{
			// The latest play comes first. Any database error is swallowed and leaves models null,
			// so nothing is shown.
			models = DbHelper.getDb(getActivity()).findAll(Selector.from(SongTable.class).orderBy("play_time", true));
		} catch (Exception e) {}
		
		// A failed query leaves the list and the refresh indicator as they were.
		if (models != null)
		{
			List<Song> songs = changeData(models);
			// With no bound service, neither list is changed, but the adapter is still notified
			// and the refresh is completed.
			if (MainActivity.bindService != null)
			{
				if (reload)
				{
					mAdapter.setList(songs);
					// The service gets the same filtered list, so a row's position matches the
					// track it plays.
					MainActivity.bindService.updataList(songs);
				} else
				{
					mAdapter.addData(songs);
					MainActivity.bindService.addNewSong(songs);
				}
			}
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
	}
	
	private List<Song> changeData(List<SongTable> models)
	{
		// Rows whose file is gone are skipped; for example, five rows with one deleted file give
		// four songs, and positions follow this filtered list. Only the id, singer, name and image
		// URL are copied.
		List<Song> songs = new ArrayList<>();
		for (SongTable table : models)
		{
			if (new File(table.getFilePath()).exists())
			{
				Song song = new Song();
				song.ID = table.getSong_id();
				song.Singer = table.getSinger_name();
				song.Name = table.getSong_name();
				song.UpUIcon = table.getImg_url();
				songs.add(song);
			}
		}
		return songs;
	}
}
