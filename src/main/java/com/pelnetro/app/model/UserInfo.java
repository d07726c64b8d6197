/*
 * Common shape for a user field that can be read and updated by user id.
 */
package com.pelnetro.app.model;

public abstract class UserInfo {
	
	public abstract String getInfo();
	
	public abstract int updateInfo(int userId, String info);
}
