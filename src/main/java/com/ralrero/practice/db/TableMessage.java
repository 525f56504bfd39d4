/*
 * Stores chat messages in the _MSG table, one row per message, keyed by owning account and session
 * id, through a shared instance. write inserts or updates a TMessage and notifies table listeners.
 * readChatMessages returns rows that readLineTMessage turns back into TMessage objects.
 * countUnRead and updateRead work on the read flag, which is stored inverted: 1 for unread, 0 for
 * read. delete first removes the local files of a session's image and voice messages, which
 * selectFile resolves through TableChatRes, and then removes its rows.
 */
package com.ralrero.practice.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ralrero.practice.domain.TMessage;
import com.ralrero.practice.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 表名：_MSG <br/>
 * _id <br/>
 * account 谁的id <br/>
 * _Body 传过来的字符 <br/>
 * _TO 给谁呢 <br/>
 * _FROM 谁发的呢 <br/>
 * _TIME 发送的时间 <br/>
 * _MSG_TYPE 消息类型 <br/>
 * _CHAT_TYPE 聊天类型 <br/>
 * _IS_READ 是否读过 <br/>
 */
public final class TableMessage extends AbstractAccountTable {
	public static final String TABLE_NAME = "_MSG";

	/**
	 * The projection leaves out ACCOUNT, and readLineTMessage never reads it.
	 */
	public static final String[] KEYS = { Fields._ID, Fields.SESSION,
			Fields.KEY_FROM, Fields.KEY_TO, Fields.KEY_BODY, Fields.KEY_TIME,
			Fields.KEY_MSGTYPE, Fields.KEY_CHATTYPE, Fields.KEY_IS_READ, };

	private static final TableMessage instance = new TableMessage(
			DataBaseManager.getInstance());

	public static TableMessage getInstance() {
		return instance;
	}

	private final DataBaseManager databaseManager;

