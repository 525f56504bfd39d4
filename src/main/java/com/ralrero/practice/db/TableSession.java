/*
 * Keeps one summary row per conversation for each owning account in the _SESSION table, holding
 * the fields of the last message written for it. write works out the session id from the message,
 * updates that conversation's row or inserts one, and notifies listeners. readAllItems loads all
 * rows of an account as TMessage objects, and delete and removeSessionItem remove rows. As in
 * _MSG, the read state is stored inverted, with 1 for unread.
 */
package com.ralrero.practice.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ralrero.practice.domain.TMessage;

import java.util.ArrayList;

public final class TableSession extends AbstractAccountTable {
	public static final String TABLE_NAME = "_SESSION";

	public static final String[] KEYS = { Fields._ID, Fields.ACCOUNT,
			Fields.SESSION, Fields.KEY_FROM, Fields.KEY_TO, Fields.KEY_BODY,
			Fields.KEY_TIME, Fields.KEY_MSGTYPE, Fields.KEY_CHATTYPE,
			Fields.KEY_READ_STATE };

	private static final TableSession instance = new TableSession(
			DataBaseManager.getInstance());

	public static TableSession getInstance() {
		return instance;
	}

	private final DataBaseManager databaseManager;

	public TableSession(DataBaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	@Override
	public void create(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ Fields._ID + " INTEGER PRIMARY KEY" + ","
				+ Fields.ACCOUNT + " TEXT" + "," + Fields.SESSION + " TEXT"
				+ "," + Fields.KEY_FROM + " TEXT" + "," + Fields.KEY_TO
				+ " TEXT" + "," + Fields.KEY_BODY + " TEXT" + ","
				+ Fields.KEY_TIME + " TEXT" + "," + Fields.KEY_MSGTYPE
				+ " TEXT" + "," + Fields.KEY_CHATTYPE + " TEXT" + ","
				+ Fields.KEY_READ_STATE + " INTEGER" + ");";
		DataBaseManager.execSQL(db, sql);
	}

	public long write(TMessage session, String userId) {
		if (session == null) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put(Fields.ACCOUNT, userId);
		values.put(Fields.KEY_FROM, session.getFrom());
		values.put(Fields.KEY_BODY, session.getBody());
		values.put(Fields.KEY_TO, session.getTo());
		values.put(Fields.KEY_TIME, session.getTime());
		values.put(Fields.KEY_MSGTYPE, session.getMsgType());
		values.put(Fields.KEY_CHATTYPE, session.getChatType());
		// A read message stores 0 and an unread one stores 1, and readAllItems maps this back.
		values.put(Fields.KEY_READ_STATE, session.isRead() ? 0 : 1);
		String to = session.getTo();
		String from = session.getFrom();
		// A message with no sender counts as sent by this user, so it takes the outgoing branch
		// below. userId must be non-null for the equals call.
		if (from == null) {
			from = userId;
		}
		// 收到的单聊消息以发送者为会话，其余以接收者为会话
		String sessionId;
		// Example: user "u1" gets a single chat from "u2", so the session is "u2". When u1 sends
		// to "u2", from equals userId and the session is the to value "u2". A group message always
		// uses its to value.
		if (!userId.equals(from) && !"group".equals(session.getChatType())) {
			sessionId = from;
		} else {
			sessionId = to;
		}
		values.put(Fields.SESSION, sessionId);
		StringBuilder sb = new StringBuilder(Fields.ACCOUNT);
		sb.append("=? AND " + Fields.SESSION + "=? ");
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		Cursor c = db.query(getTableName(), getProjection(), sb.toString(),
				new String[] { userId, sessionId }, null, null, getListOrder());
		// The existing row is overwritten with the newest message, so a conversation keeps one row
		// and one id. A new conversation gets the rowid that insert returns.
		if (hasData(c)) {
			db.update(TABLE_NAME, values, sb.toString(),
					new String[] { userId, sessionId });
			// The cursor must be placed on a row before _id is read. If several rows match, all
			// are updated and the id of the first one in getListOrder order is returned.
			c.moveToFirst();
			session.id = c.getLong(c.getColumnIndex(Fields._ID));
		} else {
			session.id = db.insert(TABLE_NAME, Fields.ACCOUNT, values);
		}
		closeCursor(c);
		DataBaseManager.notifyTableDataChage(this, true);
		return session.id;
	}

	@Override
	public void clear() {
		super.clear();
	}

	public void removeSessionItem(TMessage item) {
		if (item == null) {
			return;
		}
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		// Only items that already have an id are removed. The match is on their from and to values
		// rather than on _id.
		if (item.id != null) {
			db.delete(TABLE_NAME, Fields.KEY_FROM + " = ? AND "
					+ Fields.KEY_TO + " =? ",
					new String[] { item.getFrom(), item.getTo() });
		}
	}

	/* 查询数据库中的会话数据 */
	public ArrayList<TMessage> readAllItems(String account) {
		ArrayList<TMessage> sessions = new ArrayList<TMessage>();
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		Cursor c = db.query(getTableName(), getProjection(),
				Fields.ACCOUNT + "=? ", new String[] { account }, null, null,
				getListOrder());
		// An account with no rows yields an empty list, never null.
		if (hasData(c)) {
			int idIx = c.getColumnIndex(Fields._ID);
			int fmIx = c.getColumnIndex(Fields.KEY_FROM);
			int toIx = c.getColumnIndex(Fields.KEY_TO);
			int byIx = c.getColumnIndex(Fields.KEY_BODY);
			int teIx = c.getColumnIndex(Fields.KEY_TIME);
			int tyIx = c.getColumnIndex(Fields.KEY_MSGTYPE);
			int chIx = c.getColumnIndex(Fields.KEY_CHATTYPE);
			int rdIx = c.getColumnIndex(Fields.KEY_READ_STATE);
			int seIx = c.getColumnIndex(Fields.SESSION);

			// One TMessage is built per row in getListOrder order, and a stored 0 is read back as
			// read.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TMessage session = new TMessage();
				session.id = c.getLong(idIx);
				session.setFrom(c.getString(fmIx));
				session.setTo(c.getString(toIx));
				session.setBody(c.getString(byIx));

				session.setMsgType(c.getString(tyIx));
				session.setChatType(c.getString(chIx));
				session.setTime(c.getString(teIx));
				session.setIsRead(c.getInt(rdIx) == 0);// 1:未读

				session.setSessionId(c.getString(seIx));
				sessions.add(session);
				c.moveToNext();
			}
		}
		closeCursor(c);
		return sessions;
	}

	/**
	 * Removes only the account's summary row for the session. The session's messages live in _MSG
	 * and are removed by TableMessage.delete.
	 */
	public boolean delete(String userId, String friendId) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		String where = Fields.ACCOUNT + "=? AND " + Fields.SESSION + "=? ";
		try {
			db.delete(TABLE_NAME, where, new String[] { userId, friendId });
		} catch (SQLException e) {
			return false;

		}
		return true;
	}

	/**
	 * The column names match TableMessage's, except that the read column here is _READ_STATE.
	 */
	private static final class Fields implements AbstractAccountTable.Fields {
		public static final String SESSION = "_SESSION"; // 会话id

		public static final String KEY_TO = "_TO"; // 给谁呢

		public static final String KEY_BODY = "_BODY";

		public static final String KEY_FROM = "_FROM"; // 谁发的呢

		public static final String KEY_TIME = "_TIME";

		public static final String KEY_MSGTYPE = "_MSG_TYPE"; // 消息的类型

		public static final String KEY_CHATTYPE = "_CHAT_TYPE"; // 聊天的类型

		public static final String KEY_READ_STATE = "_READ_STATE"; // 该消息是否阅读过
	}

	@Override
	protected String[] getProjection() {
		return KEYS;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

}
