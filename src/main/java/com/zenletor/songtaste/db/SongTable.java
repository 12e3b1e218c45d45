package com.zenletor.songtaste.db;

/**
 * A downloaded song: one row of the song table, keyed by id; DbUtils maps each field to the column
 * of the same name.
 */
public class SongTable {
	private int id;
	private int song_id;
	private String song_url;
	private String img_url;
	private String filePath;
	private String singer_name;
	private String song_name;
	private long play_time;

	public int getSong_id() {
		return song_id;
	}

	public void setSong_id(int song_id) {
		this.song_id = song_id;
	}

	public void setSong_url(String song_url) {
		this.song_url = song_url;
	}

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSinger_name() {
		return singer_name;
	}

	public void setSinger_name(String singer_name) {
		this.singer_name = singer_name;
	}

	public String getSong_name() {
		return song_name;
	}

	public void setSong_name(String song_name) {
		this.song_name = song_name;
	}

	public void setPlay_time(long play_time) {
		this.play_time = play_time;
	}
}
