/*
 * A code plus a nested name, id and avatar record.
 */
package com.zenletor.songtaste.bean;

public class CheckLoginResultResponse {
	public int code;
	public LoginInfo data;
	public class LoginInfo {

		public String name;
		public long uid;
		public String avatar_small;
		public String avatar_big;
		/**
		 * Joins name and uid with no separator, so abc and 5 give abc5.
		 */
		@Override
		public String toString() {
			return name + uid;
		}
	}

}