	private TableMessage(DataBaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	@Override
	public void create(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ Fields._ID + " INTEGER PRIMARY KEY"
				+ "," + Fields.ACCOUNT + " TEXT" + "," + Fields.SESSION
				+ " TEXT" + "," + Fields.KEY_FROM + " TEXT" + ","
				+ Fields.KEY_TO + " TEXT" + "," + Fields.KEY_BODY + " TEXT"
				+ "," + Fields.KEY_TIME +" TEXT" + ","
				+ Fields.KEY_MSGTYPE + " TEXT" + "," + Fields.KEY_CHATTYPE
				+ " TEXT" + "," + Fields.KEY_IS_READ + " INTEGER" + ");";
		DataBaseManager.execSQL(db, sql);
	}

	public static final TMessage readLineTMessage(Cursor c) {
		if (c == null) {
			return null;
		}

		// readLineTMessage does not move the cursor, so the caller must place it on a row first.
		// Indexes are found by column name, so any cursor with these columns works.
		int idIx = c.getColumnIndex(Fields._ID);
		int fmIx = c.getColumnIndex(Fields.KEY_FROM);
		int toIx = c.getColumnIndex(Fields.KEY_TO);
		int byIx = c.getColumnIndex(Fields.KEY_BODY);

		int teIx = c.getColumnIndex(Fields.KEY_TIME);
		int tyIx = c.getColumnIndex(Fields.KEY_MSGTYPE);
		int chIx = c.getColumnIndex(Fields.KEY_CHATTYPE);
		int rdIx = c.getColumnIndex(Fields.KEY_IS_READ);
		int seIx = c.getColumnIndex(Fields.SESSION);

		TMessage msg = new TMessage();
		msg.id = c.getLong(idIx);
		msg.setFrom(c.getString(fmIx));
		msg.setTo(c.getString(toIx));
		msg.setBody(c.getString(byIx));

		msg.setMsgType(c.getString(tyIx));
		msg.setChatType(c.getString(chIx));
		msg.setTime(c.getString(teIx));
		// Only a stored 0 gives isRead true, and any other value counts as unread.
		msg.setIsRead(c.getInt(rdIx) == 0);// 1:未读

		msg.setSessionId(c.getString(seIx));
		return msg;
	}

	public final long write(TMessage msg, String userId) {
		if (msg == null) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put(Fields.ACCOUNT, userId);
		values.put(Fields.KEY_FROM, msg.getFrom());
		values.put(Fields.KEY_BODY, msg.getBody());
		values.put(Fields.KEY_TO, msg.getTo());
		values.put(Fields.KEY_TIME, msg.getTime());
		values.put(Fields.KEY_MSGTYPE, msg.getMsgType());
		values.put(Fields.KEY_CHATTYPE, msg.getChatType());
		// This is the inverse of readLineTMessage's mapping. countUnRead and updateRead depend on
		// 1 meaning unread.
		values.put(Fields.KEY_IS_READ, msg.isRead() ? 0 : 1);
		values.put(Fields.SESSION, msg.getSessionId());

		SQLiteDatabase db = databaseManager.getWritableDatabase();
		// A null id means the message has no row yet, and insert assigns the new rowid to msg.id.
		// Otherwise the existing row is updated by _id and the id is kept.
		if (msg.id == null) {
			msg.id = db.insert(TABLE_NAME, Fields.ACCOUNT, values);
		} else {
			db.update(TABLE_NAME, values, Fields._ID + " = ?",
					new String[] { String.valueOf(msg.id) });
		}
		// Listeners are notified after both the insert path and the update path.
		DataBaseManager.notifyTableDataChage(this, true);
		return msg.id;
	}

	/**
	 * Returns an open cursor over one account's session, ordered by _id and so in insertion order.
	 * The caller must close it.
	 */
	public Cursor readChatMessages(String userId, String session,
			int offsetIndex) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		StringBuilder sb = new StringBuilder(Fields.ACCOUNT);
		sb.append("=? AND " + Fields.SESSION + "=? ");
		return db.query(getTableName(), getProjection(), sb.toString(),
				new String[] { userId, session }, null, null,
				" _id  asc");
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String[] getProjection() {
		return KEYS;
	}

	/* 统计该会话中未读消息的条数 */
	public int countUnRead(String userId, String sessionId) {

		// Counts rows by taking getCount of a SELECT * cursor. SQLite applies the INTEGER affinity
		// of _IS_READ to the '1' literal, so rows stored as 1 match.
		String sqlCount = " SELECT * FROM _MSG WHERE account=? AND _SESSION=? AND _IS_READ='1'";
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		Cursor c = db.rawQuery(sqlCount, new String[] { userId, sessionId });
		int count = c.getCount();
		c.close();
		return count;
	}

	public void updateRead(String userId, String sessionId) {
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		// Marks every message in the session as read by setting the flag to 0.
		String update = " UPDATE _MSG SET _IS_READ='0' WHERE account=? AND _SESSION=? ";
		db.execSQL(update, new String[] { userId, sessionId });

	}

	public boolean delete(String userId, String friendId) {

		SQLiteDatabase db = databaseManager.getWritableDatabase();
		String where = Fields.ACCOUNT + "=? AND " + Fields.SESSION + "=? ";
		try {
			/* 选择这个sessionId下面的所有文件,拿出路径,删除文件 */
			ArrayList<String> fileList = selectFile(userId, friendId);
			// The files must be deleted before the rows, because selectFile finds them by reading
			// these rows.
			for (int i = 0; i < fileList.size(); i++) {
				File file = new File(fileList.get(i));
				FileUtil.deleteFile(file);
			}
			// Only SQLException leads to false, and by then the files may already be deleted.
			db.delete(TABLE_NAME, where, new String[] { userId, friendId });

		} catch (SQLException e) {
			return false;

		}
		return true;
	}

	private ArrayList<String> selectFile(String user, String friend) {
		ArrayList<String> fileList = new ArrayList<String>();
		SQLiteDatabase db = databaseManager.getWritableDatabase();
		try {
			String select = "SELECT * FROM " + TABLE_NAME + " WHERE "
					+ Fields.ACCOUNT + "=?" + " AND " + Fields.SESSION + "=?";

			Cursor c = db.rawQuery(select, new String[] { user, friend });

			while (c.moveToNext()) {
				String type = c.getString(c
						.getColumnIndex(Fields.KEY_MSGTYPE));
				// For image and voice messages the body holds a file name. CHAT_RES maps it (images
				// as "s_"/"b_" plus the name) to a local path, or to a URL whose copy sits in the
				// image cache folder under that key.
				if (type.equals("msg_image") || type.equals("msg_voice")) {
					String body = c.getString(c.getColumnIndex(Fields.KEY_BODY));
					// Example: image body "a.jpg" looks up both "s_a.jpg" and "b_a.jpg", while a
					// voice body is looked up once as is.
					String[] names = type.equals("msg_image") ? new String[] { "s_" + body, "b_" + body }
							: new String[] { body };
					for (String name : names) {
						String path = TableChatRes.getInstance().getFilePath(name);
						// Names with no CHAT_RES entry are skipped. A URL entry becomes the cache
						// folder path, a separator, and the key name.
						if (path != null)
							fileList.add(path.startsWith("http") ? FileUtil.createCacheFolder(FileUtil.REC_IMAGE)
									+ File.separator + name : path);
					}
				}
			}
			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return fileList;
	}

	/**
	 * countUnRead and updateRead spell _SESSION and _IS_READ literally in raw SQL, so renaming
	 * these constants means editing those strings too.
	 */
	private static final class Fields implements AbstractAccountTable.Fields {
		public static final String SESSION = "_SESSION"; // 会话id

		public static final String KEY_TO = "_TO"; // 给谁呢

		public static final String KEY_BODY = "_BODY";

		public static final String KEY_FROM = "_FROM"; // 谁发的呢

		public static final String KEY_TIME = "_TIME";

		public static final String KEY_MSGTYPE = "_MSG_TYPE"; // 消息的类型

		public static final String KEY_CHATTYPE = "_CHAT_TYPE"; // 聊天的类型

		public static final String KEY_IS_READ = "_IS_READ"; // 该消息是否阅读过

	}

	@Override
	public void clear() {
		super.clear();
	}
}
