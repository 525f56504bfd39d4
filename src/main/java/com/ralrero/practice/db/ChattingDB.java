/*
 * Caches chat message lists per id in a static map shared across the app. Getters hand out the
 * cached list itself, which the put and clear methods edit in place or replace; a miss on the
 * single-message put first seeds the cache from TableSession.
 */
package com.ralrero.practice.db;

import com.ralrero.practice.domain.TMessage;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists are held through soft references; a key whose list has been reclaimed counts as no cache.
 */
public class ChattingDB {
	
	/**
	 * 聊天缓存(缓存当前用户的消息缓存)
	 */
	private static HashMap<String, SoftReference<ArrayList<TMessage>>> chatMsgCache = new HashMap<String, SoftReference<ArrayList<TMessage>>>();

	/**
	 * 判断某一个消息列表是否已经存在缓存对象
	 */
	public static boolean isMsgCacheExist(String currentId){
		return chatMsgCache.containsKey(currentId) && chatMsgCache.get(currentId).get() != null;
	}
	
	/**
	 * 获得当前Chat_ID对应的消息缓存列表
	 */
	public static ArrayList<TMessage> getMessageCache(String currentId){
		// A miss returns a new empty list that is not put in the cache.
		ArrayList<TMessage> message = new ArrayList<TMessage>();
		if(isMsgCacheExist(currentId)){
			// The cached list itself is returned, not a copy, so edits by the caller change the
			// cache.
			message = chatMsgCache.get(currentId).get();
		}
		
		return message;
	}
	
	/**
	 * 根据聊天ID和消息列表更新缓存
	 */
	public static void putMsgListCache(String currentId, ArrayList<TMessage> message) {
		if (isMsgCacheExist(currentId)) {
			// 移除已有的信息
			chatMsgCache.remove(currentId);
		}

		chatMsgCache.put(currentId, new SoftReference<ArrayList<TMessage>>(message));
	}
	
	/**
	 * 根据消息发送人ID向缓存中添加消息
	 */
	public static void putMsgListCache(String currentId, TMessage tMessage){
		if(isMsgCacheExist(currentId)){
			//当chat_id已经存在时
			ArrayList<TMessage> messages = chatMsgCache.get(currentId).get();
			boolean found = false;
			for(int i = 0; i < messages.size(); i++){
				TMessage msg = messages.get(i);
				// There is no break, so every entry of the same session is replaced; found only
				// decides whether to append.
				if(msg.isSameSession(tMessage)){
					//当列表中已经存在相同的SessionId时
					messages.set(i, tMessage);
					found = true;
				}
			}
			// 如果不存在于原始列表,就新增一个会话
			if (!found)
				messages.add(tMessage);
			
			System.out.println(messages.toString());
			
		}else{
			//当chat_id不存在时，先放入会话表中已有的会话
			putMsgListCache(currentId, TableSession.getInstance().readAllItems(currentId));
			putMsgListCache(currentId, tMessage);
		}
	}
	
	public static void clearCacheBySessionId(String sessionId){
		// Uses CommonDBO.currentId rather than a parameter, and removes only the first entry with
		// that session id.
		if(isMsgCacheExist(CommonDBO.currentId)){
			//当chat_id已经存在时
			ArrayList<TMessage> messages = getMessageCache(CommonDBO.currentId);
			for(int i = 0; i < messages.size(); i++){
				if(sessionId.equals(messages.get(i).getSessionId())){
					//如果sessionID相同,就清除掉该条数据
					messages.remove(i);
					break;
				}
			}
		}else{
			return;
		}
	}
	
	/**
	 * 根据代表当前用户的recentId来清空缓存
	 */
	public static void clearCache(String recentId) {
		if (isMsgCacheExist(recentId)) {
			// 移除已有的信息
			chatMsgCache.remove(recentId);
		}
	}
}
