/*
 * Handles broadcasts from the push SDK. Action 10001 carries a JSON payload and action 10002 a
 * client id, which is sent to the server in the background. For a payload, onReceive first
 * restores the current user and server from preferences. It then drops anything not meant for that
 * user, unless the push is flagged as a group message, and dispatches on "type". Chat handlers
 * build a TMessage, store it through MsgChatManager and the ChattingDB cache, and broadcast
 * "com.ralrero.msgreceive". The other handlers write local records, set the static
 * MainActivity.type and post a notification. Network work runs in AsyncTasks.
 */
package com.ralrero.practice.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.ralrero.practice.MainActivity;
import com.ralrero.practice.R;
import com.ralrero.practice.db.ChattingDB;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.db.TableChatRes;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.FriendInfo;
import com.ralrero.practice.domain.NewFriendInfo;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.TMessage;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.StringHelper;
import com.ralrero.practice.util.TimeRender;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiMsgReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// A push may start the process: the user and the server come back from the preferences,
		// as in the activities.
		SharedPreferences sp = context.getSharedPreferences("sp_practice", Context.MODE_PRIVATE);
		// The id is only filled in when it is empty, so an id already set in memory takes
		// precedence over the stored one.
		if (!StringHelper.isText(CommonDBO.currentId))
			CommonDBO.currentId = sp.getString("current_id", "");
		// A null ServerIP means the statics were never set in this process, so they are rebuilt
		// from the stored server and port, or from the defaults.
		if (WebServiceDB.ServerIP == null)
			WebServiceDB.initAll(sp.getString("server", WebServiceDB.DefaultServer),
					sp.getString("port", WebServiceDB.DefaultPort));
		Log.i("GexinSdkDemo",
				"onReceive() action=" + bundle.getInt("action"));

		switch (bundle.getInt("action")) {

		case 10001:
			// 获取推送透传信息
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				// This uses the platform default charset, which is UTF-8 on Android.
				String data = new String(payload);

				System.out.println("PayloadMsg:" + data);

				try {
					if (StringHelper.isText(data)) {
						JSONObject jsonData = new JSONObject(data);
						// getString throws when a key is missing. The catch below then drops the
						// whole payload without a trace beyond the stack print.
						String msgType = jsonData.getString("type");
						String myUserID = jsonData.getString("myUserID");
						// A push passes when a user is known and either myUserID matches that user
						// or isGroup is "1". Because of the short-circuit, isGroup is only read
						// when myUserID does not match.
						if (StringHelper.isText(CommonDBO.currentId)
								&& (myUserID.equals(CommonDBO.currentId)
										|| ChatInfoAccess.MSG_TYPE_GROUP
												.equals(jsonData
														.getString("isGroup")))) {
							// The checks are separate ifs, but the type strings are distinct, so
							// at most one handler runs per push. Text and position messages share
							// the text path.
							if (msgType.equals(ChatInfoAccess.MSG_TYPE_TXT)
									|| msgType.equals(ChatInfoAccess.MSG_TYPE_POSITION)) {
								dealTxtMsg(context, jsonData);
							}
							if (msgType.equals(ChatInfoAccess.MSG_TYPE_IMAGE)) {
								dealImgMsg(context, jsonData);
							}
							if (msgType.equals(ChatInfoAccess.MSG_TYPE_VOICE)) {
								dealVoiceMsg(context, jsonData);
							}
							if (msgType.equals(ChatInfoAccess.MSG_TYPE_ADDWEEKLY)
									|| msgType.equals(ChatInfoAccess.MSG_TYPE_EDITWEEKLY)) {
								dealWeeklyMsg(context, jsonData);
							}
							if (msgType.equals(ChatInfoAccess.MSG_TYPE_ADDCOMMENTS)) {
								dealCommentMsg(context, jsonData, msgType);
							}
							if (msgType.equals(ChatInfoAccess.MSG_TYPE_ADDFRIEND)
									|| msgType.equals(ChatInfoAccess.MSG_TYPE_PASSVALIDATE)) {
								dealAddFriendMsg(context, jsonData, msgType);
							}
							if (msgType.equals(ChatInfoAccess.MSG_TYPE_ADDGROUP)) {
								dealAddGroupMsg(context, jsonData, msgType);
							}
							if (msgType.equals(ChatInfoAccess.MSG_TYPE_DELGROUP)) {
								dealDelGroupMsg(context, jsonData);
							}
							// myUserID is checked again because a group-flagged push can pass the
							// outer test for another user. NEW_TASK is needed to start an activity
							// from a receiver context.
							if (msgType.equals(ChatInfoAccess.MSG_TYPE_OFFLINE)) {
								String userId = jsonData.getString("myUserID");
								if (userId.equals(CommonDBO.currentId)) {
									MainActivity.type = msgType;
									Intent in = new Intent(context,
											MainActivity.class);
									in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(in);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			break;
		case 10002:
			// 获取ClientID(CID)
			// 将CID上传到服务器，并与当前用户帐号进行绑定。
			String cid = bundle.getString("clientid");
			// The id is uploaded off the main thread together with whatever CommonDBO.currentId
			// holds at that moment.
			new UpdateClientId().execute(cid);
			break;
		default:
			break;
		}
	}

	private void dealTxtMsg(Context context, JSONObject jsonData) {
		try {
			String isGroup = jsonData.getString("isGroup");
			recTxtMsg(context, isGroup, jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For a single chat, the session and sender are both friendID and the receiver is the current
	 * user. For a group chat, the session and receiver are groupID and the sender is still
	 * friendID. The message is stored, then cached, then announced by broadcast, so listeners find
	 * it already saved.
	 */
	private void recTxtMsg(Context context, String isGroup, JSONObject jsonData) {
		try {
			TMessage message = new TMessage();
			message.setBody(jsonData.getString("content"));
			if (isGroup.equals(ChatInfoAccess.MSG_TYPE_SINGLE)) {
				message.setChatType(ChatInfoAccess.CHAT_TYPE_SINGLE);
				message.setSessionId(jsonData.getString("friendID"));
				message.setTo(CommonDBO.currentId);
			} else {
				message.setChatType(ChatInfoAccess.CHAT_TYPE_GROUP);
				message.setSessionId(jsonData.getString("groupID"));
				message.setTo(jsonData.getString("groupID"));
			}
			message.setFrom(jsonData.getString("friendID"));
			message.setMsgType(jsonData.getString("type"));
			message.setTime(jsonData.getString("time"));
			MsgChatManager.getInstance().addMesage(message, CommonDBO.currentId);
			ChattingDB.putMsgListCache(CommonDBO.currentId, message);
			Intent msgReceive = new Intent();
			msgReceive.setAction("com.ralrero.msgreceive");
			context.sendBroadcast(msgReceive);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void dealImgMsg(Context context, JSONObject jsonData) {
		try {
			String isGroup = jsonData.getString("isGroup");
			recImgMsg(context, isGroup, jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The body is a new local name built from the current time, for example a time string plus
	 * ".png". The thumbnail and full image URLs are recorded under that name with the prefixes
	 * "s_" and "b_".
	 */
	private void recImgMsg(Context context, String isGroup, JSONObject jsonData) {
		TMessage message = new TMessage();
		try {
			if (isGroup.equals(ChatInfoAccess.MSG_TYPE_SINGLE)) {
				message.setChatType(ChatInfoAccess.CHAT_TYPE_SINGLE);
				message.setSessionId(jsonData.getString("friendID"));
				message.setTo(CommonDBO.currentId);
			} else {
				message.setChatType(ChatInfoAccess.CHAT_TYPE_GROUP);
				message.setSessionId(jsonData.getString("groupID"));
				message.setTo(jsonData.getString("groupID"));
			}
			message.setFrom(jsonData.getString("friendID"));
			message.setMsgType(jsonData.getString("type"));
			message.setTime(jsonData.getString("time"));
			JSONObject content = jsonData.getJSONObject("content");
			String smallPath = content.getString("PathSmall");
			String path = content.getString("Path");
			String imageName = TimeRender.getStrDate() + ".png";
			message.setBody(imageName);
			TableChatRes.getInstance().write("s_" + imageName, smallPath);
			TableChatRes.getInstance().write("b_" + imageName, path);
			MsgChatManager.getInstance().addMesage(message, CommonDBO.currentId);
			ChattingDB.putMsgListCache(CommonDBO.currentId, message);
			Intent msgReceive = new Intent();
			msgReceive.setAction("com.ralrero.msgreceive");
			context.sendBroadcast(msgReceive);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void dealVoiceMsg(Context context, JSONObject jsonData) {
		try {
			String isGroup = jsonData.getString("isGroup");
			recVoiceMsg(context, isGroup, jsonData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the body is set here. Storing, caching and the broadcast wait until LoadingSpeex has
	 * downloaded the audio, so the message appears only after its file is local.
	 */
	private void recVoiceMsg(Context context, String isGroup, JSONObject jsonData) {
		try {
			TMessage message = new TMessage();
			if (isGroup.equals(ChatInfoAccess.MSG_TYPE_SINGLE)) {
				message.setChatType(ChatInfoAccess.CHAT_TYPE_SINGLE);
				message.setSessionId(jsonData.getString("friendID"));
				message.setTo(CommonDBO.currentId);
			} else {
				message.setChatType(ChatInfoAccess.CHAT_TYPE_GROUP);
				message.setSessionId(jsonData.getString("groupID"));
				message.setTo(jsonData.getString("groupID"));
			}
			message.setFrom(jsonData.getString("friendID"));
			message.setMsgType(jsonData.getString("type"));
			message.setTime(jsonData.getString("time"));
			JSONObject content = jsonData.getJSONObject("content");
			String path = content.getString("Path");
			String fileName = FileUtil.getSpeexName();
			message.setBody(fileName);
			String filePath = FileUtil.getVoicePath(fileName);
			// The argument order is fixed: message, context, remote URL, local path, file name.
			// LoadingSpeex reads them by index and casts each one.
			new LoadingSpeex().execute(message, context, path, filePath,
					fileName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The notification is posted before "weekly" is parsed. If that object or any of its fields is
	 * missing, the user still sees the notification but no note is stored.
	 */
	private void dealCommentMsg(Context context, JSONObject jsonData,
			String type) {
		try {
			String number = jsonData.getString("number");
			String userId = jsonData.getString("myUserID");
			String title = "您的周记有新的评论：";
			String content = number + "周记有新的评论！";
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(context, MainActivity.class);
			MainActivity.type = ChatInfoAccess.MSG_TYPE_ADDCOMMENTS;
			notification(manager, intent, null, title, content, context);
			JSONObject weekly = jsonData.getJSONObject("weekly");
			StuNoteInfo note = new StuNoteInfo();
			note.setContent(weekly.getString("WeeklyConntent"));
			note.setLastTime(weekly.getString("LastActivityDate"));
			note.setNoteId(weekly.getString("CID"));
			note.setScore(weekly.getString("WeeklyGrade"));
			note.setTitle(weekly.getString("WeeklyTitle"));
			note.setUserId(userId);
			CommonDBO.insertCommPush(note, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a new weekly raises the stored count for this student; an edit does not. In both cases
	 * the note is saved with the student as owner and one unread item.
	 */
	private void dealWeeklyMsg(Context context, JSONObject jsonData) {
		try {
			String stuUserID = jsonData.getString("stuUserID");
			String userName = jsonData.getString("userName");
			String type = jsonData.getString("type");
			String title = "您有新的周记待评阅：";
			String content = null;
			Intent intent = new Intent(context, MainActivity.class);
			if (type.equals(ChatInfoAccess.MSG_TYPE_ADDWEEKLY)) {
				CommonDBO.weeklyCountPlus(CommonDBO.currentId, stuUserID);
				content = userName + "新增了一篇周记";
			} else {
				content = userName + "编辑了周记";
			}
			MainActivity.type = type;
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification(manager, intent, null, title, content, context);
			JSONObject weekly = jsonData.getJSONObject("weekly");
			StuNoteInfo note = new StuNoteInfo();
			note.setContent(weekly.getString("WeeklyConntent"));
			note.setLastTime(weekly.getString("LastActivityDate"));
			note.setNoteId(weekly.getString("CID"));
			note.setScore(weekly.getString("WeeklyGrade"));
			note.setTitle(weekly.getString("WeeklyTitle"));
			note.setUserId(stuUserID);
			note.setUnReadCount(1);
			CommonDBO.insertNotePush(note, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A request stores an unvalidated, unread NewFriendInfo and an invalid FriendInfo, written
	 * through its own DBBaseOperation, which is closed right after. The friend's details are then
	 * fetched in the background. An approval only marks the friend valid. Either way,
	 * MainActivity.type ends up as ADDFRIEND.
	 */
	private void dealAddFriendMsg(Context context, JSONObject jsonData,
			String type) {
		try {
			String friendID = jsonData.getString("friendID");
			String friendName = jsonData.getString("friendName");
			String content = jsonData.getString("content");
			String title = null;
			String newContent = null;
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(context, MainActivity.class);
			if (type.equals(ChatInfoAccess.MSG_TYPE_ADDFRIEND)) {
				NewFriendInfo newfriend = new NewFriendInfo();
				newfriend.setFriendId(friendID);
				newfriend.setUserId(CommonDBO.currentId);
				newfriend.setIsValid("false");
				newfriend.setDescrip(content);
				newfriend.setIsRead("false");
				CommonDBO.updateNewFriend(newfriend);
				FriendInfo friend = new FriendInfo();
				friend.setFriendId(friendID);
				friend.setUserId(CommonDBO.currentId);
				friend.setIsValid("false");
				friend.setIsImportant("false");
				final DBBaseOperation dbsFriend = new DBBaseOperation(
						DBOperationDB.DBNAME);
				dbsFriend.updateFriend(friend);
				dbsFriend.closeDb();
				new LoadingAddFriendDataTask().execute(friendID);
				title = "您有新的好友请求：";
				newContent = friendName + "请求添加您为好友！";
				String tickerText = friendName + "请求添加您为好友！";
				notification(manager, intent, tickerText, title, newContent,
						context);
			} else {
				FriendInfo friend = new FriendInfo();
				friend.setFriendId(friendID);
				friend.setUserId(CommonDBO.currentId);
				friend.setIsValid("true");
				friend.setIsImportant("false");
				CommonDBO.updateFriend(friend);
				title = "您的好友请求已通过";
				newContent = friendName + "通过了您的好友请求！";
				String tickerText = friendName + "通过了您的请求！";
				notification(manager, intent, tickerText, title, newContent,
						context);
			}
			MainActivity.type = ChatInfoAccess.MSG_TYPE_ADDFRIEND;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void dealAddGroupMsg(Context context, JSONObject jsonData,
			String type) {
		try {
			String friendName = jsonData.getString("friendName");
			String groupName = jsonData.getString("groupName");
			String groupID = jsonData.getString("groupID");
			// The group data load and the friend list refresh for the current user run as two
			// separate background tasks. Their order is not tied to the notification.
			new LoadingGroupDataTask().execute(groupID);
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(context, MainActivity.class);
			String tickerText = friendName + "已经把你添加到" + groupName + "群组中！";
			MainActivity.type = ChatInfoAccess.MSG_TYPE_ADDGROUP;
			notification(manager, intent, tickerText, "您有新的群组信息：",
					friendName + "已经把你添加到" + groupName + "群组中！", context);
			new SearchFriend().execute(CommonDBO.currentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Removed from a group: the local group and its members go, MainActivity opens the contact tab.
	private void dealDelGroupMsg(Context context, JSONObject jsonData) {
		try {
			String text = jsonData.getString("friendName") + "已经把你移出"
					+ jsonData.getString("groupName") + "群组！";
			CommonDBO.deleteGroup(jsonData.getString("groupID"));
			NotificationManager manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			MainActivity.type = ChatInfoAccess.MSG_TYPE_DELGROUP;
			notification(manager, new Intent(context, MainActivity.class), text,
					"您有新的群组信息：", text, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The context travels through as the task's result. This lets the broadcast go out from
	 * onPostExecute on the main thread, once the download, resource record and message storage are
	 * done.
	 */
	private class LoadingSpeex extends AsyncTask<Object, Void, Context> {

		@Override
		protected Context doInBackground(Object... params) {
			String path = (String) params[2];
			String filePath = (String) params[3];
			String fileName = (String) params[4];
			FileUtil.downLoadFile(path, filePath, fileName);
			TableChatRes.getInstance().write(fileName, filePath);
			TMessage message = (TMessage) params[0];
			MsgChatManager.getInstance().addMesage(message, CommonDBO.currentId);
			ChattingDB.putMsgListCache(CommonDBO.currentId, message);
			return (Context) params[1];
		}

		@Override
		protected void onPostExecute(Context result) {
			super.onPostExecute(result);
			Intent msgReceive = new Intent();
			msgReceive.setAction("com.ralrero.msgreceive");
			result.sendBroadcast(msgReceive);
		}
	}

	/**
	 * Fetches the new friend's data off the main thread; the true result is ignored.
	 */
	private class LoadingAddFriendDataTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			new Accent().searchFriend(params[0]);
			return true;
		}
	}

	/**
	 * Loads the group's data off the main thread; the result is ignored.
	 */
	private class LoadingGroupDataTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			new Accent().loadingGroupData(params[0]);
			return true;
		}
	}

	/**
	 * Reloads the current user's friends off the main thread.
	 */
	private class SearchFriend extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String userId = params[0];
			new Accent().searchFriend(userId);
			return null;
		}
	}

	private class UpdateClientId extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String cid = params[0];
			MsgChatManager.sendClientId(CommonDBO.currentId, cid);
			return null;
		}
	}

	/**
	 * Every call uses id 1, so each new notification replaces the previous one. The ticker is set
	 * only when text is given; the weekly and comment handlers pass null. The pending intent uses
	 * request code 0 and is ONE_SHOT, so it can fire once, and the notification clears itself when
	 * tapped.
	 */
	private void notification(NotificationManager manager, Intent intent,
			String tickerText, String title, String content, Context context) {
		Notification notification = new Notification();
		notification.icon = R.drawable.logo;
		if (StringHelper.isText(tickerText)) {
			notification.tickerText = tickerText;
		}
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(context, title, content, pendingIntent);
		manager.notify(1, notification);
	}

}
