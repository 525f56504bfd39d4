/*
 * Plain holder for one friend link from userId to friendId, with validity and importance flags
 * kept as strings. Fields start null and change only through the setters, which do no checking.
 */
package com.ralrero.practice.domain;

public class FriendInfo {
	private String userId;
	private String friendId;
	private String isValid;
	private String isImportant;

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
	public String getIsValid() {
		return isValid;
	}
	public void setIsValid(String isValid) {
		this.isValid = isValid;
	}
	public String getIsImportant() {
		return isImportant;
	}
	public void setIsImportant(String isImportant) {
		this.isImportant = isImportant;
	}
}
