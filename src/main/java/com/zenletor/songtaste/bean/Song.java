/*
 * One song row as mapped from JSON list replies, plus a second set of lowercase id and name
 * fields; each getter prefers the first set and falls back to the second.
 */
package com.zenletor.songtaste.bean;

import android.text.TextUtils;

public class Song {
	public int ID;//歌曲ID
	public String Name;//歌名
	public String Singer;
	public String UpUName;
	public int UserID;//推荐用户ID
	public int GradeNum;//歌曲评分
	public int FavNum;//喜欢人数
	public int Click;//点击次数
	public String RateDT;//介绍日期
	public String UpUIcon;//用户图标
	public int RateUID;//评论用户ID
	public String RateUName;//评论用户名
	public int DevType;
	//数据库查询参数
	public int songid;
	public String songname;
	public String singername;
	
	/**
	 * A positive ID wins, else a positive songid, else 0.
	 */
	public int getSongid(){
		if(ID>0){
			return ID;
		} else if(songid>0){
			return songid;
		} else {
			return 0;
		}
	}
	
	/**
	 * Non-empty Name, else songname, else the empty string, so never null.
	 */
	public String getSongName(){
		if(!TextUtils.isEmpty(Name)){
			return Name;
		} else if(!TextUtils.isEmpty(songname)){
			return songname;
		} else {
			return "";
		}
	}
	
	/**
	 * Same fallback order for the singer.
	 */
	public String getSingername(){
		if(!TextUtils.isEmpty(Singer)){
			return Singer;
		} else if(!TextUtils.isEmpty(singername)){
			return singername;
		} else {
			return "";
		}
	}

}
