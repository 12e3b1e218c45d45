/*
 * Lazily creates one shared xUtils database, ignores later contexts, and enables transactions on
 * every fetch.
 */
package com.zenletor.songtaste.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

public class DbHelper {
	private static DbUtils db=null;
	private DbHelper(){}
	public static DbUtils getDb(Context mContext){
		if(db==null){
			db= DbUtils.create(mContext,"songTaste.db");
		}
		db.configAllowTransaction(true);
		return db;
	}
}
