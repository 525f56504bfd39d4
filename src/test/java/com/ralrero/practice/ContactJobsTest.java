/*
 * Drives the contact tab as a user would: the list with its letter index, groups, search, adding
 * and accepting friends, starring, deleting and group membership. Each test logs in through
 * contacts and keeps MainActivity in main, so later steps can rebuild the contact tab and see
 * reloaded data. The assertions rest on the users, friends and groups StubServer holds for 2001,
 * 2004 and 9001. The static helpers row, touchLetter and popup are also used by ContactRulesTest.
 */
package com.ralrero.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.ContactDataUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContactJobsTest extends AppTest {
	/**
	 * Kept from the last contacts call so a test can rebuild a tab after a change and see what it
	 * reloads.
	 */
	MainActivity main;

	/** Logs in (first login: Welcome loads the data), shows the message tab (it starts the push service), then the contact tab. */
	TabContact contacts(String user) {
		// Welcome is expected because AppTest cleared TableLogin, which makes every login in a
		// test a first login.
		main = next(login(user, "123456", Welcome.class), MainActivity.class);
		tab(main, "message", TabMessage.class);
		// The contact radio button is clicked before the tab is built, the way a user switches
		// tabs.
		main.findViewById(R.id.radio_contact).performClick();
		return tab(main, "contact", TabContact.class);
	}

	static Object row(Activity a, int list, int position) {
		return ((ListView) a.findViewById(list)).getItemAtPosition(position);
	}

	static void clickRow(Activity a, int list, int position) {
		ListView lv = (ListView) a.findViewById(list);
		// No row view is passed, and the position doubles as the id, so the list's item listener
		// gets only the position.
		lv.performItemClick(null, position, position);
	}

	static String name(Object user) {
		return ((UserInfo) user).getTrueName();
	}

	/** Touches a letter of an index bar (A..Z, #) as a finger would. */
	static void touchLetter(Activity a, int index, char letter) {
		View bar = a.findViewById(index);
		// Splits the bar's height into 27 equal slots and takes the middle of the letter's slot.
		// For example, 'Z' is slot 25, giving y = 25.5 / 27 of the height. The formula covers
		// A..Z.
		float y = (letter - 'A' + 0.5f) * bar.getHeight() / 27;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point and time make one tap. x = 5 stays inside the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
	}

	static View popup(int id) {
		// Reads the most recently shown popup, so it must be called after the click that opens the
		// wanted popup.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void contactListByLetterWithIndexGroupsAndSearch() {
		TabContact tab = contacts("2001");
		// the new-friend row, the groups, then the friends sorted by letter: 王(W), 张(Z)
		assertEquals(5, ((ListView) tab.findViewById(R.id.lv_contact)).getCount());
		assertEquals("11软件实习班", ((ContactGroup) row(tab, R.id.lv_contact, 1)).getGroupName());
		assertEquals("王老师", name(row(tab, R.id.lv_contact, 3)));
		assertEquals("张华", name(row(tab, R.id.lv_contact, 4)));
		touchLetter(tab, R.id.contact_index, 'Z');
		// Touching Z moves the selection to row 4, the first friend filed under Z.
		assertEquals(4, ((ListView) tab.findViewById(R.id.lv_contact)).getSelectedItemPosition());
		// a group opens with its members, the creator first
		clickRow(tab, R.id.lv_contact, 1);
		ContactGroupInfo group = next(tab, ContactGroupInfo.class);
		AdapterView<?> members = (AdapterView<?>) group.findViewById(R.id.gv_contact_group);
		// Four members, with the creator at position 0.
		assertEquals(4, members.getCount());
		assertEquals("王老师", name(members.getItemAtPosition(0)));
		// search by name, a hit opens the friend
		type(tab, R.id.et_search, "张");
		// Typing alone shows the search list; no submit is needed.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.lv_contact_search).getVisibility());
		assertEquals(1, ((ListView) tab.findViewById(R.id.lv_contact_search)).getCount());
		clickRow(tab, R.id.lv_contact_search, 0);
		assertEquals("张华", ((TextView) next(tab, ContactUserDetail.class).findViewById(R.id.tv_contact_username))
				.getText().toString());
	}

	@Test
	public void addFriendBySearchDetailAndValidation() {
		TabContact tab = contacts("2001");
		tab.findViewById(R.id.ib_contact_add).performClick();
		ContactAddFriend add = next(tab, ContactAddFriend.class);
		// The friend search here is by phone number, and this number finds 赵强.
		type(add, R.id.et_contact_add_num, "13800000005");
		add.findViewById(R.id.bt_contact_addfriend_find).performClick();
		ContactFindDetail found = next(add, ContactFindDetail.class);
		assertEquals("赵强", ((TextView) found.findViewById(R.id.tv_contact_username)).getText().toString());
		Button btn = (Button) found.findViewById(R.id.bt_contact_userinfo_btn);
		btn.performClick();
		((EditText) popup(R.id.et_addfriend_msg)).setText("我是李明");
		popup(R.id.bt_addfriend_send).performClick();
		// The button label changing to 发消息 marks that the add request has been answered.
		waitFor(() -> btn.getText().toString().equals("发消息"));
		// The found user, 2004, is now in the local data with its role.
		assertEquals("学生", CommonDBO.getUserInfo("2004").getRoleName());
		// the other side gets the request when it logs in
		TabContact other = contacts("2004");
		TextView count = (TextView) other.findViewById(R.id.tv_newfriend_count);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("1", count.getText().toString());
	}

	@Test
	public void newFriendRequestAcceptedAndCountCleared() {
		contacts("2004");
		waitForTasks(); // the push client id is bound to 2004
		// 2001 asks; the request reaches 2004 as a push
		new Accent().addFriend("2001", "2004", "我是李明");
		waitFor(() -> CommonDBO.countNewFriend("2004") == 1);
		TabContact tab = tab(main, "contact", TabContact.class);
		TextView count = (TextView) tab.findViewById(R.id.tv_newfriend_count);
		assertEquals("1", count.getText().toString());
		((View) count.getParent()).performClick();
		assertEquals(View.GONE, count.getVisibility());
		ContactNewFriend requests = next(tab, ContactNewFriend.class);
		ListView lv = (ListView) requests.findViewById(R.id.lv_newfriend_list);
		// The row is built straight from the adapter, so the test reads it without a layout pass.
		View item = lv.getAdapter().getView(0, null, lv);
		assertEquals("我是李明", ((TextView) item.findViewById(R.id.tv_newfriend_descrip)).getText().toString());
		item.findViewById(R.id.tv_newfriend_submit).performClick();
		// Accepting is done by a task, so the test waits until the stored request has its isValid
		// set to true.
		waitFor(() -> "true".equals(CommonDBO.getNewFriends("2004").get(0).getIsValid()));
		// The row is built again because the first view was made before the change.
		item = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.VISIBLE, item.findViewById(R.id.tv_newfriend_added).getVisibility());
		// both sides are friends: the list reloaded from the server keeps 李明, the count stays cleared
		tab = tab(main, "contact", TabContact.class);
		waitForTasks();
		// 2004's list, reloaded from the server, now shows 李明 right after the new-friend row.
		assertEquals("李明", name(row(tab, R.id.lv_contact, 1)));
		assertEquals(View.GONE, tab.findViewById(R.id.tv_newfriend_count).getVisibility());
	}

	@Test
	public void friendDetailImportantChatAndDelete() {
		TabContact tab = contacts("2001");
		// Row 4 is 张华, as in the first test.
		clickRow(tab, R.id.lv_contact, 4);
		ContactUserDetail detail = next(tab, ContactUserDetail.class);
		detail.findViewById(R.id.bt_contact_userinfo_detail).performClick();
		popup(R.id.bt_contact_star).performClick();
		// The star mark appears only after the server answers, hence the wait.
		waitFor(() -> detail.findViewById(R.id.tv_contact_star).getVisibility() == View.VISIBLE);
		// the starred friend is listed first
		tab = tab(main, "contact", TabContact.class);
		waitForTasks();
		// Rebuilt after the change, the list now has 张华 first, ahead of the other friends.
		assertEquals("张华", name(row(tab, R.id.lv_contact, 1)));
		detail.findViewById(R.id.bt_contact_userinfo_btn).performClick();
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is opened with 张华's user id as the contact extra.
		assertEquals("2002", chat.getStringExtra("contact"));
		// delete
		clickRow(tab, R.id.lv_contact, 1);
		ContactUserDetail again = next(tab, ContactUserDetail.class);
		again.findViewById(R.id.bt_contact_userinfo_detail).performClick();
		popup(R.id.bt_contact_delete).performClick();
		// The confirmation is needed and confirmed before deleting goes ahead.
		popup(R.id.bt_normal_ok).performClick(); // 张华 is in a group 李明 made
		// The detail screen finishes once the deletion is done, which the test uses as its signal.
		waitFor(again::isFinishing);
		assertTrue(ContactDataUtil.getMyFriend("2001").stream().noneMatch(u -> u.getUserId().equals("2002")));
	}

	@Test
	public void groupInfoRemoveAndAddMember() {
		// 9001 is the login used for the group-editing case.
		TabContact tab = contacts("9001");
		clickRow(tab, R.id.lv_contact, 1);
		ContactGroupInfo group = next(tab, ContactGroupInfo.class);
		AdapterView<?> grid = (AdapterView<?>) group.findViewById(R.id.gv_contact_group);
		assertEquals(6, grid.getCount()); // 4 members, add and delete
		// Position 5 is the delete cell.
		grid.performItemClick(null, 5, 5); // delete mode
		int last = 3; // 陈新 (2003)
		assertEquals("陈新", name(grid.getItemAtPosition(last)));
		View cell = grid.getAdapter().getView(last, null, grid);
		cell.findViewById(R.id.tv_contact_group_delicon).performClick();
		// Removal goes through the server, and then the grid has 3 members plus the two cells.
		waitFor(() -> grid.getCount() == 5);
		grid.performItemClick(null, 4, 4); // one tap on (−) shows the delete marks again
		View marked = grid.getAdapter().getView(1, null, grid);
		assertEquals(View.VISIBLE, marked.findViewById(R.id.tv_contact_group_delicon).getVisibility());
		// the creator's cell has no mark, also in a cell recycled from a marked one
		assertEquals(View.GONE, grid.getAdapter().getView(0, marked, grid).findViewById(R.id.tv_contact_group_delicon)
				.getVisibility());
		// add him again from the friends not in the group
		grid.performItemClick(null, 3, 3);
		// peek leaves the intent queued, so next below can still take it, while pick keeps it for
		// receiveResult.
		Intent pick = shadowOf(group).peekNextStartedActivityForResult().intent;
		MsgAddToGroup add = next(group, MsgAddToGroup.class);
		ListView lv = (ListView) add.findViewById(R.id.lv_choose_contact);
		// Only 陈新 is a friend not in the group.
		assertEquals(1, lv.getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		add.findViewById(R.id.bt_choose_contact_start_chat).performClick();
		waitFor(add::isFinishing);
		assertEquals(5006, shadowOf(add).getResultCode());
		// The result is handed back by hand. The group screen then rebuilds its grid with 陈新,
		// giving 4 members and the two cells again.
		shadowOf(group).receiveResult(pick, 5006, null);
		assertEquals(6, grid.getCount());
	}
}
