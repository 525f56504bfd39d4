/*
 * Drives the weekly note screens of students and teachers, and the teacher's map of student
 * positions, through the app against a stub server. Helpers log in, wait for push binding, and
 * write notes and comments through Accent as another device would. Rows are read by building fresh
 * adapter views. Tests first put data on the server, then check that pushes, cached lists, paging
 * and pull-to-refresh bring it onto the screen. A test that needs pushes must begin with start,
 * because only start waits until the server knows the device's client id.
 */
package com.ralrero.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBApplication;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.AddWeekPara;
import com.ralrero.practice.domain.CommentInfo;
import com.ralrero.practice.ui.PullToRefreshListView;
import com.ralrero.practice.util.Accent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** The weekly note jobs of students and teachers, and students' positions on the map. */
public class NoteJobsTest extends AppTest {

	/** Logs in (first login: Welcome loads the data); the message tab starts the push service and binds the client id. */
	static MainActivity start(String id) {
		// Welcome is the first screen after login, and next() then takes the MainActivity it
		// opens.
		MainActivity main = next(login(id, "123456", Welcome.class), MainActivity.class);
		tab(main, "message", TabMessage.class);
		// The stub server keeps its client ids in a private static map, read here by reflection;
		// waiting for this user's key ensures later pushes have somewhere to go.
		Map<?, ?> cids = ReflectionHelpers.getStaticField(StubServer.class, "cids");
		waitFor(() -> cids.containsKey(id));
		return main;
	}

	/** The teacher comments on a note from the teacher's own device. */
	static void comment(String student, String noteId, String text, String grade) {
		assertNotNull(new Accent().AddWeeklyComment(new CommentInfo(student, noteId, text, grade, "")));
	}

