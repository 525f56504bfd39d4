/*
 * Application subclass that keeps itself in a static field so code without a Context, such as
 * DataBaseManager, can reach it; getInstance is null until onCreate runs. It caches Serializable
 * objects in private files named by the key, with freshness taken from the file's last-modified
 * time. updateList and resetScore read the cached StuNoteInfoList, change it and write it back.
 */
package com.ralrero.practice.db;

import android.app.Application;

import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.StuNoteInfoList;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 应用对象：缓存周记列表(序列化到应用私有文件，文件名即缓存的key)
 */
public class DBApplication extends Application {
	
	// 缓存key前缀，后接用户id
	public static final String FLAG_MY_NOTELIST = "my_notelist_";
	public static final String FLAG_STU_NOTELIST = "stu_notelist_";
	
	// 缓存有效时间 1小时
	private static final long CACHE_TIME = 60 * 60 * 1000;
	
	private static DBApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
	
	public static DBApplication getInstance() {
		return instance;
	}
	
	/**
	 * @Description 缓存是否失效(不存在或已过期)
	 */
	public boolean isCacheDataFailure(String key) {
		File data = getFileStreamPath(key);
		// For example, a file written 61 minutes ago is 3,660,000 ms old, which is over 3,600,000,
		// so it is stale; a missing file counts as stale too.
		return !data.exists() || System.currentTimeMillis() - data.lastModified() > CACHE_TIME;
	}
	
	/**
	 * @Description 保存对象到缓存
	 */
	public boolean saveObject(Serializable obj, String key) {
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any existing file. It returns true only after write and flush
			// succeed; errors on close are ignored.
			oos = new ObjectOutputStream(openFileOutput(key, MODE_PRIVATE));
			oos.writeObject(obj);
			oos.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (oos != null) oos.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * @Description 读取缓存对象，没有或读取失败时返回null
	 */
	public Serializable readObject(String key) {
		// A missing file returns null without opening a stream.
		if (!getFileStreamPath(key).exists()) {
			return null;
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(openFileInput(key));
			// A failed read or a class mismatch returns null, the same as no cache.
			return (Serializable) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (ois != null) ois.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * @Description 用修改后的周记替换缓存列表中同id的周记，没有缓存则不处理
	 */
	public void updateList(String key, StuNoteInfo note) {
		StuNoteInfoList infoList = (StuNoteInfoList) readObject(key);
		if (infoList == null || infoList.getNoteList() == null) {
			return;
		}
		ArrayList<StuNoteInfo> list = infoList.getNoteList();
		// Finding the entry relies on StuNoteInfo.equals; the file is rewritten only when a match
		// is found.
		int index = list.indexOf(note);
		if (index >= 0) {
			list.set(index, note);
			saveObject(infoList, key);
		}
	}
	
	/**
	 * @Description 修改缓存列表中某篇周记的分数
	 */
	public void resetScore(String key, String noteId, String score) {
		StuNoteInfoList infoList = (StuNoteInfoList) readObject(key);
		if (infoList == null || infoList.getNoteList() == null) {
			return;
		}
		// noteId must be non-null since equals is called on it. Every matching note is updated,
		// and the list is saved even when none matched, which also refreshes the file's timestamp.
		for (StuNoteInfo note : infoList.getNoteList()) {
			if (noteId.equals(note.getNoteId())) {
				note.setScore(score);
			}
		}
		saveObject(infoList, key);
	}
}
