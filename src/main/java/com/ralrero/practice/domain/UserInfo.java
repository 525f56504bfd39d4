/*
 * Carries a user's profile as a flat set of string fields: identity and contact details, two image
 * references, role, school, class, teacher, employer, address and major. Flags such as isTeacher
 * are strings rather than booleans, so callers compare their text. Every field has a plain getter
 * and setter that do no checking or conversion. The only non-string field is choose, a boolean
 * that starts false.
 */
package com.ralrero.practice.domain;

/**
 * 用户信息，choose 只在选择联系人时用，不存库
 */
public class UserInfo {
	private String userId;
	private String phone;
	private String trueName;
	private String sex;
	private String autograph;
	/**
	 * highImage and smallImage are separate references; neither setter derives one from the other.
	 */
	private String highImage;
	private String smallImage;
	private String roleName;
	/**
	 * Same field name and getuNumber/setuNumber accessor style as University's uNumber.
	 */
	private String uNumber;
	private String gpsCode;
	private String weeklyNumber;
	/**
	 * A string, not a boolean; no value is checked or converted here.
	 */
	private String isTeacher;
	private String roleId;
	private String schoolName;
	private String className;
	private String teacherName;
	/**
	 * Kept apart from teacherName; nothing in this class keeps the two in step.
	 */
	private String teacherId;
	private String company;
	private String address;
	private String major;
	private String sysId;
	/**
	 * Starts false for each new instance and changes only through setChoose.
	 */
	private boolean choose;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getTrueName() {
		return trueName;
	}
	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getAutograph() {
		return autograph;
	}
	public void setAutograph(String autograph) {
		this.autograph = autograph;
	}
	public String getHighImage() {
		return highImage;
	}
	public void setHighImage(String highImage) {
		this.highImage = highImage;
	}
	public String getSmallImage() {
		return smallImage;
	}
	public void setSmallImage(String smallImage) {
		this.smallImage = smallImage;
	}
	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	public String getuNumber() {
		return uNumber;
	}
	public void setuNumber(String uNumber) {
		this.uNumber = uNumber;
	}
	public String getGpsCode() {
		return gpsCode;
	}
	public void setGpsCode(String gpsCode) {
		this.gpsCode = gpsCode;
	}
	public String getWeeklyNumber() {
		return weeklyNumber;
	}
	public void setWeeklyNumber(String weeklyNumber) {
		this.weeklyNumber = weeklyNumber;
	}
	public String getIsTeacher() {
		return isTeacher;
	}
	public void setIsTeacher(String isTeacher) {
		this.isTeacher = isTeacher;
	}
	public String getRoleId() {
		return roleId;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public String getSchoolName() {
		return schoolName;
	}
	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public String getTeacherName() {
		return teacherName;
	}
	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}
	public String getTeacherId() {
		return teacherId;
	}
	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getMajor() {
		return major;
	}
	public void setMajor(String major) {
		this.major = major;
	}
	public String getSysId() {
		return sysId;
	}
	public void setSysId(String sysId) {
		this.sysId = sysId;
	}
	public boolean isChoose() {
		return choose;
	}
	public void setChoose(boolean choose) {
		this.choose = choose;
	}
}
