/*
 * Adds a user id to the inherited code and message fields.
 */
package com.zenletor.songtaste.bean;

public class BindNickResponse extends BaseResponse{
	public long uid;
}
