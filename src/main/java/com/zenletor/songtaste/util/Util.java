package com.zenletor.songtaste.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Locale;

public class Util {

	/**
	 * Seconds as mm:ss, e.g. 125 gives 02:05.
	 */
	public static String transalateTime(long seconds) {
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Bytes in the largest unit that keeps the number at 1 or more, e.g. 1536 gives 1.50KB.
	 */
	public static String convertFileSize(long size) {
		long kb = 1024;
		long mb = kb * 1024;
		long gb = mb * 1024;
		if (size >= gb) {
			return String.format(Locale.US, "%.2fGB", (float) size / gb);
		} else if (size >= mb) {
			return String.format(Locale.US, "%.2fMB", (float) size / mb);
		} else if (size >= kb) {
			return String.format(Locale.US, "%.2fKB", (float) size / kb);
		}
		return size + "B";
	}

	/**
	 * Total length of the files under dir, sub-folders included; 0 for a missing folder.
	 */
	public static long getTotalSizeOfFilesInDir(File dir) {
		if (dir.isFile()) {
			return dir.length();
		}
		long total = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				total += getTotalSizeOfFilesInDir(child);
			}
		}
		return total;
	}

	/**
	 * Deletes dir with everything in it.
	 */
	public static void deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
	}
}
