/*
 * Checks edge rules of the contact screens: group changes pushed to a member, refusals when adding
 * to a group, the header row, a failed star request, a request from an id with no user behind it,
 * and accepting on a profile. The helpers and logins come from a ContactJobsTest instance, whose
 * main field is filled by each contacts call. Every test starts with MainActivity.type cleared, so
 * an assertion on it sees only what that test's own push set.
 */
package com.ralrero.practice;

import static com.ralrero.practice.ContactJobsTest.popup;
import static com.ralrero.practice.ContactJobsTest.touchLetter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.FriendInfo;
import com.ralrero.practice.domain.NewFriendInfo;
import com.ralrero.practice.push.ChatInfoAccess;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.ContactDataUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class ContactRulesTest extends AppTest {
	/**
	 * Used only for its helpers and its main field; its tests do not run from here.
	 */
	final ContactJobsTest jobs = new ContactJobsTest();

	@Before
	public void noPendingType() {
		// MainActivity.type is static and survives from one test to the next.
		MainActivity.type = null;
	}

	static boolean inGroup(String user, String group) {
		// Decides by the local group list of the user, not by asking the server.
		return ContactDataUtil.getMyGroups(user).stream().anyMatch(g -> g.getGroupId().equals(group));
	}

	@Test
	public void memberHearsOfRemovalAndAddition() {
		jobs.contacts("2002");
		waitForTasks(); // the push client id is bound to 2002
		// the creator's client removes 2002 from 实习交流群, then adds him again
		new Accent().DelUserInGroup("2002", "1002");
		// The change reaches 2002 as a push, so the test waits for the local group list to drop
		// 1002.
		waitFor(() -> !inGroup("2002", "1002"));
		assertEquals(ChatInfoAccess.MSG_TYPE_DELGROUP, MainActivity.type);
		new Accent().AddUserToGroup("2002", "1002");
		waitFor(() -> inGroup("2002", "1002"));
		assertEquals(ChatInfoAccess.MSG_TYPE_ADDGROUP, MainActivity.type);
	}

	@Test
	public void addToGroupIndexFollowsTheListAndRefusalsAreReported() {
		jobs.contacts("9001");
		// known here as not in the group, but members on the server
		CommonDBO.deleteFromGroup("1001", "2001");
		CommonDBO.deleteFromGroup("1001", "2003");
		MsgAddToGroup add = Robolectric.buildActivity(MsgAddToGroup.class,
				new Intent().putExtra("message", "1001")).setup().get();
		ListView lv = (ListView) add.findViewById(R.id.lv_choose_contact);
		touchLetter(add, R.id.choose_contact_index, 'L'); // 陈新, 李明
		// Touching L selects row 1, 李明, since 陈新 comes before it at row 0.
		assertEquals(1, lv.getSelectedItemPosition());
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		add.findViewById(R.id.bt_choose_contact_start_chat).performClick();
		waitFor(add::isFinishing);
		// The server refuses 2001, and the toast names the refused id. The screen still finishes
		// with its result code.
		assertEquals("添加失败：2001", ShadowToast.getTextOfLatestToast());
		assertEquals(5006, shadowOf(add).getResultCode());
	}

	@Test
	public void headerRowHasNoLongPress() {
		TabContact tab = jobs.contacts("2001");
		ListView lv = (ListView) tab.findViewById(R.id.lv_contact);
		// Position 0 is the new-friend header. Its long press returns false, so it is not
		// consumed.
		assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0));
	}

	@Test
	public void starFlagStaysWhenTheServerFails() {
		jobs.contacts("2001");
		ContactUserDetail detail = Robolectric.buildActivity(ContactUserDetail.class,
				new Intent().putExtra(DBOperationDB.TABLE_USER_USERID, "2002")).setup().get();
		// The server is stopped after the screen loaded, so only the star request fails.
		StubServer.stop();
		detail.findViewById(R.id.bt_contact_userinfo_detail).performClick();
		popup(R.id.bt_contact_star).performClick();
		waitFor(() -> "修改失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		detail.findViewById(R.id.bt_contact_userinfo_detail).performClick();
		// The label still offers starring, so the local flag was not set.
		assertEquals("标为星级好友", ((Button) popup(R.id.bt_contact_star)).getText().toString());
	}

	@Test
	public void requestFromAnUnknownUserStillCloses() {
		jobs.contacts("2001");
		NewFriendInfo request = new NewFriendInfo();
		request.setUserId("2001");
		request.setFriendId("x9999");
		request.setIsValid("false");
		request.setIsRead("false");
		request.setDescrip("");
		// The request and the friend row for x9999 exist only in the local data. No user with that
		// id is known.
		CommonDBO.updateNewFriend(request);
		FriendInfo friend = new FriendInfo();
		friend.setUserId("2001");
		friend.setFriendId("x9999");
		friend.setIsValid("false");
		friend.setIsImportant("false");
		CommonDBO.updateFriend(friend);
		ContactNewFriend requests = Robolectric.buildActivity(ContactNewFriend.class).setup().get();
		ListView lv = (ListView) requests.findViewById(R.id.lv_newfriend_list);
		// Opening the request asks for that user's details by a task.
		lv.performItemClick(null, 0, 0);
		waitForTasks();
		// The waiting dialog is closed even though no user is found, and the profile screen still
		// opens.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ContactCheakValid.class.getName(),
				shadowOf(requests).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void acceptOnTheProfileThenChat() {
		// Sent before 2004 logs in, so 2004 gets the request with the data fetched at login.
		new Accent().addFriend("2001", "2004", "我是李明");
		jobs.contacts("2004");
		ContactNewFriend requests = Robolectric.buildActivity(ContactNewFriend.class).setup().get();
		((ListView) requests.findViewById(R.id.lv_newfriend_list)).performItemClick(null, 0, 0);
		ContactCheakValid profile = next(requests, ContactCheakValid.class);
		Button btn = (Button) profile.findViewById(R.id.bt_contact_userinfo_btn);
		btn.performClick();
		// The first tap accepts, and the label turns to 发消息 once the server has answered. The
		// second tap then opens the chat.
		waitFor(() -> btn.getText().toString().equals("发消息"));
		btn.performClick();
		Intent chat = shadowOf(profile).getNextStartedActivity();
		assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2001", chat.getStringExtra("contact"));
	}
}
