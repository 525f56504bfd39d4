/*
 * Runs the message and chat jobs from a real login against StubServer: offline messages, text with
 * emoji, pictures, voice, location, pushed messages, group chat, clearing records and backgrounds.
 * friendSends plays the friend's client by posting straight to the chat service. offlineOf reads
 * what the service holds for a user, so each test can check what the app sent. Every test first
 * empties the chat tables, caches and database listeners, which are statics that would otherwise
 * carry earlier tests' chats into this one.
 */
package com.ralrero.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralrero.practice.db.ChattingDB;
import com.ralrero.practice.db.DataBaseManager;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.db.TableChatRes;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.db.TableSession;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.push.ChatInfoAccess;
import com.ralrero.practice.push.HttpConnectionUtil;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.AudioFileUtil;
import com.ralrero.practice.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The message and chat jobs, from the login on, against the stand-in server. */
public class MessageJobsTest extends AppTest {
	/**
	 * 2001 is 李明, 2002 is 张华 and 1002 is 实习交流群, as the assertions below show.
	 */
	static final String ME = "2001", FRIEND = "2002", GROUP = "1002";

	@Before
	public void before() throws Exception {
		clearChats();
	}

	/** The chat tables and caches are app statics that outlive a test. */
	static void clearChats() throws Exception {
		// chat screens of earlier tests were never destroyed: they would still mark messages read
		Field listeners = DataBaseManager.class.getDeclaredField("listeners");
		// listeners is a private static field of DataBaseManager, so it is reached by reflection
		// and emptied in place.
		listeners.setAccessible(true);
		((List<?>) listeners.get(null)).clear();
		TableMessage.getInstance().clear();
		TableSession.getInstance().clear();
		TableChatRes.getInstance().clear();
		// The chat cache for ME is cleared along with the tables, so a reopened chat does not show
		// rows from an earlier test.
		ChattingDB.clearCache(ME);
	}

