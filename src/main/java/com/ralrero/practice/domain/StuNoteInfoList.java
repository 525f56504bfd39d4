/*
 * Serializable wrapper that pairs a list of StuNoteInfo with a stored count.
 */
package com.ralrero.practice.domain;

import java.io.Serializable;
import java.util.ArrayList;

public class StuNoteInfoList implements Serializable {
	private ArrayList<StuNoteInfo> noteList;
	private int listSize;

	public StuNoteInfoList(){
		
	}
	
	public StuNoteInfoList(ArrayList<StuNoteInfo> noteList){
		this.noteList = noteList;
		// A null list throws a NullPointerException here.
		this.listSize = this.noteList.size();
	}
	
	public int getListSize() {
		return listSize;
	}

	/**
	 * Recounts from the list; the count otherwise goes stale when the list returned by getNoteList
	 * is changed, and is kept as it was if the list is null.
	 */
	public void setListSize() {
		if(this.noteList != null)
			this.listSize = this.noteList.size();
	}

	public ArrayList<StuNoteInfo> getNoteList() {
		return noteList;
	}
}
