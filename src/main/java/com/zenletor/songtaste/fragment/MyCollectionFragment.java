/*
 * Shows the signed-in user's collection as a paged list fetched over HTTP. initView wires the
 * views, makes a pull from the top reload page one and the last visible row fetch the next page,
 * then sends the request for the first page. Each request gets its own GetCollectionCallback,
 * which makes itself the pending one when built; only the pending callback's answer is applied,
 * either replacing the list or appending to it. pageIndex and reload are shared by the listeners
 * and the callback, so both must be set before the callback is constructed.
 */
package com.zenletor.songtaste.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.adapter.MyListAdapter;
import com.zenletor.songtaste.bean.CollectionResponse;
import com.zenletor.songtaste.constant.Constants;
import com.zenletor.songtaste.util.PrefUtils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

public class MyCollectionFragment extends Fragment implements View.OnClickListener
{
	private TextView title,go_back;
	private LinearLayout ll;
	private PullToRefreshListView mListView;
	private MyListAdapter mAdapter;
	/**
	 * Number of the page last asked for, starting at 1; it is raised before a next-page request is
	 * sent and lowered again if that request fails.
	 */
	private int pageIndex = 1;
	/**
	 * True when the awaited answer replaces the whole list (page one), false when it is appended;
	 * the callback reads it on arrival, so it describes the latest request.
	 */
	private boolean reload = true;
	/**
	 * The request whose answer is awaited, null when none: the last row asks for no page while one
	 * is out, and the answer to a request that a later pull has replaced is dropped.
	 */
	private GetCollectionCallback pending;
	private Gson gson = new Gson();
	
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
		title.setText("我的收藏");
		go_back = (TextView)view.findViewById(R.id.go_back);
		go_back.setOnClickListener(this);
		ll = (LinearLayout)view.findViewById(R.id.up_back);
		ll.setOnClickListener(this);
		mListView = (PullToRefreshListView)view.findViewById(R.id.collection);
		mAdapter = new MyListAdapter(getActivity());
		mAdapter.setWhereFrom(MyListAdapter.FROM_OTHER);
		mListView.setAdapter(mAdapter);
		
		// Only the pull-down gesture is enabled; further pages come from the last-row listener.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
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
					
					// A pull starts over at page one, and the new callback becomes pending, so a
					// next page still loading is dropped when it arrives.
					pageIndex = 1;
					reload = true;
					OkHttpUtils.get().url(Constants.getMyCollection(pageIndex, PrefUtils.getUid())).build()
							.execute(new GetCollectionCallback());
				}
				
				if (refreshView.isShownFooter()) {
					mListView.getLoadingLayoutProxy().setRefreshingLabel("正在加载");
					mListView.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
					mListView.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后加载时间:" + updateTime);
					
					reload = false;
					// Prefix increment: with pageIndex 1 this asks for page 2 and leaves pageIndex
					// at 2.
					OkHttpUtils.get().url(Constants.getMyCollection(++pageIndex, PrefUtils.getUid())).build()
							.execute(new GetCollectionCallback());
				}
			}
		});
		
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			
			@Override
			public void onLastItemVisible()
			{
				// While a request is out, further last-row events are ignored, so pageIndex cannot
				// move ahead by two before the first answer arrives.
				if (pending != null)
				{
					return;
				}
				reload = false;
				OkHttpUtils.get().url(Constants.getMyCollection(++pageIndex, PrefUtils.getUid())).build()
						.execute(new GetCollectionCallback());
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row id, narrowed to int, selects the track in the bound service's list,
				// which matches the adapter's list; the activity then refreshes its player UI.
				MainActivity.bindService.playPos((int)id);
				((MainActivity)getActivity()).updateUI();
			}
		});
		
		// First load: pageIndex is 1 and reload is true, so the answer replaces the empty list.
		OkHttpUtils.get().url(Constants.getMyCollection(pageIndex, PrefUtils.getUid())).build()
				.execute(new GetCollectionCallback());
	}
	
	@Override
	public void onClick(View v)
	{
		// Both back controls call the activity's doBack.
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
	
	class GetCollectionCallback extends Callback<CollectionResponse>
	{
		GetCollectionCallback()
		{
			// The last callback built wins, which makes the answers of earlier requests stale.
			pending = this;
		}
		
		@Override
		public CollectionResponse parseNetworkResponse(Response response) throws IOException
		{
			// The whole body is read as text before parsing.
			String result = response.body().string();
			CollectionResponse collectionResponse = null;
			// An empty body or JSON that Gson cannot parse gives null. onResponse adds nothing for
			// null, so the list stays as it was.
			if (!TextUtils.isEmpty(result))
			{
				try
				{
					collectionResponse = gson.fromJson(result, CollectionResponse.class);
				}catch (Exception e){}
			}
			return collectionResponse;
		}
		
		@Override
		public void onError(Request request, Exception e)
		{
			// An answer for a request that a later one has replaced changes nothing, not even the
			// refresh indicator.
			if (pending != this)
			{
				return;
			}
			pending = null;
			// The page that failed is asked for again when the last row shows next.
			if (!reload)
			{
				// Example: the last-row request raised pageIndex from 1 to 2; on failure it drops
				// back to 1, so the next attempt asks for page 2 again.
				pageIndex--;
			}
			mListView.onRefreshComplete();
			// getActivity is null once the fragment is detached, so the toast is skipped then.
			if (getActivity() != null)
			{
				Toast.makeText(getActivity(), "网络加载失败", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onResponse(CollectionResponse collectionResponse)
		{
			if (pending != this)
			{
				return;
			}
			pending = null;
			if (collectionResponse != null)
			{
				// Replacing hands the adapter and the service the same list, so extending it through
				// the adapter extends both and their positions match.
				if (reload)
				{
					mAdapter.setList(collectionResponse.data);
					MainActivity.bindService.updataList(collectionResponse.data);
				} else
				{
					mAdapter.addData(collectionResponse.data);
				}
				mAdapter.notifyDataSetChanged();
			}
			// Runs whether or not data arrived, so the refresh indicator always stops.
			mListView.onRefreshComplete();
		}
	}
}
