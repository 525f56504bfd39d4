/*
 * Plain holder for a contact group: its id, display name, the id of the user who created it, and a
 * teacher-group flag. Every field is a string with an unchecked getter and setter, so the flag
 * holds whatever text the caller stores.
 */
package com.ralrero.practice.domain;

public class ContactGroup {
	private String groupId;
	private String groupName;
	private String createId;
	private String isTeacherGroup;

	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getCreateId() {
		return createId;
	}
	public void setCreateId(String createId) {
		this.createId = createId;
	}
	public String getIsTeacherGroup() {
		return isTeacherGroup;
	}
	public void setIsTeacherGroup(String isTeacherGroup) {
		this.isTeacherGroup = isTeacherGroup;
	}
}
