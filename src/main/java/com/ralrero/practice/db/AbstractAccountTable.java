/*
 * Gives table classes account-scoped helpers: removeAccount deletes the rows of the subclass's
 * table whose account column equals the argument, and getAccount reads that column from a cursor's
 * current row.
 */
package com.ralrero.practice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public abstract class AbstractAccountTable extends AbstractTable {
	
	public static interface Fields extends BaseColumns {
		public static final String ACCOUNT = "account";
	}
	
	public void removeAccount(String account) {
		SQLiteDatabase db = DataBaseManager.getInstance().getWritableDatabase();
		db.delete(getTableName(), Fields.ACCOUNT + " = ?", new String[] { account });
	}
	
	public String getAccount(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(Fields.ACCOUNT));
	}
}
