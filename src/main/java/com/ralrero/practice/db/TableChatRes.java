/*
 * Maps file names to file paths in the CHAT_RES table, used through a single instance bound to the
 * DataBaseManager singleton. getFilePath looks up a path by name. write stores a path, updating
 * the row when the name already exists and inserting one otherwise.
 */
package com.ralrero.practice.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TableChatRes extends AbstractAccountTable {

	public static final String TABLE_NAME = "CHAT_RES";

	public static final String[] KEYS = { Fields.FileName, Fields.FilePath };

	private static final TableChatRes instance = new TableChatRes(
			DataBaseManager.getInstance());

	private final DataBaseManager databaseManager;

	public static TableChatRes getInstance() {
		return instance;
	}

	private TableChatRes(DataBaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	@Override
	public void create(SQLiteDatabase db) {
		String sql = " create table if not exists " + TABLE_NAME + " ("
				+ Fields.FileName + " " + "TEXT" + "," + Fields.FilePath + " "
				+ "TEXT" + ");";
		DataBaseManager.execSQL(db, sql);
	}

	public String getFilePath(String fileName) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		Cursor c = null;
		String filePath = null;
		try {
			// Only the first matching row is read. On any exception the trace is printed and null
			// is returned, the same result as when no row matches.
			c = db.query(getTableName(), getProjection(), Fields.FileName
					+ "=? ", new String[] { fileName }, null, null,
					null);
			if (c.moveToNext()) {
				filePath = c.getString(c.getColumnIndex(Fields.FilePath));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(c);
		}
		return filePath;
	}

	public void write(String fileName, String filePath) {
		ContentValues values = new ContentValues();
		values.put(Fields.FileName, fileName);
		values.put(Fields.FilePath, filePath);
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		// The table has no unique key, so this existence check is what keeps a second row for the
		// same file name from being added by write.
		Cursor c = db.query(getTableName(), getProjection(), Fields.FileName
				+ " = ?", new String[] { fileName }, null, null,
				getListOrder());
		if (hasData(c)) {
			db.update(TABLE_NAME, values, Fields.FileName + " = ?",
					new String[] { fileName });
		} else {
			// FileName is passed as the null-column hack, which lets SQLite insert even empty
			// ContentValues.
			db.insert(TABLE_NAME, Fields.FileName, values);
		}
		closeCursor(c);
	}

	protected String getTableName() {
		return TABLE_NAME;
	}

	protected String[] getProjection() {
		return KEYS;
	}

	private static final class Fields {
		public static final String FileName = "filename"; // 文件名
		public static final String FilePath = "filepath";// 文件路径
	}

}