	/** The friend's client sends through the chat service as MsgChatManager does; gives its result. */
	static String friendSends(String to, boolean group, String type, String content, File file) throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("myUserId", FRIEND);
		p.put("type", type);
		// The chat service base URL comes from ChatInfoAccess, and the endpoint name is appended
		// to it.
		String base = ChatInfoAccess.WTGeTuiService(), reply;
		// Text goes to toSingle or toList with target and content. A file goes to uploadFile with
		// isGroup set to "1" or "0" and the receiver under groupID or target.
		if (file == null) {
			p.put("target", to);
			p.put("content", content);
			reply = HttpConnectionUtil.<String> post(base + (group ? "toList" : "toSingle"), p);
		} else {
			p.put("isGroup", group ? "1" : "0");
			p.put(group ? "groupID" : "target", to);
			reply = HttpConnectionUtil.<String> postFile(base + "uploadFile", p, file);
		}
		// The tests expect "3" for a message sent before ME has logged in and "0" for one sent
		// while ME is online.
		return new JSONObject(reply).getString("result");
	}

	/** The user's offline messages, as that user's message tab fetches them. */
	static JSONArray offlineOf(String user) throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("userID", user);
		// Builds the getMsg address from the server address AppTest gave WebServiceDB.
		String url = Accent.compHttpURL(WebServiceDB.ServerIP, WebServiceDB.ServerPort, "communication", "getMsg");
		return new JSONObject(HttpConnectionUtil.<String> post(url, p)).getJSONObject("getMsgResult")
				.getJSONArray("ListMsg");
	}

	/** Logs in as ME (first login): MainActivity. */
	static MainActivity main() {
		// The first login in a test goes through Welcome, as AppTest cleared the stored login.
		return next(login(ME, "123456", Welcome.class), MainActivity.class);
	}

	/** Starts a chat the way a user does: "+" on the message tab, start a chat, pick the friend. */
	static ChattingActivity chatWith(TabMessage tab, String name) {
		tab.findViewById(R.id.ib_message_more).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rl_pop_msg_start).performClick();
		MsgChooseContact choose = next(tab, MsgChooseContact.class);
		ListView lv = (ListView) choose.findViewById(R.id.lv_choose_contact);
		for (int i = 0; i < lv.getCount(); i++)
			if (name.equals(((UserInfo) lv.getItemAtPosition(i)).getTrueName()))
				lv.performItemClick(row(lv, i), i, i);
		choose.findViewById(R.id.bt_choose_contact_start_chat).performClick();
		return next(choose, ChattingActivity.class);
	}

	static ListView messages(ChattingActivity chat) {
		return (ListView) chat.findViewById(R.id.lv_chatting_msg_content);
	}

	static View row(AbsListView lv, int position) {
		// Builds a fresh row view from the adapter with no view to reuse, so what it shows
		// reflects the data now.
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void messageListFetchesOfflineMessagesCountsAndSearches() throws Exception {
		// sent while I am offline: the chat service keeps them until the message tab fetches them
		friendSends(GROUP, true, "msg_txt", "大家好", null);
		assertEquals("3", friendSends(ME, false, "msg_txt", "在吗", null));
		friendSends(ME, false, "msg_txt", "明天见", null);
		TabMessage tab = tab(main(), "message", TabMessage.class);
		ListView lv = (ListView) tab.findViewById(R.id.lv_message);
		// The three messages make two conversations, the group's and 张华's.
		waitFor(() -> lv.getCount() == 2);
		View group = row(lv, 0), single = row(lv, 1);
		assertEquals("张华", text(single, R.id.tv_message_name));
		assertEquals("明天见", text(single, R.id.tv_message_content));
		// Both of 张华's messages are unread, and the row shows the last one.
		assertEquals("2", text(single, R.id.tv_message_count));
		assertEquals("大家好", text(group, R.id.tv_message_content));
		assertEquals("1", text(group, R.id.tv_message_count));
		// search by the friend's name and open the conversation found
		type(tab, R.id.et_search, "张");
		ListView found = (ListView) tab.findViewById(R.id.lv_message_search);
		// Typing is enough to swap the main list for the search results.
		assertEquals(View.GONE, lv.getVisibility());
		assertEquals(1, found.getCount());
		found.performItemClick(row(found, 0), 0, 0);
		ChattingActivity chat = next(tab, ChattingActivity.class);
		assertEquals("张华", text(chat.getWindow().getDecorView(), R.id.tv_chatting_title));
	}

	@Test
	public void chatWithAFriendInTextAndEmoji() throws Exception {
		MainActivity main = main();
		ChattingActivity chat = chatWith(tab(main, "message", TabMessage.class), "张华");
		type(chat, R.id.et_chatting_text, "你好");
		chat.findViewById(R.id.iv_chatting_more).performClick();
		chat.findViewById(R.id.btn_more_express).performClick();
		ViewPager pager = (ViewPager) chat.findViewById(R.id.chatting_viewpager);
		GridView faces = null;
		// The first GridView among the pager's children is the first page of faces.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof GridView && faces == null)
				faces = (GridView) pager.getChildAt(i);
		// Face 0 adds [微笑] to the typed text.
		faces.performItemClick(null, 0, 0);
		chat.findViewById(R.id.btn_chatting_send).performClick();
		waitForTasks();
		// The face travels as text: the typed words followed by the face code.
		assertEquals("你好[微笑]", offlineOf(FRIEND).getJSONObject(0).getString("content"));
		// kept in the history, the emoji shown as its picture in the bubble
		TextView bubble = (TextView) row(messages(chat), 0).findViewById(R.id.tv_chatting_content);
		assertEquals(1, messages(chat).getCount());
		ImageSpan[] faceSpans = ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class);
		// The bubble shows a picture span for the face code rather than the code as text.
		assertEquals(0xFF2C53B2, ((BitmapDrawable) faceSpans[0].getDrawable()).getBitmap().getPixel(0, 0));
		chat.findViewById(R.id.bt_chatting_back).performClick();
		ListView list = (ListView) tab(main, "message", TabMessage.class).findViewById(R.id.lv_message);
		// Going back leaves one conversation, with the sent text as its last message.
		assertEquals(1, list.getCount());
		assertEquals("你好[微笑]", text(row(list, 0), R.id.tv_message_content));
	}

	/** A picture file of the given size, as a gallery holds one. */
	static File picture(int w, int h) throws Exception {
		// The name carries the width, so two pictures of the same width share a file.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + w + ".png");
		FileOutputStream out = new FileOutputStream(f);
		// A blank bitmap of the given size, stored as a lossless PNG.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	static Bitmap shown(ImageView v) {
		// Gives null while no bitmap has been set, which the waits below use.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void sendAnImageAndViewOneLarge() throws Exception {
		ChattingActivity chat = chatWith(tab(main(), "message", TabMessage.class), "张华");
		chat.findViewById(R.id.iv_chatting_more).performClick();
		chat.findViewById(R.id.btn_more_album).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The pick is answered with a file URI, as a gallery would return one.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(300, 200))));
		waitForTasks();
		// the friend gets the picture and a small copy through the chat service
		JSONObject sent = offlineOf(FRIEND).getJSONObject(0);
		assertEquals("msg_image", sent.getString("type"));
		// The content holds two comma-separated URLs: the full picture and a smaller copy, 300 and
		// 120 pixels wide here.
		String[] urls = sent.getString("content").split(",");
		assertEquals(300, BitmapFactory.decodeStream(new URL(urls[0]).openStream()).getWidth());
		assertEquals(120, BitmapFactory.decodeStream(new URL(urls[1]).openStream()).getWidth());
		// mine, shown in the chat and large
		row(messages(chat), 0).findViewById(R.id.iv_chatting_image).performClick();
		// The large view of the sent picture shows the full 300-pixel width.
		ImageView large = (ImageView) next(chat, ChattingBigImg.class).findViewById(R.id.iv_chatting_bigimage);
		assertEquals(300, shown(large).getWidth());
		// a photo the camera gives back
		chat.findViewById(R.id.btn_more_photo).performClick();
		IntentForResult shoot = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.getAction());
		shadowOf(chat).receiveResult(shoot.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
		waitForTasks();
		urls = offlineOf(FRIEND).getJSONObject(0).getString("content").split(",");
		assertEquals(80, BitmapFactory.decodeStream(new URL(urls[0]).openStream()).getWidth());
		// one the friend sends: the small copy in the chat, the full one large
		assertEquals("0", friendSends(ME, false, "msg_image", null, picture(400, 100)));
		// Three rows: the two pictures ME sent and the friend's.
		waitFor(() -> messages(chat).getCount() == 3);
		ImageView small = (ImageView) row(messages(chat), 2).findViewById(R.id.iv_chatting_image);
		waitFor(() -> shown(small) != null);
		// The chat row loads the 120-pixel copy; the full 400-pixel picture appears only in the
		// large view.
		assertEquals(120, shown(small).getWidth());
		small.performClick();
		ImageView large2 = (ImageView) next(chat, ChattingBigImg.class).findViewById(R.id.iv_chatting_bigimage);
		waitFor(() -> shown(large2) != null);
		assertEquals(400, shown(large2).getWidth());
	}

	@Test
	public void recordSendAndPlayVoice() throws Exception {
		ChattingActivity chat = chatWith(tab(main(), "message", TabMessage.class), "张华");
		// The counter sits in a one-element array so the lambda can advance it.
		int[] fed = { 0 };
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				// Returns fewer samples than asked near the end, and 0 once 12000 have been fed.
				int n = Math.min(size, 12000 - fed[0]); // 1.5 s of a 500 Hz tone at 8 kHz
				for (int i = 0; i < n; i++, fed[0]++)
					buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * fed[0] / 8000));
				return n;
			}
		});
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte written to any AudioTrack, so the test can count what was played.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			chat.findViewById(R.id.iv_chatting_sound).performClick();
			View talk = chat.findViewById(R.id.iv_chatting_say);
			assertEquals(View.VISIBLE, talk.getVisibility());
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			// Real time passes while the recording task reads the fed samples.
			Thread.sleep(1600);
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			waitForTasks();
			JSONObject sent = offlineOf(FRIEND).getJSONObject(0);
			assertEquals("msg_voice", sent.getString("type"));
			// 1.5 s of samples is shown as 2''.
			assertEquals("2''", text(row(messages(chat), 0), R.id.tv_chatting_voice_length));
			// the length shown, no voice file stays open
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse(fd.getCanonicalPath().endsWith(".spx"));
			// the friend answers with the same voice; it plays here
			File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "answer.spx");
			// The uploaded voice is downloaded so the friend can send back the same audio.
			FileUtil.downLoadFile(sent.getString("content"), voice.getPath(), voice.getName());
			assertEquals("0", friendSends(ME, false, "msg_voice", null, voice));
			waitFor(() -> messages(chat).getCount() == 2);
			View answer = row(messages(chat), 1);
			assertEquals("2''", text(answer, R.id.tv_chatting_voice_length));
			answer.findViewById(R.id.iv_chatting_voice).performClick();
			// 12000 16-bit samples make 24000 bytes for one full playback.
			waitFor(() -> played.size() == 12000 * 2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the clip has ended
			answer.findViewById(R.id.iv_chatting_voice).performClick(); // a tap plays it again
			// A second tap plays all of it again, giving 48000 bytes in total.
			waitFor(() -> played.size() == 12000 * 4);
		} finally {
			// The listener and the record source are process-wide, so they are removed even when
			// an assertion fails.
			ShadowAudioTrack.removeAudioDataListener(listener);
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void sendMyLocationAndOpenOne() throws Exception {
		ChattingActivity chat = chatWith(tab(main(), "message", TabMessage.class), "张华");
		chat.findViewById(R.id.iv_chatting_more).performClick();
		chat.findViewById(R.id.btn_more_location).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The network provider must be enabled for the simulated location to reach the screen.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		MyLocationActivity map = Robolectric.buildActivity(MyLocationActivity.class, pick.intent).setup().get();
		View send = map.findViewById(R.id.bt_mylocation_send);
		// Sending stays disabled until a location has been received.
		assertFalse(send.isEnabled());
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(113.95);
		shadowOf(lm).simulateLocation(here);
		waitFor(send::isEnabled);
		send.performClick();
		assertTrue(map.isFinishing());
		// The map screen's result is passed to the chat by hand, as if the chat had started it.
		shadowOf(chat).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		waitForTasks();
		JSONObject sent = offlineOf(FRIEND).getJSONObject(0);
		assertEquals("msg_position", sent.getString("type"));
		// The content starts with latitude and longitude, followed by further fields.
		assertTrue(sent.getString("content").startsWith("22.54,113.95,"));
		// the friend's position opens on the map
		assertEquals("0", friendSends(ME, false, "msg_position", "31.23,121.47,上海", null));
		waitFor(() -> messages(chat).getCount() == 2);
		row(messages(chat), 1).findViewById(R.id.iv_chatting_image).performClick();
		MyLocationActivity shown = next(chat, MyLocationActivity.class);
		assertEquals("张华的位置", text(shown.getWindow().getDecorView(), R.id.tv_mylocation_title));
		MapView mv = (MapView) shown.findViewById(R.id.mylocation_mapview);
		// The point is in millionths of a degree: 31.23 gives 31230000 and 121.47 gives 121470000.
		assertEquals(new GeoPoint(31230000, 121470000), mv.getPopup().getPoint());
	}

	/** The group's screen, opened with the intent the contact tab sends. */
	static ContactGroupInfo groupInfo(String group) {
		return Robolectric.buildActivity(ContactGroupInfo.class, new Intent(RuntimeEnvironment.getApplication(),
				ContactGroupInfo.class).putExtra(DBOperationDB.TABLE_GROUP_ID, group)).setup().get();
	}

	@Test
	public void pushedChatMessagesAreStoredCountedAndShown() throws Exception {
		MainActivity main = main();
		TabMessage tab = tab(main, "message", TabMessage.class);
		waitForTasks(); // the push client id is bound
		File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.spx");
		FileOutputStream out = new FileOutputStream(voice);
		// The file holds only a Speex header for 8000 Hz, which is enough to send as a voice
		// message.
		out.write(AudioFileUtil.buildSpeexHeader(8000, 0, 1));
		out.close();
		assertEquals("0", friendSends(ME, false, "msg_txt", "你好", null));
		assertEquals("0", friendSends(ME, false, "msg_position", "31.23,121.47,上海", null));
		assertEquals("0", friendSends(GROUP, true, "msg_image", null, picture(50, 50)));
		// Two messages go to ME directly and two to the group, each pair of mixed kinds.
		assertEquals("0", friendSends(GROUP, true, "msg_voice", null, voice));
		// stored and counted as they come: the message tab is told and shows them
		ListView lv = (ListView) tab.findViewById(R.id.lv_message);
		// The pushes arrive one by one, so the wait also covers the group row reaching 2 unread.
		waitFor(() -> lv.getCount() == 2 && "2".equals(text(row(lv, 1), R.id.tv_message_count)));
		// Row 0 is the conversation with 张华, whose last message is a position shown as [位置]. Row 1
		// is the group, whose last is the voice, [语音].
		assertEquals("[位置]", text(row(lv, 0), R.id.tv_message_content));
		assertEquals("2", text(row(lv, 0), R.id.tv_message_count));
		assertEquals("[语音]", text(row(lv, 1), R.id.tv_message_content));
		// read back as unread, the messages and their conversations
		Cursor stored = TableMessage.getInstance().readChatMessages(ME, FRIEND, 0);
		stored.moveToFirst();
		// Messages stored from pushes are kept as unread, and so is their conversation.
		assertFalse(TableMessage.readLineTMessage(stored).isRead());
		stored.close();
		assertFalse(TableSession.getInstance().readAllItems(ME).get(0).isRead());
		// the group chat shows them and they are read
		lv.performItemClick(row(lv, 1), 1, 1);
		ListView shown = messages(next(tab, ChattingActivity.class));
		assertEquals(2, shown.getCount());
		assertEquals(View.VISIBLE, row(shown, 0).findViewById(R.id.iv_chatting_image).getVisibility());
		assertEquals(View.VISIBLE, row(shown, 1).findViewById(R.id.iv_chatting_voice).getVisibility());
		ListView again = (ListView) tab(main, "message", TabMessage.class).findViewById(R.id.lv_message);
		// After the group chat was opened its count is hidden, while 张华's stays at 2.
		assertEquals(View.GONE, row(again, 1).findViewById(R.id.tv_message_count).getVisibility());
		assertEquals("2", text(row(again, 0), R.id.tv_message_count));
	}

	@Test
	public void groupChatAndItsDetail() throws Exception {
		main();
		ContactGroupInfo info = groupInfo(GROUP);
		info.findViewById(R.id.btn_contact_group).performClick();
		ChattingActivity chat = next(info, ChattingActivity.class);
		assertEquals("实习交流群", text(chat.getWindow().getDecorView(), R.id.tv_chatting_title));
		type(chat, R.id.et_chatting_text, "大家好");
		chat.findViewById(R.id.btn_chatting_send).performClick();
		waitForTasks();
		JSONObject got = offlineOf(FRIEND).getJSONObject(0);
		// A group message reaches the friend with isgroup "1" and the group's id.
		assertEquals("1", got.getString("isgroup"));
		assertEquals(GROUP, got.getString("groupID"));
		assertEquals("大家好", got.getString("content"));
		assertEquals(1, messages(chat).getCount());
		chat.findViewById(R.id.iv_chatting_detail).performClick();
		GridView members = (GridView) next(chat, MsgGroupDetail.class).findViewById(R.id.gv_msg_group);
		// The detail lists the two members, 李明 and then 张华.
		assertEquals(2, members.getCount());
		assertEquals("李明", text(row(members, 0), R.id.tv_contact_group_name));
		assertEquals("张华", text(row(members, 1), R.id.tv_contact_group_name));
	}

	@Test
	public void chatInfoClearsRecordsWithTheirFilesAndChangesTheBackground() throws Exception {
		MainActivity main = main();
		ChattingActivity chat = chatWith(tab(main, "message", TabMessage.class), "张华");
		waitForTasks();
		chat.findViewById(R.id.iv_chatting_more).performClick();
		chat.findViewById(R.id.btn_more_album).performClick();
		// The pick intent is taken and answered in one step, sending a 60 by 60 picture.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(60, 60))));
		assertEquals("0", friendSends(ME, false, "msg_image", null, picture(70, 70)));
		waitFor(() -> messages(chat).getCount() == 2);
		ImageView small = (ImageView) row(messages(chat), 1).findViewById(R.id.iv_chatting_image);
		waitFor(() -> shown(small) != null);
		File images = new File(FileUtil.createCacheFolder(FileUtil.REC_IMAGE));
		assertEquals(2, images.list().length); // mine and the small copy of the friend's
		chat.findViewById(R.id.iv_chatting_detail).performClick();
		MsgChatInfo info = next(chat, MsgChatInfo.class);
		GridView users = (GridView) info.findViewById(R.id.gv_msg_chat);
		assertEquals("张华", text(row(users, 1), R.id.tv_contact_group_name));
		info.findViewById(R.id.rl_msg_chat_clear).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing removes the cached picture files as well as the records.
		assertEquals(0, images.list().length);
		assertEquals(0, TableMessage.getInstance().readChatMessages(ME, FRIEND, 0).getCount());
		// With its records gone, the conversation also leaves the message list.
		assertEquals(0, ((ListView) tab(main, "message", TabMessage.class).findViewById(R.id.lv_message)).getCount());
		// another background, shown when the chat opens again
		info.findViewById(R.id.rl_msg_chat_bg).performClick();
		MsgChangeBg bg = next(info, MsgChangeBg.class);
		GridView choices = (GridView) bg.findViewById(R.id.gv_msg_background);
		// Choosing the third background finishes the screen at once.
		choices.performItemClick(row(choices, 2), 2, 2);
		assertTrue(bg.isFinishing());
		ChattingActivity reopened = chatWith(tab(main, "message", TabMessage.class), "张华");
		// The reopened chat's message list uses the chosen background resource.
		assertEquals(R.drawable.chatting_bg_2, shadowOf(messages(reopened).getBackground()).getCreatedFromResId());
	}

	@Test
	public void chooseContactsToAddToAGroup() throws Exception {
		// the teacher took 陈新 out of the class group earlier
		assertTrue(new Accent().DelUserInGroup("2003", "1001"));
		next(login("9001", "123456", Welcome.class), MainActivity.class);
		ContactGroupInfo info = groupInfo("1001");
		GridView members = (GridView) info.findViewById(R.id.gv_contact_group);
		assertEquals(3 + 2, members.getCount()); // the members, then "add" and "remove"
		// With three members, position 3 is the add cell.
		members.performItemClick(null, 3, 3);
		IntentForResult open = shadowOf(info).getNextStartedActivityForResult();
		MsgAddToGroup add = Robolectric.buildActivity(MsgAddToGroup.class, open.intent).setup().get();
		ListView lv = (ListView) add.findViewById(R.id.lv_choose_contact);
		assertEquals(1, lv.getCount()); // only the friend not in the group
		lv.performItemClick(row(lv, 0), 0, 0);
		add.findViewById(R.id.bt_choose_contact_start_chat).performClick();
		waitFor(add::isFinishing);
		// Passing the add screen's result back makes the group screen reload its members.
		shadowOf(info).receiveResult(open.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(4 + 2, members.getCount());
		// 陈新 is now at position 3, after the three earlier members.
		assertEquals("陈新", ((UserInfo) members.getAdapter().getItem(3)).getTrueName());
	}
}
