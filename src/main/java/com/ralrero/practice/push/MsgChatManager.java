/*
 * Sends chat messages and device client IDs to a push HTTP service and records outgoing messages
 * locally. sendMessage is the entry point. It first writes the message to the history and session
 * tables. Then, by chat type and message type, it stores any image or voice file path in the
 * resource table and posts either a file upload or a text request. Every reply's JSON goes through
 * dealChatResult, which turns the "result" field into a CHAT_INFO code, and only success or
 * not-client results add the message to the in-memory list cache.
 */
package com.ralrero.practice.push;

import com.ralrero.practice.db.ChattingDB;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.TableChatRes;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.db.TableSession;
import com.ralrero.practice.domain.TMessage;
import com.ralrero.practice.util.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class MsgChatManager implements ChatInfoAccess {
	/**
	 * Lazily created single instance: getInstance builds it on the first call and returns that
	 * same object afterwards.
	 */
	private static MsgChatManager msgChatManager = null;

	private MsgChatManager() {

	}

	public static MsgChatManager getInstance() {
		if (msgChatManager == null)
			msgChatManager = new MsgChatManager();
		return msgChatManager;
	}

	/**
	 * Posts userID and clientID to the update endpoint and returns true only when the reply's
	 * "result" field is the string "0". An empty reply leaves false, and any JSON parse failure,
	 * missing field or non-string result is caught and also gives false.
	 */
	public static boolean sendClientId(String userName, String id) {
		String url = ChatInfoAccess.WTGeTuiService() + ChatInfoAccess.updateClientId;
		boolean sendOk = false;
		try {
			HashMap<String, String> keyValues = new HashMap<String, String>();
			keyValues.put("userID", userName);
			keyValues.put("clientID", id);
			System.out.println("sendClientId:" + keyValues.toString() + "\n"
					+ " url = " + url);
			String returnCode = HttpConnectionUtil.post(url, keyValues);
			if (StringHelper.isText(returnCode)) {
				System.out.println(returnCode);
				JSONObject paramsObject = new JSONObject(returnCode);
				String code = (String) paramsObject.get("result");
				if (code.equals("0"))
					sendOk = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendOk;
	}

	/**
	 * Posts a one-to-one request built from the message's target, body and type, then maps the
	 * reply through dealChatResult; an IOException leaves CHAT_INFO_ERROR.
	 */
	private int chatToSingle(TMessage tMessage, String userId) {
		int chatInfo = CHAT_INFO_ERROR;
		String url = ChatInfoAccess.WTGeTuiService() + ChatInfoAccess.chatToSingle;
		try {
			HashMap<String, String> keyValues = new HashMap<String, String>();
			keyValues.put("myUserId", userId);
			keyValues.put("target", tMessage.getTo());
			keyValues.put("content", tMessage.getBody());
			keyValues.put("type", tMessage.getMsgType());
			String returnCode = HttpConnectionUtil.post(url, keyValues);
			chatInfo = dealChatResult(returnCode, tMessage.getMsgType());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chatInfo;
	}

	/**
	 * Sends the same fields as chatToSingle to the list endpoint; sendMessage uses it for every
	 * non-single text message, and the raw reply is printed before mapping.
	 */
	private int chatToList(TMessage tMessage, String userId) {
		int chatInfo = CHAT_INFO_ERROR;
		String url = ChatInfoAccess.WTGeTuiService() + ChatInfoAccess.chatToList;
		try {
			HashMap<String, String> keyValues = new HashMap<String, String>();
			keyValues.put("myUserId", userId);
			keyValues.put("target", tMessage.getTo());
			keyValues.put("content", tMessage.getBody());
			keyValues.put("type", tMessage.getMsgType());
			String returnCode = HttpConnectionUtil.post(url, keyValues);
			System.out.println(returnCode);
			chatInfo = dealChatResult(returnCode, tMessage.getMsgType());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chatInfo;
	}

	/**
	 * Uploads the file at the message's file path together with the sender, type and recipient
	 * fields, then maps the reply like the text requests do.
	 */
	private int uploadFile(TMessage tMessage, String userId) {
		String filePath = tMessage.getFilePath();
		File uploadFile = new File(filePath);
		String url = ChatInfoAccess.WTGeTuiService() + ChatInfoAccess.uploadFile;
		int chatInfo = CHAT_INFO_ERROR;
		HashMap<String, String> keyValues = new HashMap<String, String>();
		keyValues.put("myUserId", userId);
		// Group or single is decided from the message's own chat type, not from sendMessage's
		// chatType argument. A group upload sends the recipient as groupID with an empty target, a
		// single one the reverse, so both keys are always present.
		if (tMessage.getChatType().equals(CHAT_TYPE_GROUP)) {
			keyValues.put("isGroup", MSG_TYPE_GROUP);
			keyValues.put("groupID", tMessage.getTo());
			keyValues.put("target", "");
		} else {
			keyValues.put("isGroup", MSG_TYPE_SINGLE);
			keyValues.put("target", tMessage.getTo());
			keyValues.put("groupID", "");
		}
		keyValues.put("type", tMessage.getMsgType());
		try {
			// An IOException here leaves CHAT_INFO_ERROR.
			String returnCode = HttpConnectionUtil
					.postFile(url, keyValues, uploadFile);
			chatInfo = dealChatResult(returnCode, tMessage.getMsgType());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chatInfo;
	}

	/**
	 * Returns the code named by the reply's "result" field, but only for the success, not-client
	 * and not-friend codes. Any other number, an empty reply, a missing field or a non-numeric
	 * value (caught and ignored) gives CHAT_INFO_ERROR.
	 */
	private int dealChatResult(String returnCode, String bodyTpye) {
		int chatInfo = CHAT_INFO_ERROR;
		try {
			if (StringHelper.isText(returnCode)) {
				JSONObject paramsObject = new JSONObject(returnCode);
				String string = paramsObject.getString("result");
				switch (Integer.parseInt(string)) {
				case CHAT_INFO_SUCC:
					chatInfo = CHAT_INFO_SUCC;
					break;
				case CHAT_INFO_NOT_CLIENT:
					chatInfo = CHAT_INFO_NOT_CLIENT;
					break;
				case CHAT_INFO_NOT_FRIEND:
					chatInfo = CHAT_INFO_NOT_FRIEND;
					break;

				default:
					break;
				}
				return chatInfo;
			}
		} catch (Exception e) {
		}
		return chatInfo;
	}

	public int sendMessage(TMessage tMessage, String friendId, String chatType) {
		// 临时缓存消息
		addMesage(tMessage, friendId);
		int chatInfo = CHAT_INFO_ERROR;
		if (chatType.equals(CHAT_TYPE_SINGLE)) {
			// 单聊
			if (tMessage.getMsgType().equals(MSG_TYPE_IMAGE)) {
				// 单聊图片
				TableChatRes.getInstance().write("b_" + tMessage.getBody(),
						tMessage.getFilePath());
				// The image path was just recorded under the body prefixed with "b_", while voice
				// below uses the bare body as key; both media kinds go through uploadFile.
				chatInfo = uploadFile(tMessage, friendId);
			} else if (tMessage.getMsgType().equals(
					MSG_TYPE_VOICE)) {
				// 单聊语音
				TableChatRes.getInstance().write(tMessage.getBody(),
						tMessage.getFilePath());
				chatInfo = uploadFile(tMessage, friendId);
			} else {
				// 单聊文本或表情
				chatInfo = chatToSingle(tMessage, friendId);
			}
		} else {
			// 群聊
			if (tMessage.getMsgType().equals(MSG_TYPE_IMAGE)) {
				// 群聊图片
				TableChatRes.getInstance().write("b_" + tMessage.getBody(),
						tMessage.getFilePath());
				chatInfo = uploadFile(tMessage, friendId);
			} else if (tMessage.getMsgType().equals(
					MSG_TYPE_VOICE)) {
				// 群聊语音
				TableChatRes.getInstance().write(tMessage.getBody(),
						tMessage.getFilePath());
				chatInfo = uploadFile(tMessage, friendId);
			} else {
				// 群聊文本或表情
				chatInfo = chatToList(tMessage, friendId);
			}
		}
		// Only success and not-client results put the message into the list cache under
		// CommonDBO.currentId. Not-friend and error results skip it, though the history write
		// above has already happened.
		if (chatInfo == CHAT_INFO_SUCC
				|| chatInfo == CHAT_INFO_NOT_CLIENT)
			ChattingDB.putMsgListCache(CommonDBO.currentId, tMessage);
		return chatInfo;
	}

	/**
	 * 将消息保存入数据库
	 * 
	 * @param mMsg
	 * @param userId
	 */
	public void addMesage(TMessage mMsg, String userId) {
		// Null messages and messages with an empty body are not stored at all.
		if (mMsg != null) {
			String msgBody = mMsg.getBody();
			if (StringHelper.isText(msgBody)) {
				saveHistory(mMsg, userId);
			}
		}
	}

	/**
	 * A message whose sender equals userId is written as read and any other as unread; a null or
	 * empty sender counts as someone else's.
	 */
	private void saveHistory(TMessage mMsg, String userId) {
		String from = mMsg.getFrom();
		if (StringHelper.isText(from) && from.equals(userId)) { // 我自己发送的消息
			TableMessage table = TableMessage.getInstance();
			mMsg.setIsRead(true);
			table.write(mMsg, userId);
		} else { // 来自他人，放到未读列表中
			mMsg.setIsRead(false);
			TableMessage table = TableMessage.getInstance();
			table.write(mMsg, userId);
		}
		// The conversation also goes to the session table, so the message tab lists it once the
		// cache is gone.
		TableSession.getInstance().write(mMsg, userId);
	}
}
