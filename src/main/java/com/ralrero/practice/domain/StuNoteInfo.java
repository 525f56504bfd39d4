/*
 * Represents one weekly note: author, title, content, score and two timestamps as strings, plus a
 * count of unread pushes. showTime picks the date part shown in lists. equals and hashCode compare
 * noteId alone, so sets and maps of notes de-duplicate by noteId.
 */
package com.ralrero.practice.domain;

import java.io.Serializable;

/**
 * 周记信息，按 noteId 判断是否同一篇
 */
public class StuNoteInfo implements Serializable {
	private String userId;
	private String noteId;
	private String title;
	private String content;
	private String score;
	private String time;
	private String lastTime;
	// 未读的推送条数
	private int unReadCount;

	public StuNoteInfo() {
		
	}
	
	public StuNoteInfo(String userId, String noteId, String title,
			String content, String score, String time, String lastTime) {
		this.userId = userId;
		this.noteId = noteId;
		this.title = title;
		this.content = content;
		this.score = score;
		this.time = time;
		this.lastTime = lastTime;
	}
	
	/**
	 * 列表中显示的日期：取创建时间(没有时取最后修改时间)的日期部分
	 */
	public String showTime() {
		// An empty or null time falls back to lastTime; for example, time "" and lastTime "day
		// hh:mm" give "day".
		String t = (time != null && time.length() > 0) ? time : lastTime;
		if (t == null) {
			return "";
		}
		// Cuts at the first space; a string with no space, or one starting with a space, is
		// returned whole.
		int i = t.indexOf(' ');
		return i > 0 ? t.substring(0, i) : t;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StuNoteInfo)) {
			return false;
		}
		// All other fields, unReadCount included, are ignored, and two notes with null noteIds are
		// equal.
		String id = ((StuNoteInfo) o).noteId;
		return noteId == null ? id == null : noteId.equals(id);
	}
	
	@Override
	public int hashCode() {
		// Hashes only noteId so it agrees with equals; a null noteId hashes to 0.
		return noteId == null ? 0 : noteId.hashCode();
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getNoteId() {
		return noteId;
	}
	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getScore() {
		return score;
	}
	public void setScore(String score) {
		this.score = score;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	public int getUnReadCount() {
		return unReadCount;
	}
	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}
}
