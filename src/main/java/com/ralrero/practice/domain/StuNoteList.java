/*
 * Plain data holder for a student's id, teacher id, head value and weekly and submitted counts,
 * all stored as strings.
 */
package com.ralrero.practice.domain;

public class StuNoteList {
	private String studentId;
	/**
	 * Counts are held as strings, so callers must parse them before comparing or adding.
	 */
	private String weeklyCount;
	private String submitCount;
	private String teacherId;
	
	private String stuHead;
	
	public String getStudentId() {
		return studentId;
	}
	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}
	public String getWeeklyCount() {
		return weeklyCount;
	}
	public void setWeeklyCount(String weeklyCount) {
		this.weeklyCount = weeklyCount;
	}
	public String getSubmitCount() {
		return submitCount;
	}
	public void setSubmitCount(String submitCount) {
		this.submitCount = submitCount;
	}
	public String getTeacherId() {
		return teacherId;
	}
	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}
	public String getStuHead() {
		return stuHead;
	}
	public void setStuHead(String stuHead) {
		this.stuHead = stuHead;
	}	
}
