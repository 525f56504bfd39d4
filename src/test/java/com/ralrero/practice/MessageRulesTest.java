/*
 * Tests the rules and error paths behind the message jobs under Robolectric. It covers rebuilding
 * state after the process is wiped, chats the server refuses, dropping the network receiver when
 * the message tab closes, sends that never leave the device, and TMessage round trips through a
 * Parcel and the message table. It also checks image loads racing on a reused view. Every test
 * starts from cleared chats and leans on helpers from MessageJobsTest (fixed users, opening chats,
 * friend pushes, offline queues) and AppTest (waiting, typing, tab and next-screen lookup). No
 * test depends on another having run first.
 */
package com.ralrero.practice;

import static com.ralrero.practice.MessageJobsTest.FRIEND;
import static com.ralrero.practice.MessageJobsTest.ME;
import static com.ralrero.practice.MessageJobsTest.chatWith;
import static com.ralrero.practice.MessageJobsTest.friendSends;
import static com.ralrero.practice.MessageJobsTest.main;
import static com.ralrero.practice.MessageJobsTest.messages;
import static com.ralrero.practice.MessageJobsTest.offlineOf;
import static com.ralrero.practice.MessageJobsTest.picture;
import static com.ralrero.practice.MessageJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.igexin.slavesdk.MessageManager;
import com.ralrero.practice.db.ChattingDB;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.TMessage;
import com.ralrero.practice.ui.NetViewCache;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.FileUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths the message jobs rest on. */
public class MessageRulesTest extends AppTest {

	@Before
	public void before() throws Exception {
		// Runs before every test, so counts such as a list of exactly one row start from an empty
		// message list and not from chats another test left behind.
		MessageJobsTest.clearChats();
	}

	@Test
	public void afterARestartAPushFindsTheUserTheServerAndTheEarlierConversations() throws Exception {
		friendSends(MessageJobsTest.GROUP, true, "msg_txt", "大家好", null);
		MainActivity main = main();
		ListView list = (ListView) tab(main, "message", TabMessage.class).findViewById(R.id.lv_message);
		// The group message must be listed before the reset, so that the final count of two proves
		// the earlier conversation was reloaded from storage and not kept in memory.
		waitFor(() -> list.getCount() == 1);
		// the process ends, nothing stays in memory; a push starts it again
		Application app = RuntimeEnvironment.getApplication();
		// Stopping the push service and nulling the current user id, the server address and this
		// user's chat cache copies a cold start, so the push below must rebuild all three by
		// itself.
		MessageManager.getInstance().stopService(app);
		CommonDBO.currentId = null;
		WebServiceDB.ServerIP = null;
		ChattingDB.clearCache(ME);
		MessageManager.getInstance().initialize(app);
		// Lets the background work started by initialize finish, so the push is not sent before
		// the service is ready to take it.
		waitForTasks();
		assertEquals("0", friendSends(ME, false, "msg_txt", "在吗", null));
		// Exactly one unread message from this friend proves the push was stored under the right
		// user and the right friend.
		waitFor(() -> TableMessage.getInstance().countUnRead(ME, FRIEND) == 1);
		assertEquals(2, ((ListView) tab(main, "message", TabMessage.class).findViewById(R.id.lv_message)).getCount());
	}

	@Test
	public void aChatTheServerRefusesAsksForTheFriendAgainOrDropsTheGroup() throws Exception {
		MainActivity main = main();
		// meanwhile 张华 removed me, and the teacher took me out of the class group
		assertTrue(new Accent().DelFriend(FRIEND, ME));
		assertTrue(new Accent().DelUserInGroup(ME, "1001"));
		ChattingActivity chat = chatWith(tab(main, "message", TabMessage.class), "张华");
		type(chat, R.id.et_chatting_text, "在吗");
		chat.findViewById(R.id.btn_chatting_send).performClick();
		waitForTasks();
		// The refused send is expected to open a popup offering to ask for the friend again; the
		// shadow application hands back the latest one.
		PopupWindow ask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(ask.isShowing());
		ask.getContentView().findViewById(R.id.bt_addfriend_send).performClick();
		waitFor(() -> "发送成功，请等待好友验证".equals(ShadowToast.getTextOfLatestToast()));
		ContactGroupInfo info = MessageJobsTest.groupInfo("1001");
		info.findViewById(R.id.btn_contact_group).performClick();
		ChattingActivity group = next(info, ChattingActivity.class);
		type(group, R.id.et_chatting_text, "老师好");
		group.findViewById(R.id.btn_chatting_send).performClick();
		waitFor(() -> "您已不在该群组中，请查询".equals(ShadowToast.getTextOfLatestToast()));
		// A group name of null shows that the local record of the group was dropped after the
		// refusal.
		assertNull(CommonDBO.getGroupInfo("1001").getGroupName());
	}

	@Test
	public void aClosedMessageTabKeepsNoReceiver() throws Exception {
		main();
		Application app = RuntimeEnvironment.getApplication();
		Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// Counting before the tab closes makes the check a difference, unaffected by receivers
		// that main() itself registered.
		int receivers = shadowOf(app).getReceiversForIntent(net).size();
		// a message tab that closes takes its network receiver with it
		Robolectric.buildActivity(TabMessage.class).setup().pause().stop().destroy();
		assertEquals(receivers, shadowOf(app).getReceiversForIntent(net).size());
	}

