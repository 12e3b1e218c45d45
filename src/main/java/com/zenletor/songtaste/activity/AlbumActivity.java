package com.zenletor.songtaste.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.adapter.MyListAdapter;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.bean.SongListResponse;
import com.zenletor.songtaste.constant.Constants;
import com.zenletor.songtaste.fragment.TuijianAlbumFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The album list of the user whose id comes in the "userid" extra, page by page; reaching the
 * last row appends the next page, and a tap plays the row.
 */
public class AlbumActivity extends BaseActivity {

	private PullToRefreshListView mListView;
	private MyListAdapter adapter;
	/**
	 * Shared with the adapter, and with the service once a row is played, so appended pages show
	 * up in both.
	 */
	private List<Song> mSongList = new ArrayList<Song>();
	private int pageIndex = 1;
	/** While a page is asked for, reaching the last row asks for no other. */
	private boolean loading;
	private long userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		setTitle("TA的专辑");
		setBackAction();
		userId = getIntent().getIntExtra("userid", 0);

		mListView = (PullToRefreshListView) findViewById(R.id.list_content);
		adapter = new MyListAdapter(this, mSongList);
		adapter.hideOther();
		mListView.setAdapter(adapter);
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (!loading) {
					loadPage(++pageIndex);
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MainActivity.bindService.updataList(mSongList);
				MainActivity.bindService.playPos((int) id);
			}
		});
		loadPage(pageIndex);
	}

	private void loadPage(int page) {
		loading = true;
		OkHttpUtils.get().url(Constants.getUserAlbum(userId, page)).build().execute(new Callback<SongListResponse>() {
			@Override
			public SongListResponse parseNetworkResponse(Response response) throws IOException {
				return TuijianAlbumFragment.parse(response.body().string());
			}

			@Override
			public void onError(Request request, Exception e) {
				loading = false;
				// The page that failed is asked for again when the last row shows next.
				pageIndex--;
				Toast.makeText(AlbumActivity.this, "网络加载失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(SongListResponse response) {
				loading = false;
				mSongList.addAll(response.data);
				adapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}
		});
	}
}
