/*
 * Holds the child views of one list row, so MyListAdapter can reuse them through the row's tag
 * instead of looking them up again.
 */
package com.zenletor.songtaste.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletor.songtaste.widget.CircleImageView;

class ViewHolder {
	TextView user;
	TextView time;
	TextView song;
	CircleImageView imageview;
	View current;

	LinearLayout bottom_info;
	TextView nice_no;
	TextView collection_no;
	TextView listen_count;
}
