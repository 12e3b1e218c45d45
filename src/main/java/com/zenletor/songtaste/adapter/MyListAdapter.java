/*
 * Adapter that fills recycled list rows from Song items, with a ViewHolder stored as each row's
 * tag. Each row shows a name, time, title, counts, and a marker on the row at index. whereFrom
 * decides whether the name is the uploader's or the singer's. The avatar comes from UpUIcon, or
 * else from the image URL stored for the song in the local SongTable. Tapping the avatar opens
 * AlbumActivity for the song's user. hideOther hides the avatar and the bottom info on every row.
 */
package com.zenletor.songtaste.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.AlbumActivity;
import com.zenletor.songtaste.bean.Song;
import com.zenletor.songtaste.db.DbHelper;
import com.zenletor.songtaste.db.SongTable;
import com.zenletor.songtaste.widget.CircleImageView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyListAdapter extends BaseAdapter {

	private List<Song> items = new ArrayList<Song>();
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;
	/**
	 * -1 marks no row, since list positions start at 0.
	 */
	private int index = -1;
	/**
	 * Once set by hideOther it is never cleared.
	 */
	private boolean hide;

	private Context mContext;

	public MyListAdapter(Context context) {
		this(context, null);
	}

	/**
	 * Any value other than FROM_MAIN shows the singer name instead of the uploader name.
	 */
	private int whereFrom = FROM_MAIN;

	public static final int FROM_MAIN = 1;
	public static final int FROM_OTHER = 2;

	public MyListAdapter(Context context, List<Song> items) {
		this.mContext = context;
		// A null list keeps the empty ArrayList, so addData can append straight away. getCount and
		// getItem still handle a null list passed to setList.
		if (items != null) {
			this.items = items;
		}
		inflater = LayoutInflater.from(context);
		
		mImageLoader = ImageLoader.getInstance();
		int defaultImgId = R.drawable.user_pic;
		// user_pic is shown while loading, for an empty URL and on failure. resetViewBeforeLoading
		// clears a recycled row's old avatar before the new one loads.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(defaultImgId)
				.showImageForEmptyUri(defaultImgId)
				.showImageOnFail(defaultImgId).cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading().build();	}

	public void setWhereFrom(int whereFrom) {
		this.whereFrom = whereFrom;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * The caller's list is kept by reference, and neither setList nor addData notifies the list
	 * view.
	 */
	public void setList(List<Song> items) {
		this.items = items;
	}

	public void addData(List<Song> items) {
		this.items.addAll(items);
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item, null, false);
			holder = new ViewHolder();
			holder.user = (TextView) convertView.findViewById(R.id.user_id);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.song = (TextView) convertView.findViewById(R.id.song_title);
			holder.imageview = (CircleImageView) convertView
					.findViewById(R.id.song_image);
			holder.current = convertView.findViewById(R.id.current);

			holder.nice_no = (TextView) convertView.findViewById(R.id.nice_no);
			holder.collection_no = (TextView) convertView
					.findViewById(R.id.collect_no);
			holder.listen_count = (TextView) convertView
					.findViewById(R.id.listen_count);

			holder.bottom_info = (LinearLayout) convertView
					.findViewById(R.id.bottom_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Song song = items.get(position);

		if (whereFrom == FROM_MAIN) {
			setViewText(holder.user, song.UpUName);
		} else {
			setViewText(holder.user, song.getSingername());
		}
		setViewText(holder.time, song.RateDT);
		setViewText(holder.song, song.getSongName());
		// Both branches are needed because a recycled row may still carry the marker from another
		// position. INVISIBLE keeps the marker's space, so the row layout does not shift.
		if (index == position) {
			holder.current.setVisibility(View.VISIBLE);
		} else {
			holder.current.setVisibility(View.INVISIBLE);
		}

		holder.nice_no.setText(String.valueOf(song.GradeNum));
		holder.collection_no.setText(String.valueOf(song.FavNum));
		holder.listen_count.setText(String.valueOf(song.Click));

		if (holder.imageview != null) {
			loadImage(song, holder);
		}

		// 点击头像跳转到专辑界面
		holder.imageview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Song song = (Song) getItem(position);
				Intent it = new Intent(mContext, AlbumActivity.class);
				it.putExtra("userid", song.UserID);
				mContext.startActivity(it);
			}
		});

		// The views are only ever set to GONE, which stays correct for recycled rows only because
		// hide is never reset.
		if (hide) {
			holder.imageview.setVisibility(View.GONE);
			holder.bottom_info.setVisibility(View.GONE);
		}

		return convertView;

	}

	/**
	 * An empty imgUrl falls back to the default image through showImageForEmptyUri. If the
	 * database lookup throws, displayImage is skipped and the row keeps whatever image it showed
	 * before.
	 */
	private void loadImage(Song song, ViewHolder holder) {
		try {
			String imgUrl = "";
			if (!TextUtils.isEmpty(song.UpUIcon)) {
				imgUrl = song.UpUIcon;
			} else {
				SongTable songTable = DbHelper.getDb(mContext).findFirst(
						Selector.from(SongTable.class).where("song_id", "=",
								song.getSongid()));
				if (songTable != null) {
					imgUrl = songTable.getImg_url();
				}
			}
			mImageLoader.displayImage(imgUrl, holder.imageview,
					mDisplayImageOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty content clears the text, so a recycled row never shows the previous song's
	 * value.
	 */
	private void setViewText(TextView view, String content) {
		if (view != null) {
			if (content == null || "".equals(content)) {
				view.setText("");
			} else {
				view.setText(content);
			}
		}
	}

	public void hideOther() {
		hide = true;
	}
}
