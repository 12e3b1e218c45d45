/*
 * A song page parsed by MainFragment; data starts as an empty list.
 */
package com.zenletor.songtaste.bean;

import java.util.ArrayList;
import java.util.List;

public class SongListResponse{
	public int code;
	public int n;
	public List<Song> data = new ArrayList<Song>();

}
