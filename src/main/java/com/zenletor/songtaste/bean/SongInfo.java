/*
 * Plain song record joining local file fields with url, duration, bitrate, size and error fields.
 */
package com.zenletor.songtaste.bean;

public class SongInfo {
	
	public int id;
	public String saveName;
	public String filePath;
	public int iscollection;
	
	public String songName;
	public String singerNname;
	public int code;
	public String url;
	public double duration;
	public int bitrate;
	public int size;
	public int err;

}
