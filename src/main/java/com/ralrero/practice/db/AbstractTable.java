/*
 * Base for the chat tables: subclasses supply the name, projection and DDL, and this class adds
 * cursor helpers and a full-table clear through the DataBaseManager singleton.
 */
package com.ralrero.practice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 聊天数据库(DataBaseManager)中各表的基类
 */
public abstract class AbstractTable {

	/** 建表，由 DataBaseManager 创建数据库时调用 */
	public abstract void create(SQLiteDatabase db);

	protected abstract String getTableName();

	protected abstract String[] getProjection();

	/** 查询的默认排序，null 为按插入顺序(CHAT_RES 没有 _id 列) */
	protected String getListOrder() {
		return null;
	}

	/**
	 * True only for a non-null cursor with at least one row.
	 */
	protected boolean hasData(Cursor c) {
		return c != null && c.getCount() > 0;
	}

	/**
	 * Tolerates null and already-closed cursors, so it can be called from finally blocks.
	 */
	protected void closeCursor(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}

	/** 清空整张表 */
	public void clear() {
		SQLiteDatabase db = DataBaseManager.getInstance().getWritableDatabase();
		// A null where clause deletes every row in the table.
		db.delete(getTableName(), null, null);
	}
}
