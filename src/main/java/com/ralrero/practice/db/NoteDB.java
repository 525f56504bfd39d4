/*
 * Merges note lists for display: one overload adds newly fetched notes at the head or tail of an
 * existing list and swaps in updated notes, and the other appends a batch. Both change the list
 * passed in and return that same list.
 */
package com.ralrero.practice.db;

import com.ralrero.practice.domain.StuNoteInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class NoteDB {

	public static final int ADD_FLAG_UP = 1;

	public static final int ADD_FLAG_DOWN = 2;

	public static String NoteListMaxId = null;

	public static String NoteListMinId = null;

	public static ArrayList<StuNoteInfo> putNoteInto(ArrayList<StuNoteInfo> all,
			HashMap<String, ArrayList<StuNoteInfo>> part, int flag) {
		if (part == null || part.size() == 0) {
			return all;
		}
		// 新增的
		ArrayList<StuNoteInfo> newNote = part.get("new");
		// 更新的
		ArrayList<StuNoteInfo> oldNote = part.get("old");
		if (newNote.size() > 0) {
			switch (flag) {
			case ADD_FLAG_UP:
				// Walking the new notes backwards while inserting at index 0 keeps their order.
				// Example: new [a,b] with all [x] gives [b,x], then [a,b,x].
				for (int i = newNote.size()-1; i > -1; i--) {
					all.add(0, newNote.get(i));
				}
				break;
			case ADD_FLAG_DOWN:
				for (int i = 0; i < newNote.size(); i++) {
					all.add(newNote.get(i));
				}
				break;
			}
		}
		// Once part is non-empty, both its "new" and "old" entries are expected to be present.
		if (oldNote.size() > 0) {
			for (int i = 0; i < oldNote.size(); i++) {
				StuNoteInfo info = oldNote.get(i);
				// Replacement relies on StuNoteInfo equality, since contains and indexOf use
				// equals. An update with no equal element already in the list is dropped.
				if (all.contains(info)) {
					int index = all.indexOf(info);
					all.set(index, info);
				}
			}
		}
		return all;
	}

	public static ArrayList<StuNoteInfo> putNoteInto(
			ArrayList<StuNoteInfo> all, ArrayList<StuNoteInfo> part) {
		if (part == null || part.size() == 0) {
			return all;
		}
		if (part.size() > 0) {
			for (int i = 0; i < part.size(); i++) {
				all.add(part.get(i));
			}
		}
		return all;
	}
}
