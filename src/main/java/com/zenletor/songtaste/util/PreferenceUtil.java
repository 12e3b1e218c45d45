/*
 * Wraps one private preferences file in static typed getters and setters that share a single
 * editor, which init creates. A put only goes into that editor and reaches the file when commit is
 * called, so a batch of puts is saved together. Any call before init fails, because both fields
 * are still null.
 */
package com.zenletor.songtaste.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences behind static getters and setters; init runs once, from the
 * Application. Values put are saved by commit().
 */
public class PreferenceUtil {
	private static SharedPreferences sPreferences;
	private static SharedPreferences.Editor sEditor;

	public static void init(Context context) {
		sPreferences = context.getSharedPreferences("songtaste", Context.MODE_PRIVATE);
		sEditor = sPreferences.edit();
	}

	/**
	 * Returns null when the key is absent.
	 */
	public static String get(String key) {
		return sPreferences.getString(key, null);
	}

	public static String get(String key, String defValue) {
		return sPreferences.getString(key, defValue);
	}

	public static boolean get(String key, boolean defValue) {
		return sPreferences.getBoolean(key, defValue);
	}

	public static int get(String key, int defValue) {
		return sPreferences.getInt(key, defValue);
	}

	public static long get(String key, long defValue) {
		return sPreferences.getLong(key, defValue);
	}

	public static void put(String key, String value) {
		sEditor.putString(key, value);
	}

	public static void put(String key, boolean value) {
		sEditor.putBoolean(key, value);
	}

	public static void put(String key, int value) {
		sEditor.putInt(key, value);
	}

	public static void put(String key, long value) {
		sEditor.putLong(key, value);
	}

	/**
	 * commit writes synchronously on the calling thread.
	 */
	public static void commit() {
		sEditor.commit();
	}
}
