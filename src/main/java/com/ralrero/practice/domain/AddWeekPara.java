/*
 * Parameters for posting a weekly note: the identity fields are fixed at construction, and
 * content, sysId and userName are set afterwards and stay null until then.
 */
package com.ralrero.practice.domain;

/**
 * 发布周记的参数
 */
public class AddWeekPara {
	private String userId;
	private String uNumber;
	private String teacherId;
	private String content;
	private String sysId;
	private String userName;

	public AddWeekPara(String userId, String uNumber, String teacherId) {
		this.userId = userId;
		this.uNumber = uNumber;
		this.teacherId = teacherId;
	}
	
	public String getUserId() {
		return userId;
	}
	public String getuNumber() {
		return uNumber;
	}
	public String getTeacherId() {
		return teacherId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSysId() {
		return sysId;
	}
	public void setSysId(String sysId) {
		this.sysId = sysId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
}
