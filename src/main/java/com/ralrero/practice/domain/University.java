/*
 * Plain holder for a university's number, name and group, all strings; the accessors use the
 * lowercase-u style (getuNumber) that UserInfo also uses.
 */
package com.ralrero.practice.domain;

public class University {
	private String uNumber;
	private String uName;
	private String uGroup;

	public String getuNumber() {
		return uNumber;
	}
	public void setuNumber(String uNumber) {
		this.uNumber = uNumber;
	}
	public String getuName() {
		return uName;
	}
	public void setuName(String uName) {
		this.uName = uName;
	}
	public String getuGroup() {
		return uGroup;
	}
	public void setuGroup(String uGroup) {
		this.uGroup = uGroup;
	}
}
