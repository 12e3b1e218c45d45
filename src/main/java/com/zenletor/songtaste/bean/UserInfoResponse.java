/*
 * Adds nothing to the inherited code and message fields.
 */
package com.zenletor.songtaste.bean;

public class UserInfoResponse extends BaseResponse{

}
