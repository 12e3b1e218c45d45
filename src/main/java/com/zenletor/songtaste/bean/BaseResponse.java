/*
 * Carries the code and message fields that three reply classes inherit.
 */
package com.zenletor.songtaste.bean;

public class BaseResponse {
	public int code;
	public String msg;
	
}
