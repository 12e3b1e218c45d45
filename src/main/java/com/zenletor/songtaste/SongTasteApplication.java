/*
 * Sets up the shared preferences and the image loader with default settings when the app process
 * starts, before any activity can use them.
 */
package com.zenletor.songtaste;

import android.app.Application;

import com.zenletor.songtaste.util.PreferenceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class SongTasteApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		PreferenceUtil.init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
