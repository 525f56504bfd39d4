/*
 * Holds one comment on a student's weekly note as plain strings, with the score kept as a string
 * too. The five-argument constructor fills what a new comment supplies and leaves commentId and
 * time null until their setters are called.
 */
package com.ralrero.practice.domain;

/**
 * 周记评论
 */
public class CommentInfo {
	private String commentId;
	private String userId;
	private String noteId;
	private String content;
	private String score;
	private String title;
	private String time;

	public CommentInfo() {
		
	}
	
	/**
	 * Fills every field except commentId and time, which have setters here but no getters.
	 */
	public CommentInfo(String userId, String noteId, String content,
			String score, String title) {
		this.userId = userId;
		this.noteId = noteId;
		this.content = content;
		this.score = score;
		this.title = title;
	}
	
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}
	public String getUserId() {
		return userId;
	}
	public String getNoteId() {
		return noteId;
	}
	public void setNoteId(String noteId) {
		this.noteId = noteId;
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
	public String getTitle() {
		return title;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
