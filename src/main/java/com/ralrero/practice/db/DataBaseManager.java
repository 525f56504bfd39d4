/*
 * Lazily created SQLiteOpenHelper singleton for the chat database; onCreate has each table
 * singleton create its table in a fixed order. The Context comes from DBApplication.getInstance,
 * so it must not be created before Application.onCreate. A static copy-on-write listener list lets
 * tables announce data changes to any registered listener.
 */
package com.ralrero.practice.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 聊天数据库(LOGIN, _MSG, _SESSION, CHAT_RES)，存在应用自己的数据库目录下。
 * 各表的单例在静态初始化时取本对象，所以表在第一次打开数据库时才建。
 */
public class DataBaseManager extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "practice_chat.db";
	/**
	 * Raising the version calls onUpgrade, which only reruns every table's create statement
	 * against the existing database.
	 */
	private static final int DB_VERSION = 1;
	
	private static DataBaseManager instance;
	
	// 数据变化的监听，写消息可能在子线程
	private static final CopyOnWriteArrayList<TableChageListener> listeners = new CopyOnWriteArrayList<TableChageListener>();

	private DataBaseManager() {
		super(DBApplication.getInstance(), DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Synchronized so concurrent first calls still create only one helper.
	 */
	public static synchronized DataBaseManager getInstance() {
		if (instance == null) {
			instance = new DataBaseManager();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		TableLogin.getInstance().create(db);
		TableMessage.getInstance().create(db);
		TableSession.getInstance().create(db);
		TableChatRes.getInstance().create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
	
	/**
	 * SQL errors are logged with the statement and swallowed, so callers get no failure signal.
	 */
	public static void execSQL(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			Log.e("DataBaseManager", "execSQL: " + sql, e);
		}
	}
	
	public static void addTableChangeListener(TableChageListener listener) {
		// addIfAbsent keeps a listener from being registered twice and notified twice.
		listeners.addIfAbsent(listener);
	}
	
	public static void removeTableChageListener(TableChageListener listener) {
		listeners.remove(listener);
	}
	
	/** 通知所有监听者该表数据已变化 */
	public static void notifyTableDataChage(AbstractTable table, boolean toRefresh) {
		// Iterates a snapshot, so listeners added or removed during a notify do not affect this
		// pass; callbacks run on the caller's thread.
		for (TableChageListener listener : listeners) {
			listener.onChageTable(toRefresh, table);
		}
	}
}
