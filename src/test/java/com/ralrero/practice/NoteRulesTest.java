/*
 * Drives the student and teacher note screens under Robolectric through their refusals and failure
 * paths: a note that is too short, a note or edit the server does not take, a scored note that
 * cannot be edited, a stale cached list paged back in, and a teacher reading stored notes with the
 * server stopped. Each test logs in through the AppTest and NoteJobsTest helpers, opens the note
 * tab and waits on the list adapter before it clicks. StubServer.stop() is called partway through,
 * so the steps before it succeed and the steps after it reach the failure toasts.
 */
package com.ralrero.practice;

import static com.ralrero.practice.NoteJobsTest.row;
import static com.ralrero.practice.NoteJobsTest.studentNotes;
import static com.ralrero.practice.NoteJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBApplication;
import com.ralrero.practice.util.Accent;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The rules and error paths the note jobs rest on. */
public class NoteRulesTest extends AppTest {

	/**
	 * Logs the user in with the shared test password and opens the note tab. It returns only once
	 * the list adapter holds exactly 4 rows, so callers can click rows without racing the load.
	 */
	static TabStuNote myNotes(String id) {
		MainActivity main = next(login(id, "123456", Welcome.class), MainActivity.class);
		TabStuNote notes = tab(main, "note", TabStuNote.class);
		ListView lv = (ListView) notes.findViewById(R.id.lv_stu_note);
		waitFor(() -> lv.getAdapter().getCount() == 4);
		return notes;
	}

