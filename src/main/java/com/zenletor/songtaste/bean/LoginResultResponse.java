/*
 * Plain reply fields; ecode starts at -1 and keeps it unless set.
 */
package com.zenletor.songtaste.bean;

public class LoginResultResponse {
public int ecode = -1;
public long dmid;
public String nick;
}
