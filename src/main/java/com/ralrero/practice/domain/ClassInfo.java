/*
 * Mutable bean for one class entry: a school number, class name and id, major name and id, all
 * null until set. The fields match the class_list column constants in DBOperationDB.
 */
package com.ralrero.practice.domain;

public class ClassInfo {
	private String uNumber;
	private String className;
	private String classId;
	private String major;
	private String majorId;

	public String getuNumber() {
		return uNumber;
	}
	public void setuNumber(String uNumber) {
		this.uNumber = uNumber;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public String getClassId() {
		return classId;
	}
	public void setClassId(String classId) {
		this.classId = classId;
	}
	public String getMajor() {
		return major;
	}
	public void setMajor(String major) {
		this.major = major;
	}
	public String getMajorId() {
		return majorId;
	}
	public void setMajorId(String majorId) {
		this.majorId = majorId;
	}
}
