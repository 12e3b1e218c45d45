package com.zenletor.songtaste.constant;

import android.os.Environment;

import java.io.File;

public class FileConstants {
	
	public static final String SDCARD_PATH = getSdcardPath();
	public static final String SDCARD_PATH_SONG_TASTE = SDCARD_PATH+"/songtaste/";
	public static final String SONG_BUFFER_DIR = SDCARD_PATH_SONG_TASTE + "song.buffer";

	public static String getSdcardPath(){
		File sdDir = null;
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());//判断sd卡是否存在
		if(sdCardExist)   
		{                               
			sdDir = Environment.getExternalStorageDirectory();//获取跟目录
		}
		// Without a mounted card the path is still the card's, and its files work again once mounted.
		return (sdDir != null ? sdDir : Environment.getExternalStorageDirectory()).getAbsolutePath();
	}
}