	@Test
	public void noteUnderTwentyCharactersOrRefusedIsToldAndStays() {
		TabStuNote notes = myNotes("2001");
		notes.findViewById(R.id.iv_stu_note_add).performClick();
		StuNote_Add add = next(notes, StuNote_Add.class);
		// The raw text is 23 characters long, so it is refused only if the surrounding spaces are
		// left out of the count.
		type(add, R.id.et_stu_note_add_content, "  第三周写了订单模块的接口和单元测试。  "); // 19 characters and spaces
		add.findViewById(R.id.stu_note_detail_content_add).performClick();
		assertEquals("字数太少，请输入", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// The server still holds only the two notes 2001 already had, read back through
		// Accent.getWeekly's "new" list, so the refused note was never sent.
		assertEquals(2, new Accent().getWeekly(new ArrayList<>(), "0", "2001", "1").get("new").size());
		// a note the server does not take is told too
		StubServer.stop();
		// This text passes the length rule, so the click now reaches the network and fails there.
		type(add, R.id.et_stu_note_add_content, "第三周完成了订单模块的接口开发，并补写了单元测试。");
		add.findViewById(R.id.stu_note_detail_content_add).performClick();
		// The request runs in the background, so the toast is polled for rather than read at once.
		waitFor(() -> "添加失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
	}

	@Test
	public void studentPagesThroughTwelveNotesOnceEachNewestFirst() {
		// Writes weeks 3 to 12 for 2001 on the server, making twelve notes in all; the list shows
		// them in 14 adapter rows.
		for (int i = 3; i <= 12; i++)
			NoteJobsTest.write("2001", "第" + i + "周跟着项目组完成了分配的开发任务，并整理了本周的工作记录。");
		MainActivity main = next(login("2001", "123456", Welcome.class), MainActivity.class);
		TabStuNote notes = tab(main, "note", TabStuNote.class);
		ListView lv = (ListView) notes.findViewById(R.id.lv_stu_note);
		waitFor(() -> lv.getAdapter().getCount() == 14);
		// an hour later the cached list is stale: the newest page comes from the device, the rest on scrolling down
		assertTrue(notes.getFileStreamPath(DBApplication.FLAG_MY_NOTELIST + "2001")
				.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000));
		ListView again = (ListView) tab(main, "note", TabStuNote.class).findViewById(R.id.lv_stu_note);
		// Only 7 rows show until the list is scrolled.
		waitFor(() -> again.getAdapter().getCount() == 7);
		NoteJobsTest.nextPage(again, 14); // the server sends all the older ones
		// Reads tv_stu_note_week in every row and checks that each of the twelve weeks appears
		// once, newest first.
		NoteJobsTest.twelveNotesNewestFirst(again, R.id.tv_stu_note_week);
	}

	@Test
	public void onlyNotesScoredBelowSixCanBeEdited() {
		// Scores note 100001 (week 1) with 8 on the server before login, so the list loads it as
		// already scored.
		NoteJobsTest.comment("2001", "100001", "很好", "8");
		TabStuNote notes = myNotes("2001");
		ListView lv = (ListView) notes.findViewById(R.id.lv_stu_note);
		lv.performItemClick(row(lv, 1), 1, 1);
		StuNote_Detail detail = next(notes, StuNote_Detail.class); // week 2, not scored
		detail.findViewById(R.id.stu_note_detail_next).performClick(); // week 1, scored 8
		assertEquals("第1周周记", text(detail, R.id.tv_stu_note_detail_title));
		detail.findViewById(R.id.stu_note_detail_content_edit).performClick();
		assertEquals("当前周记已合格，不须再编辑", ShadowToast.getTextOfLatestToast());
		// No edit screen was started for the scored note.
		assertNull(shadowOf(detail).getNextStartedActivity());
		detail.findViewById(R.id.stu_note_detail_front).performClick(); // back to week 2
		// its text not kept here and the server out of reach: the text typed instead is still sent
		CommonDBO.updateNote("", "", "100002");
		StubServer.stop();
		detail.findViewById(R.id.stu_note_detail_content_edit).performClick();
		StuNote_Add edit = next(detail, StuNote_Add.class);
		// The edit screen stays usable after the fetch fails, so the typed text can still be
		// submitted.
		waitFor(() -> "获取失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		type(edit, R.id.et_stu_note_add_content, "第二周参加了需求评审，独立完成了登录页面的界面和接口联调。");
		edit.findViewById(R.id.stu_note_detail_content_add).performClick();
		waitFor(() -> "编辑失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void teacherWithTheServerDownSeesStoredNotesAndIsToldACommentFailed() {
		// 9001 logs in as a teacher; on the first visit the student's notes come from the server.
		MainActivity main = next(login("9001", "123456", Welcome.class), MainActivity.class);
		TabTeacherNote tab = tab(main, "note", TabTeacherNote.class);
		Tea_stuNoteActivity list = studentNotes(tab, "李明");
		ListView lv = (ListView) list.findViewById(R.id.lv_teacher_stunote);
		waitFor(() -> lv.getAdapter().getCount() == 4);
		list.finish();
		// Finishing the list and deleting its cache file leaves only the stored notes for the next
		// visit, because the server is stopped straight after.
		assertTrue(list.getFileStreamPath(DBApplication.FLAG_STU_NOTELIST + "2001").delete());
		StubServer.stop();
		Tea_stuNoteActivity stored = studentNotes(tab, "李明");
		ListView again = (ListView) stored.findViewById(R.id.lv_teacher_stunote);
		// All 4 rows are there as soon as the screen opens, with no waitFor and no network.
		assertEquals(4, again.getAdapter().getCount());
		assertEquals("第2周周记", text(row(again, 1), R.id.tv_teacher_stunote_week));
		again.performItemClick(row(again, 1), 1, 1);
		Tea_stuNoteContent content = next(stored, Tea_stuNoteContent.class);
		content.findViewById(R.id.stu_note_detail_content_edit).performClick();
		Tea_stuNoteComment comment = next(content, Tea_stuNoteComment.class);
		type(comment, R.id.et_testunote_comment, "写得具体");
		comment.findViewById(R.id.bt_testunote_comment_save).performClick();
		waitFor(() -> "上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed upload the comment screen stays open.
		assertFalse(comment.isFinishing());
	}
}
