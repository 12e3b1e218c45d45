/*
 * Adds a nested record of name, id and two avatar addresses.
 */
package com.zenletor.songtaste.bean;

public class CheckBindResponse extends BaseResponse{
	public BindInfo data;
	public class BindInfo {

		public String name;
		public long uid;
		public String avatar_small;
		public String avatar_big;
	}
	
}