	/** Waits for the push the server queued to be handled: the app posts its notification. */
	static void notified(String title) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Any posted notification with exactly this content title counts, so earlier unrelated
		// notifications do not matter.
		waitFor(() -> shadowOf(nm).getAllNotifications().stream()
				.anyMatch(n -> title.equals(shadowOf(n).getContentTitle().toString())));
	}

	static View row(ListView lv, int position) {
		// Passing no convertView builds a fresh row each time, so it shows the adapter's current
		// data instead of a recycled, possibly stale view.
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(Activity a, int id) {
		// Searching from the decor view covers the activity's whole window.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void studentSeesNotesWithScoresAndNewCommentCounts() {
		MainActivity main = start("2001");
		comment("2001", "100001", "按时完成，描述清楚", "8");
		notified("您的周记有新的评论：");
		TabStuNote notes = tab(main, "note", TabStuNote.class);
		ListView lv = (ListView) notes.findViewById(R.id.lv_stu_note);
		// Four rows are the header, two notes and the footer, so positions 1 and 2 are the notes,
		// newest first.
		waitFor(() -> lv.getAdapter().getCount() == 4); // header, two notes, footer
		View newest = row(lv, 1), first = row(lv, 2);
		assertEquals("第2周周记", text(newest, R.id.tv_stu_note_week));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.ll_tv_stu_note_state).getVisibility());
		// The newest note has no comments yet, so its count stays hidden while its state label
		// shows.
		assertEquals(View.GONE, newest.findViewById(R.id.tv_stu_note_count).getVisibility());
		assertEquals("第1周周记", text(first, R.id.tv_stu_note_week));
		assertEquals("8", text(first, R.id.tv_stu_note_score));
		assertEquals(View.VISIBLE, first.findViewById(R.id.rl_stu_note_score).getVisibility());
		// The first note carries the one comment just posted, so its count shows 1.
		assertEquals("1", text(first, R.id.tv_stu_note_count));
		assertEquals(View.VISIBLE, first.findViewById(R.id.tv_stu_note_count).getVisibility());
	}

	@Test
	public void studentReadsNoteWithCommentAndScoreAfterThePush() {
		MainActivity main = start("2001");
		comment("2001", "100001", "按时完成，描述清楚", "8");
		// the notification opens the main screen on the note tab
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() > 0);
		// The notification's pending intent holds the intent it would fire; building MainActivity
		// from it stands in for the user tapping the notification.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		MainActivity again = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		assertEquals("note", again.getTabHost().getCurrentTabTag());
		TabStuNote notes = tab(again, "note", TabStuNote.class);
		ListView lv = (ListView) notes.findViewById(R.id.lv_stu_note);
		waitFor(() -> lv.getAdapter().getCount() == 4);
		// Position 2 is the first-week note, the one that was commented on.
		lv.performItemClick(row(lv, 2), 2, 2);
		StuNote_Detail detail = next(notes, StuNote_Detail.class);
		assertEquals("第1周周记", text(detail, R.id.tv_stu_note_detail_title));
		String page = get(shadowOf((WebView) detail.findViewById(R.id.wv_note_detail)).getLastLoadedUrl());
		assertTrue(page.contains("评语：按时完成，描述清楚（8分"));
		// A freshly built row has its count hidden after the detail was opened, so opening a note
		// marks its comments read.
		assertEquals(View.GONE, row(lv, 2).findViewById(R.id.tv_stu_note_count).getVisibility()); // read now
	}

	@Test
	public void studentWritesSubmitsAndEditsNote() {
		MainActivity main = next(login("2001", "123456", Welcome.class), MainActivity.class);
		TabStuNote notes = tab(main, "note", TabStuNote.class);
		ListView lv = (ListView) notes.findViewById(R.id.lv_stu_note);
		waitFor(() -> lv.getAdapter().getCount() == 4);
		notes.findViewById(R.id.iv_stu_note_add).performClick();
		StuNote_Add add = next(notes, StuNote_Add.class);
		type(add, R.id.et_stu_note_add_content, "第三周完成了订单模块的接口开发，并补写了单元测试。");
		add.findViewById(R.id.stu_note_detail_content_add).performClick();
		waitFor(add::isFinishing);
		// Robolectric does not pass a finished activity's result back by itself, so the result
		// code is handed to the note tab by hand.
		shadowOf(notes).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
		// The pause and resume reload the list, which then gains one row: five with header and
		// footer.
		back(notes);
		waitFor(() -> lv.getAdapter().getCount() == 5);
		assertEquals("第3周周记", text(row(lv, 1), R.id.tv_stu_note_week));
		// edit it
		lv.performItemClick(row(lv, 1), 1, 1);
		StuNote_Detail detail = next(notes, StuNote_Detail.class);
		detail.findViewById(R.id.stu_note_detail_content_edit).performClick();
		StuNote_Add edit = next(detail, StuNote_Add.class);
		assertEquals("第3周周记", text(edit, R.id.stu_note_detail_title));
		type(edit, R.id.et_stu_note_add_content, "第三周完成了订单模块的接口开发，补写了单元测试并修复了两个缺陷。");
		edit.findViewById(R.id.stu_note_detail_content_add).performClick();
		waitFor(edit::isFinishing);
		assertEquals("第三周完成了订单模块的接口开发，补写了单元测试并修复了两个缺陷。",
				new Accent().getWeekly("2001", "100003").getContent());
		assertEquals("第三周完成了订单模块的接口开发，补写了单元测试并修复了两个缺陷。",
				CommonDBO.getNoteDetail("100003").getContent());
	}

	/** The screen comes to the front again. */
	static void back(Activity a) {
		// Pausing and then resuming runs the activity's onResume, where the screens under test
		// reload their lists.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
	}

	/** A page of the server, as the app's web view loads it. */
	static String get(String url) {
		// Opens the URL directly, fetching the same page from the stub server that the web view
		// would load.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Wrapping in an unchecked exception keeps callers, including lambdas passed to
			// waitFor, free of checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	/** A note written on the student's own device. */
	static void write(String student, String content) {
		AddWeekPara para = new AddWeekPara(student, "10011", "9001");
		para.setContent(content);
		assertNotNull(new Accent().AddWeekly(para));
	}

	/** The teacher's note tab, and the row of the given student. */
	static int studentRow(ListView lv, String name) {
		// Returns the first row whose student name matches, and fails with that name when no row
		// does.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (name.equals(text(row(lv, i), R.id.tv_teacher_note_stuname)))
				return i;
		throw new AssertionError(name);
	}

	static Tea_stuNoteActivity studentNotes(TabTeacherNote tab, String name) {
		ListView lv = (ListView) tab.findViewById(R.id.lv_teacher_note);
		// The list must hold all three students before it is searched, or the wanted row could
		// still be missing.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		int i = studentRow(lv, name);
		lv.performItemClick(row(lv, i), i, i);
		return next(tab, Tea_stuNoteActivity.class);
	}

	@Test
	public void teacherSeesStudentsWithSubmittedNoteCounts() {
		MainActivity main = next(login("9001", "123456", Welcome.class), MainActivity.class);
		ListView lv = (ListView) tab(main, "note", TabTeacherNote.class).findViewById(R.id.lv_teacher_note);
		waitFor(() -> lv.getAdapter().getCount() == 3);
		assertEquals("2", text(row(lv, studentRow(lv, "李明")), R.id.tv_teacher_note_stunotecount));
		assertEquals("0", text(row(lv, studentRow(lv, "张华")), R.id.tv_teacher_note_stunotecount));
		assertEquals("0", text(row(lv, studentRow(lv, "陈新")), R.id.tv_teacher_note_stunotecount));
	}

	/** Scrolled to the bottom, the list loads its next page. */
	static void nextPage(ListView lv, int count) {
		// A scroll far longer than the list reaches its end whatever the row heights.
		lv.scrollListBy(5000);
		waitFor(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		((PullToRefreshListView) lv).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> lv.getAdapter().getCount() == count);
	}

	/** Rows 1 to 12 (after the header) are the twelve notes, each once, newest first. */
	static void twelveNotesNewestFirst(ListView lv, int week) {
		// Row i should show week 13 - i: row 1 is week 12 and row 12 is week 1. The week parameter
		// is the id of the text view to read.
		for (int i = 1; i <= 12; i++)
			assertEquals("第" + (13 - i) + "周周记", text(row(lv, i), week));
	}

	@Test
	public void teacherPagesRefreshesAndReadsStudentsNotes() {
		// Weeks 3 to 12 added to the student's two existing notes make twelve.
		for (int i = 3; i <= 12; i++)
			write("2001", "第" + i + "周跟着项目组完成了分配的开发任务，并整理了本周的工作记录。");
		MainActivity main = next(login("9001", "123456", Welcome.class), MainActivity.class);
		TabTeacherNote tab = tab(main, "note", TabTeacherNote.class);
		Tea_stuNoteActivity list = studentNotes(tab, "李明");
		ListView lv = (ListView) list.findViewById(R.id.lv_teacher_stunote);
		// Fourteen rows are the header, twelve notes and the footer.
		waitFor(() -> lv.getAdapter().getCount() == 14); // all twelve at the first look
		list.findViewById(R.id.bt_teacher_stunote_back).performClick();
		// an hour later the cached list is stale: the newest page comes first, the rest on scrolling down
		File cache = list.getFileStreamPath(DBApplication.FLAG_STU_NOTELIST + "2001");
		assertTrue(cache.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000));
		Tea_stuNoteActivity again = studentNotes(tab, "李明");
		ListView lv2 = (ListView) again.findViewById(R.id.lv_teacher_stunote);
		// Seven rows are the header, the five notes of the newest page and the footer.
		waitFor(() -> lv2.getAdapter().getCount() == 7);
		nextPage(lv2, 14); // the server sends all the older ones
		twelveNotesNewestFirst(lv2, R.id.tv_teacher_stunote_week);
		// a new note: pulling the list down brings it in on top
		write("2001", "第十三周参与了上线前的联调和回归测试，记录并跟踪了发现的问题。");
		// A pull-down needs the list at its top first; the moves then drag from 10 down to 800 in
		// steps of 50, 50 ms apart, before the release.
		lv2.scrollListBy(-5000);
		waitFor(() -> lv2.getFirstVisiblePosition() == 0);
		long t = SystemClock.uptimeMillis();
		lv2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 50; y <= 800; y += 50)
			lv2.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		lv2.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 10, 800, 0));
		// One more row than before: the new note has been loaded on top.
		waitFor(() -> lv2.getAdapter().getCount() == 15);
		assertEquals("第13周周记", text(row(lv2, 1), R.id.tv_teacher_stunote_week));
		// reading one
		lv2.performItemClick(row(lv2, 2), 2, 2);
		Tea_stuNoteContent content = next(again, Tea_stuNoteContent.class);
		assertEquals("第12周周记", text(content, R.id.tv_stu_note_detail_title));
		String page = get(shadowOf((WebView) content.findViewById(R.id.wv_note_detail)).getLastLoadedUrl());
		assertTrue(page.contains("第12周跟着项目组完成了分配的开发任务"));
	}

	@Test
	public void teacherCommentsAndScoresAndHearsOfNewAndEditedNotes() {
		MainActivity main = start("9001");
		TabTeacherNote tab = tab(main, "note", TabTeacherNote.class);
		Tea_stuNoteActivity list = studentNotes(tab, "李明");
		ListView lv = (ListView) list.findViewById(R.id.lv_teacher_stunote);
		// Without extra notes, four rows are the header, two notes and the footer.
		waitFor(() -> lv.getAdapter().getCount() == 4);
		lv.performItemClick(row(lv, 1), 1, 1);
		Tea_stuNoteContent content = next(list, Tea_stuNoteContent.class);
		content.findViewById(R.id.stu_note_detail_content_edit).performClick();
		Tea_stuNoteComment comment = next(content, Tea_stuNoteComment.class);
		((RatingBar) comment.findViewById(R.id.rb_testunote_comment)).setRating(4);
		// The score shown is twice the star rating: 4 stars give 8.0.
		assertEquals("8.0", text(comment, R.id.tv_testunote_comment_score));
		type(comment, R.id.et_testunote_comment, "需求评审的收获写得具体");
		comment.findViewById(R.id.bt_testunote_comment_save).performClick();
		waitFor(comment::isFinishing);
		// The stored score is the whole number 8, without the decimal the screen shows.
		assertEquals("8", CommonDBO.getNoteDetail("100002").getScore());
		String url = shadowOf((WebView) content.findViewById(R.id.wv_note_detail)).getLastLoadedUrl();
		assertTrue(get(url).contains("评语：需求评审的收获写得具体（8分"));
		// the student writes a new note and edits an old one: both reach the teacher as pushes
		write("2001", "第三周完成了订单模块的接口开发，并补写了单元测试。");
		notified("您有新的周记待评阅：");
		// The update counts as accepted when its reply is anything but the text false.
		assertNotEquals("false", new Accent().updateWeekly("2001", "9001", "100001",
				"第一周在公司熟悉了开发环境和代码规范，修改了两个小问题并写了总结。", "李明", "第1周周记"));
		// Two note pushes for this student: one for the new note, one for the edited note.
		waitFor(() -> CommonDBO.countNotePush("2001") == 2);
		// Bringing the tab back reloads the student list with the new counts.
		back(tab);
		ListView students = (ListView) tab.findViewById(R.id.lv_teacher_note);
		View li = row(students, studentRow(students, "李明"));
		// Three submitted notes (two old, one new), and two pushes waiting to be read.
		assertEquals("3", text(li, R.id.tv_teacher_note_stunotecount));
		assertEquals("2", text(li, R.id.tv_teacher_note_count));
	}

	@Test
	public void studentsSendPositionsAndTeacherSeesThemOnTheMap() {
		// the student's app sends its position once the network is there
		MainActivity student = next(login("2001", "123456", Welcome.class), MainActivity.class);
		tab(student, "message", TabMessage.class);
		// Location permission, an enabled GPS provider and a connectivity broadcast are what start
		// the student's location updates; idling the main looper delivers the broadcast.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) student.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		student.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5431);
		fix.setLongitude(114.0579);
		shadowOf(lm).simulateLocation(fix);
		// The server's search-friend page for the student must report the simulated fix as
		// latitude,longitude before the test moves on.
		waitFor(() -> get(WebServiceDB.WebSerSearchFriend + "2001").contains("\"GPSCode\":\"22.5431,114.0579\""));
		assertTrue(new Accent().sendMyLocation("2002", "22.5531,114.0679", "")); // another student's phone
		// the teacher's map: both students, zoomed to the distance between them (about 1.5 km)
		MainActivity teacher = next(login("9001", "123456", Welcome.class), MainActivity.class);
		TabSetting settings = tab(teacher, "setting", TabSetting.class);
		settings.findViewById(R.id.rl_setting_mylocation).performClick();
		Tea_StuLocation map = next(settings, Tea_StuLocation.class);
		Tea_StuLocation.OverItemT students = (Tea_StuLocation.OverItemT) map.mMapView.getOverlays().get(0);
		assertEquals(15f, map.mMapView.getController().getZoomLevel(), 0f);
		// GeoPoint takes micro-degrees, so 22.5531 becomes 22553100 and 114.0679 becomes
		// 114067900.
		GeoPoint other = new GeoPoint((int) (22.5531 * 1E6), (int) (114.0679 * 1E6));
		// onTap returns true only when the point falls on a marker.
		assertTrue(students.onTap(other, map.mMapView)); // a tap on a student's marker shows who is there
		assertEquals(other, map.mMapView.getPopup().getPoint());
		map.findViewById(R.id.bt_mylocation_send).performClick(); // the list of the students shown
		ListView shown = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.stulocationlist);
		// Two rows, one for each student who sent a position.
		assertEquals(2, shown.getAdapter().getCount());
	}
}
