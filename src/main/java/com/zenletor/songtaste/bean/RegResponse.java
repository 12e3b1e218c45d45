/*
 * Plain fields: a numeric error code, sid and an error message.
 */
package com.zenletor.songtaste.bean;

public class RegResponse {
public int dm_error;
public String sid;
public String error_msg;
}
