/*
 * Puts a bitmap that Picasso has loaded behind a view as its background, wrapping it with the
 * context's resources so it is scaled for the screen density.
 */
package com.zenletor.songtaste.target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A Picasso target that shows the loaded bitmap as the view's background.
 */
public class BackgroundTarget implements Target {

	private final View mView;
	private final Context mContext;

	public BackgroundTarget(View view, Context context) {
		mView = view;
		mContext = context;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		mView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
	}

	/**
	 * A failed load, like a pending one, leaves whatever background the view already had.
	 */
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
