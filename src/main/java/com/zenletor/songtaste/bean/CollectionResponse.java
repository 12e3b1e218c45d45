/*
 * One page of songs plus two totals; data starts as an empty list.
 */
package com.zenletor.songtaste.bean;

import java.util.ArrayList;
import java.util.List;

public class CollectionResponse {
	public int code;
	public int page;
	public int collection_total;//TA 的收藏总数
	public int support_total;//TA的赞总数
	public List<Song> data = new ArrayList<Song>();
}
