/*
 * Shared constants for the chat push code: the chat service base address, the message type tags
 * that GeTuiMsgReceiver matches against the "type" field of a push payload, and the "0"/"1"
 * markers it compares with the "isGroup" field. Result codes and operation names sit beside them
 * for callers of the chat service. As interface members, every field here is implicitly public,
 * static and final.
 */
package com.ralrero.practice.push;

import com.ralrero.practice.db.WebServiceDB;

public interface ChatInfoAccess {
	/**
	 * Base address of the chat service: WebServiceDB.ServerIP plus port 9080, read at each call so
	 * that a changed server setting reaches the chat service.
	 */
	static String WTGeTuiService() {
		return WebServiceDB.ServerIP + ":9080/WTGeTuiService/Practice/Chat/";
	}
	/** 单聊 **/
	public final static String CHAT_TYPE_SINGLE = "single";
	/** 群聊 **/
	public final static String CHAT_TYPE_GROUP = "group";
	/** 消息类型为文字消息 **/
	public final static String MSG_TYPE_TXT = "msg_txt";
	/** 消息类型为图片消息 **/
	public final static String MSG_TYPE_IMAGE = "msg_image";
	/** 消息类型为语音消息 **/
	public final static String MSG_TYPE_VOICE = "msg_voice";
	/** 消息类型为离线消息 **/
	public final static String MSG_TYPE_OFFLINE = "msg_offline";
	/** 消息类型为添加好友消息 **/
	public final static String MSG_TYPE_ADDFRIEND = "msg_addFriend";
	/** 消息类型为同意添加好友消息 **/
	public final static String MSG_TYPE_PASSVALIDATE = "msg_passValidate";
	/** 消息类型为添加新组消息 **/
	public final static String MSG_TYPE_ADDGROUP = "msg_addGroup";
	/** 消息类型为删除组消息 **/
	public final static String MSG_TYPE_DELGROUP = "msg_delGroup";
	/** 消息类型为新增周记消息 **/
	public final static String MSG_TYPE_ADDWEEKLY = "msg_addWeekly";
	/** 消息类型为编辑周记消息 **/
	public final static String MSG_TYPE_EDITWEEKLY = "msg_editWeekly";
	/** 消息类型为新增周记评论消息 **/
	public final static String MSG_TYPE_ADDCOMMENTS = "msg_addComments";
	/** 消息类型为位置信息 **/
	public final static String MSG_TYPE_POSITION = "msg_position";
	/** 消息为单聊 **/
	public final static String MSG_TYPE_SINGLE = "0";
	/** 消息为群聊 **/
	public final static String MSG_TYPE_GROUP = "1";
	/**
	 * Result codes for chat service calls. Zero is success and the other values name distinct
	 * failure kinds; note that 4 is not among them.
	 */
	public final static int CHAT_INFO_SUCC = 0;
	public final static int CHAT_INFO_ERROR = -1;
	public final static int CHAT_INFO_GETUI_ERROR = 1;
	public final static int CHAT_INFO_SERVICE_ERROR = 2;
	public final static int CHAT_INFO_NOT_CLIENT = 3;
	public final static int CHAT_INFO_DATA_ERROR = 5;
	public final static int CHAT_INFO_NOT_FRIEND = 6;
	/**
	 * Operation names kept beside the base address. Without a public modifier they are still
	 * public, because interface fields always are.
	 */
	final static String chatToSingle = "toSingle";
	final static String chatToList = "toList";
	final static String updateClientId = "updateClientID";
	final static String uploadFile = "uploadFile";
}