	@Test
	public void sendsThatDoNotGoOutAndTheServerSetting() throws Exception {
		ChattingActivity chat = chatWith(tab(main(), "message", TabMessage.class), "张华");
		// a press on the talk button under a second is not sent; each press slides from where it starts
		chat.findViewById(R.id.iv_chatting_sound).performClick();
		View talk = chat.findViewById(R.id.iv_chatting_say);
		ImageView recording = (ImageView) chat.findViewById(R.id.iv_chatting_recording);
		// Down, move and up share one y, so neither press slides, and both come at once, well
		// under a second; the second start height checks that the slide is measured from each
		// press's own start.
		for (int y : new int[] { 200, 100 }) {
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
			assertEquals(R.drawable.chat_time_short, shadowOf(recording.getDrawable()).getCreatedFromResId());
			// Waiting for the hint to hide before the next press makes the second pass check a
			// freshly shown hint, not the first one still on screen.
			waitFor(() -> recording.getVisibility() == View.GONE);
		}
		// the server set to an address where nothing answers: the send fails, is told and kept
		LoginSetServer set = Robolectric.buildActivity(LoginSetServer.class).setup().get();
		type(set, R.id.et_loginset_ip, "127.0.0.2");
		// The test relies on the back button storing the typed server address, which the chat then
		// uses on its next send.
		set.findViewById(R.id.bt_login_set_back).performClick();
		// Switches from voice mode back to the keyboard, so the text field and the send button are
		// used.
		chat.findViewById(R.id.iv_chatting_keyboard).performClick();
		type(chat, R.id.et_chatting_text, "在吗");
		chat.findViewById(R.id.btn_chatting_send).performClick();
		waitFor(() -> "消息发送失败".equals(ShadowToast.getTextOfLatestToast()));
		// One row means the failed message stays in the chat instead of being discarded.
		assertEquals(1, messages(chat).getCount());
		// set back, the chat goes to the server again
		set = Robolectric.buildActivity(LoginSetServer.class).setup().get();
		type(set, R.id.et_loginset_ip, "127.0.0.1");
		set.findViewById(R.id.bt_login_set_back).performClick();
		type(chat, R.id.et_chatting_text, "在吗?");
		chat.findViewById(R.id.btn_chatting_send).performClick();
		waitForTasks();
		// The friend's offline queue, newest first, holds this text at index 0, which proves the
		// chat reached the server again once the address was restored.
		assertEquals("在吗?", offlineOf(FRIEND).getJSONObject(0).getString("content"));
	}

	@Test
	public void aMessageWrittenAgainKeepsItsRowAndAParcelKeepsItWhole() {
		TMessage voice = new TMessage(ME, FRIEND, "single");
		voice.setMsgType("msg_voice");
		voice.setFilePath("/sdcard/practice/voice/a.spx");
		// parceled before it is stored: no id yet
		Parcel p = Parcel.obtain();
		voice.writeToParcel(p, 0);
		// The parcel must be rewound to 0 before reading, or createFromParcel would start after
		// the written data.
		p.setDataPosition(0);
		TMessage back = TMessage.CREATOR.createFromParcel(p);
		p.recycle();
		assertNull(back.id);
		assertEquals("/sdcard/practice/voice/a.spx", back.getFilePath());
		// stored after another one, then again with its file name
		TableMessage.getInstance().write(new TMessage(ME, FRIEND, "single"), ME);
		long id = TableMessage.getInstance().write(voice, ME);
		voice.setBody("a.spx");
		// The same id back from the second write means the row was updated in place, not inserted
		// again.
		assertEquals(id, TableMessage.getInstance().write(voice, ME));
		Cursor c = TableMessage.getInstance().readChatMessages(ME, FRIEND, 0);
		// The voice message is the latest row for this pair, so the test expects it last in the
		// cursor.
		c.moveToLast();
		assertEquals("a.spx", TableMessage.readLineTMessage(c).getBody());
		c.close();
	}

	@Test
	public void aReusedImageViewKeepsTheImageItShowsNow() throws Exception {
		// The two sizes differ in width (400 against 70), so the width of the shown bitmap tells
		// which image a view ended up with.
		friendSends(ME, false, "msg_image", null, picture(400, 100));
		friendSends(ME, false, "msg_image", null, picture(70, 70));
		JSONArray sent = offlineOf(ME); // the newest first
		// The first comma-separated part of the content is what loadBitmap is given. The older,
		// wide picture is at index 1 because the queue lists the newest first.
		String wide = sent.getJSONObject(1).getString("content").split(",")[0];
		String square = sent.getJSONObject(0).getString("content").split(",")[0];
		String cache = FileUtil.createCacheFolder(FileUtil.REC_IMAGE);
		ImageView row = new ImageView(RuntimeEnvironment.getApplication());
		NetViewCache.getInstance().loadBitmap("wide", row, cache, wide);
		waitFor(() -> shown(row) != null && shown(row).getWidth() == 400);
		// The square load is started and then overtaken at once: the row is asked for the wide
		// image again while the square one may still be downloading.
		NetViewCache.getInstance().loadBitmap("square", row, cache, square); // still downloading when
		NetViewCache.getInstance().loadBitmap("wide", row, cache, wide); // the row shows another image
		// Waiting for every load lets a late square result land, so the width check below catches
		// it if it replaced the image the row now wants.
		waitForTasks();
		assertEquals(400, shown(row).getWidth());
	}
}
