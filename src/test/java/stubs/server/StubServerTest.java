package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.AddWeekPara;
import com.ralrero.practice.domain.HttpResult;
import com.ralrero.practice.domain.JSONHandler;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.TMessage;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.push.HttpConnectionUtil;
import com.ralrero.practice.push.MsgChatManager;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.LoginStatusException;
import com.ralrero.practice.util.TimeRender;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own client code against the stand-in server, started in-process on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
	private static final String POLL = "http://127.0.0.1:9080/push/poll?cid=";

	@Before
	public void setUp() throws Exception {
		WebServiceDB.initAll("127.0.0.1", "" + StubServer.start(0));
		CommonDBO.currentId = "2001";
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		UserInfo user = new Accent().Login("2001", "123456");
		assertEquals("2001", user.getUserId());
		assertEquals("9001", user.getTeacherId());
		assertNull(new Accent().Login("2001", "654321"));
		assertNull(new Accent().Login("2003", "")); // not yet activated
	}

	@Test
	public void unknownPathIsReportedAs404() throws Exception {
		WebServiceDB.WebSerLogin = WebServiceDB.WebUserRoot + "Logon";
		try {
			new Accent().Login("2001", "123456");
			fail();
		} catch (LoginStatusException e) {
			assertTrue(e.getMessage().contains("404"));
		}
	}

	@Test
	public void addedWeeklyComesBackFromGetWeekly() throws Exception {
		AddWeekPara para = new AddWeekPara("2001", "10011", "9001");
		para.setContent("这一周在公司完成了订单模块的开发和测试，学到了很多东西。");
		para.setUserName("李明");
		para.setSysId("10011");
		String cid = new Accent().AddWeekly(para).get(DBOperationDB.TABLE_NOTE_NOTEID);
		HashMap<String, ArrayList<StuNoteInfo>> notes = new Accent().getWeekly(new ArrayList<StuNoteInfo>(), "0",
				"2001", "1");
		assertEquals(cid, notes.get("new").get(0).getNoteId());
		assertEquals(para.getContent(), notes.get("new").get(0).getContent());
		String next = new Accent().AddWeekly(para).get(DBOperationDB.TABLE_NOTE_NOTEID);
		assertTrue(Long.parseLong(next) > Long.parseLong(cid));
	}

	@Test
	public void textToBoundFriendIsQueuedForItsClientId() throws Exception {
		assertTrue(MsgChatManager.sendClientId("2002", "cid-2002"));
		assertEquals(0, MsgChatManager.getInstance().sendMessage(text("2002", "你好[smile]"), "2001", "single"));
		JSONArray queued = new JSONArray((String) HttpConnectionUtil.get(POLL + "cid-2002"));
		assertEquals(1, queued.length());
		JSONObject payload = new JSONObject(queued.getString(0));
		assertEquals("msg_txt", payload.getString("type"));
		assertEquals("2002", payload.getString("myUserID"));
		assertEquals("2001", payload.getString("friendID"));
		assertEquals("0", payload.getString("isGroup"));
		assertEquals("你好[smile]", payload.getString("content"));
		assertEquals("[]", HttpConnectionUtil.get(POLL + "cid-2002"));
	}

	@Test
	public void strangerIsRefusedAndUnboundFriendGetsItOffline() throws Exception {
		assertEquals(6, MsgChatManager.getInstance().sendMessage(text("2003", "在吗"), "2001", "single"));
		assertEquals(3, MsgChatManager.getInstance().sendMessage(text("2002", "稍后再看"), "2001", "single"));
		HashMap<String, String> me = new HashMap<String, String>();
		me.put("userID", "2002");
		String url = Accent.compHttpURL(WebServiceDB.ServerIP, WebServiceDB.ServerPort, "communication", "getMsg");
		HttpResult result = Accent.post(url, null, me, new JSONHandler("getMsgResult"));
		assertEquals("0", result.getResult());
		assertEquals("稍后再看", result.getListMap().get(0).get("content"));
		assertEquals("2001", result.getListMap().get(0).get("friendID"));
		assertEquals(0, Accent.post(url, null, me, new JSONHandler("getMsgResult")).getListMap().size());
	}

	private TMessage text(String to, String body) {
		TMessage message = new TMessage("2001", to, "single");
		message.setBody(body);
		message.setTime(TimeRender.getStrDate());
		return message;
	}
}
