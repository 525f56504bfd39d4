/*
 * Records the latest login time per account in the LOGIN table, used through a shared instance.
 * isLogin stores the given time for the account and reports whether the account already had a row.
 * It returns false only when it creates the account's row.
 */
package com.ralrero.practice.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TableLogin extends AbstractAccountTable {

	private static final String TABLE_NAME = "LOGIN";

	private static final String[] KEYS = { Fields._ID, Fields.ACCOUNT,
			Fields.TIME };

	private static final TableLogin instance = new TableLogin(
			DataBaseManager.getInstance());

	private final DataBaseManager databaseManager;

	public static TableLogin getInstance() {
		return instance;
	}

	public TableLogin(DataBaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	@Override
	public void create(SQLiteDatabase db) {
		// The INTEGER PRIMARY KEY makes _id the SQLite rowid. The account column carries no unique
		// constraint.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ Fields._ID + " INTEGER PRIMARY KEY"
				+ "," + Fields.ACCOUNT + " TEXT" + "," + Fields.TIME + " TEXT"
				+ " );";
		DataBaseManager.execSQL(db, sql);
	}

	public final boolean isLogin(String account, String time) {
		boolean flag = false;
		ContentValues values = new ContentValues();
		values.put(Fields.ACCOUNT, account);
		values.put(Fields.TIME, time);
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		Cursor c = db.query(getTableName(), getProjection(), Fields.ACCOUNT
				+ " = ?", new String[] { account }, null, null,
				getListOrder());
		// When a row exists, its time is overwritten and the result is true. Otherwise a row is
		// inserted and false is returned, so a second call for the same account returns true.
		if (hasData(c)) {
			db.update(TABLE_NAME, values, Fields.ACCOUNT + " = ?",
					new String[] { account });
			flag = true;
		} else {
			db.insert(TABLE_NAME, Fields.ACCOUNT, values);
		}
		closeCursor(c);

		return flag;
	}

	protected String getTableName() {
		return TABLE_NAME;
	}

	protected String[] getProjection() {
		return KEYS;
	}

	/**
	 * _ID and ACCOUNT come from the inherited AbstractAccountTable.Fields.
	 */
	private static final class Fields implements AbstractAccountTable.Fields {
		public static final String TIME = "time";
	}
}
