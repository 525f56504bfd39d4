/*
 * Plain holder for a friend request from userId to friendId, carrying its message text plus
 * validity and read flags as strings. Every field starts null and has an unchecked getter and
 * setter.
 */
package com.ralrero.practice.domain;

public class NewFriendInfo {
	private String userId;
	private String friendId;
	private String descrip;
	private String isValid;
	private String isRead;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getFriendId() {
		return friendId;
	}
	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}
	public String getDescrip() {
		return descrip;
	}
	public void setDescrip(String descrip) {
		this.descrip = descrip;
	}
	public String getIsValid() {
		return isValid;
	}
	public void setIsValid(String isValid) {
		this.isValid = isValid;
	}
	public String getIsRead() {
		return isRead;
	}
	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}
}
