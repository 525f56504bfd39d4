/*
 * Gives the rest of the app static, one-call access to the local database. Almost every method
 * opens a new DBBaseOperation on DBOperationDB.DBNAME and runs one lookup or write, or a short
 * series on that same connection. It then closes the connection and returns the result, so no
 * connection outlives a call. Reads either pass DBBaseOperation's result through or copy a column
 * map into a domain object such as UserInfo, ContactGroup or StuNoteInfo. Writes use
 * DBBaseOperation helpers or SQL strings built here, with every interpolated value run through
 * escapeSql. The static currentId is shared state that updateClassInfo reads.
 */
package com.ralrero.practice.db;

import android.app.Activity;

import com.ralrero.practice.domain.ClassInfo;
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.FriendInfo;
import com.ralrero.practice.domain.NewFriendInfo;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.StuNoteList;
import com.ralrero.practice.domain.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonDBO {
	
	/**
	 * Id of the logged-in user; updateClassInfo and ChattingDB.clearCacheBySessionId
	 * read it instead of taking an id, so it must be set before they run.
	 */
	public static String currentId;
	
	/**
	 * Process-wide map from a string key to an Activity; because it is static, its entries stay
	 * referenced until they are removed.
	 */
	public static HashMap<String, Activity> activityList = new HashMap<String, Activity>();

	// 一,和个人操作相关的数据库操作
	// 1,获取用户数据
	public static UserInfo getUserInfo(String userId) {
		// Opens its own connection and closes it before returning; the column map from selectUser
		// is copied field by field into a new UserInfo.
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		HashMap<String, String> userDetail = dbs.selectUser(userId);
		UserInfo user = new UserInfo();
		// The id is taken from the argument rather than from the row.
		user.setUserId(userId);
		user.setPhone(userDetail.get(DBOperationDB.TABLE_USER_PHONE));
		user.setTrueName(userDetail.get(DBOperationDB.TABLE_USER_TRUENAME));
		user.setSex(userDetail.get(DBOperationDB.TABLE_USER_SEX));
		user.setAutograph(userDetail
				.get(DBOperationDB.TABLE_USER_AUTOGRAPH));
		user.setHighImage(userDetail
				.get(DBOperationDB.TABLE_USER_HIGHIMAGE));
		user.setSmallImage(userDetail
				.get(DBOperationDB.TABLE_USER_SMALLIMAGE));
		user.setuNumber(userDetail.get(DBOperationDB.TABLE_USER_UNUMBER));
		user.setWeeklyNumber(userDetail
				.get(DBOperationDB.TABLE_USER_WEEKLY));
		user.setIsTeacher(userDetail
				.get(DBOperationDB.TABLE_USER_ISTEACHER));
		user.setSchoolName(userDetail.get(DBOperationDB.TABLE_USER_SCHOOL));
		user.setClassName(userDetail.get(DBOperationDB.TABLE_USER_CLASS));
		user.setSysId(userDetail.get(DBOperationDB.TABLE_USER_SYSID));
		user.setTeacherName(userDetail
				.get(DBOperationDB.TABLE_USER_TEACHER));
		user.setTeacherId(userDetail
				.get(DBOperationDB.TABLE_USER_TEACHERID));
		user.setCompany(userDetail.get(DBOperationDB.TABLE_USER_COMPANY));
		user.setAddress(userDetail.get(DBOperationDB.TABLE_USER_ADDRESS));
		user.setMajor(userDetail.get(DBOperationDB.TABLE_USER_MAJOR));
		user.setGpsCode(userDetail.get(DBOperationDB.TABLE_USER_GPSCODE));
		user.setRoleName(userDetail.get(DBOperationDB.TABLE_USER_ROLENAME));
		user.setRoleId(userDetail.get(DBOperationDB.TABLE_USER_ROLEID));
		dbs.closeDb();
		return user;
	}

	// 2,判断是否存在该用户
	public static boolean isUserCount(String userId) {
		// Delegates the existence check to DBBaseOperation.isUserCount and returns its answer
		// after closing.
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		boolean isCount = dbs.isUserCount(userId);
		dbs.closeDb();
		return isCount;
	}

	// 3,更新user_info表数据
	public static void updateUser(UserInfo user) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		dbs.updateUser(user);
		dbs.closeDb();
	}

	// 4,更新user_info中的小图头像
	public static void updateSmallImg(String userId, String imgName) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Values are spliced into the SQL text after escapeSql doubles their single quotes, so
		// imgName a'b becomes 'a''b'. A null value concatenates as the word null inside the
		// quotes, so the column gets the text null.
		String update = "update user_info set "
				+ DBOperationDB.TABLE_USER_SMALLIMAGE + " ='" + escapeSql(imgName)
				+ "' where " + DBOperationDB.TABLE_USER_USERID + " ='"
				+ escapeSql(userId) + "'";
		dbs.update(update);
		dbs.closeDb();
	}

	public static void updateHighImg(String userId, String imgName) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Same pattern as updateSmallImg, but it writes the TABLE_USER_HIGHIMAGE column.
		String update = "update user_info set "
				+ DBOperationDB.TABLE_USER_HIGHIMAGE + " ='" + escapeSql(imgName)
				+ "' where " + DBOperationDB.TABLE_USER_USERID + " ='"
				+ escapeSql(userId) + "'";
		dbs.update(update);
		dbs.closeDb();
	}

	// 更新导师信息
	public static void updateMyTeacher(String userId, String teacherId,
			String teacherName) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Sets the teacher id and the teacher name in one statement, so both change together for
		// the matching user_info row.
		String update = "update user_info set "
				+ DBOperationDB.TABLE_USER_TEACHERID + " ='" + escapeSql(teacherId)
				+ "', " + DBOperationDB.TABLE_USER_TEACHER + " ='"
				+ escapeSql(teacherName) + "' where " + DBOperationDB.TABLE_USER_USERID
				+ " ='" + escapeSql(userId) + "'";
		dbs.update(update);
		dbs.closeDb();
	}

	public static void updateFriend(FriendInfo info) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		dbs.updateFriend(info);
		dbs.closeDb();
	}

	// 判断用户身份
	public static String isTeacher(String currentId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Returns the stored flag string unparsed; isUserTeacher turns the same column into a
		// boolean.
		HashMap<String, String> user = dbs.selectUser(currentId);
		String isTeacher = user
				.get(DBOperationDB.TABLE_USER_ISTEACHER);
		dbs.closeDb();
		return isTeacher;
	}

	public static ArrayList<HashMap<String, String>> getSchools() {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Reads every row of university_list as a column map.
		ArrayList<HashMap<String, String>> schoolList = dbs
				.selectAll("university_list");
		dbs.closeDb();
		return schoolList;
	}

	public static boolean isSchoolCount() {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// True when university_list holds at least one row: a count of 0 gives false, and a count
		// of 3 gives true.
		long count = dbs.countRows("university_list");
		dbs.closeDb();
		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	public static String getUserName(String userId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Reads the true-name column of the user's row; the connection closes after the value is
		// taken.
		String name = dbs.selectUser(userId).get(
				DBOperationDB.TABLE_USER_TRUENAME);
		dbs.closeDb();
		return name;
	}

	public static String getUserPhone(String userId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		HashMap<String, String> user = dbs.selectUser(userId);
		String number = user.get(DBOperationDB.TABLE_USER_PHONE);
		dbs.closeDb();
		return number;
	}

	public static boolean updatePhone(String userId, String phone) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		String updatePhone = "update user_info set "
				+ DBOperationDB.TABLE_USER_PHONE + " ='" + escapeSql(phone)
				+ "' where " + DBOperationDB.TABLE_USER_USERID + " ='"
				+ escapeSql(userId) + "'";
		// Returns DBBaseOperation.update's result for the built statement.
		boolean isUpdate = dbs.update(updatePhone);
		dbs.closeDb();
		return isUpdate;
	}

	public static boolean isUserTeacher(String userId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		HashMap<String, String> user = dbs.selectUser(userId);
		// Boolean.parseBoolean yields true only for the text true in any letter case; null, 1 or
		// yes give false.
		boolean isTeacher = Boolean.parseBoolean(user.get(DBOperationDB.TABLE_USER_ISTEACHER));
		dbs.closeDb();
		return isTeacher;
	}

	public static boolean isMyTeacher(String userId, String teacherId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		HashMap<String, String> user = dbs.selectUser(userId);
		String myTeacher = user.get(DBOperationDB.TABLE_USER_TEACHERID);
		dbs.closeDb();
		// No stored teacher id, or a null teacherId argument, yields false.
		return myTeacher != null && myTeacher.equals(teacherId);
	}

	public static boolean isMyStudent(String userId, String student) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		boolean isStudent = dbs.isMyStudent(userId, student);
		dbs.closeDb();
		return isStudent;
	}

	public static boolean isFriendExist(String userId, String friendId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Arguments go to DBBaseOperation.isFriendExist with friendId first, then userId.
		boolean isExist = dbs.isFriendExist(friendId, userId);
		dbs.closeDb();
		return isExist;
	}

	// 新朋友有关
	public static int countNewFriend(String userId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Counts the user's not-yet-added entries through countUnAdded.
		int newCount = dbs.countUnAdded(userId);
		dbs.closeDb();
		return newCount;
	}

	// 重置未接受消息通知
	public static void clearNewCount(String userId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Resets the unread count through DBBaseOperation.clearUnRead.
		dbs.clearUnRead(userId);
		dbs.closeDb();
	}

	public static boolean updateNewFriend(NewFriendInfo info) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		boolean isCheck = dbs.updateNewFriend(info);
		dbs.closeDb();
		return isCheck;
	}

	// 解除好友关系
	public static boolean deleteFriend(String userId, String friendId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Returns deleteFriend's result; the removal itself is done inside DBBaseOperation.
		boolean isCheck = dbs.deleteFriend(userId, friendId);
		dbs.closeDb();
		return isCheck;
	}

	// 同意添加好友请求
	public static boolean updateCheck(String userId, String friend) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		String updateFriend = "update friends set "
				+ DBOperationDB.TABLE_FRIEND_ISVALID + " = 'true' where "
				+ DBOperationDB.TABLE_FRIEND_USER + " = '" + escapeSql(userId)
				+ "' and " + DBOperationDB.TABLE_FRIEND_FRIID + " = '"
				+ escapeSql(friend) + "'";
		// The same column constants as for friends are used for new_friend.
		String updateNew = "update new_friend set "
				+ DBOperationDB.TABLE_FRIEND_ISVALID + " = 'true' where "
				+ DBOperationDB.TABLE_FRIEND_USER + " = '" + escapeSql(userId)
				+ "' and " + DBOperationDB.TABLE_FRIEND_FRIID + " = '"
				+ escapeSql(friend) + "'";
		// new_friend is changed only when the friends update succeeds, and only that first result
		// is returned, so a failed second update still yields true.
		boolean isCheck = dbs.update(updateFriend);
		if (isCheck) {
			dbs.update(updateNew);
		}
		dbs.closeDb();
		return isCheck;
	}

	public static ContactGroup getGroupInfo(String groupId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		HashMap<String, String> rawInfo = dbs.select("mygroup",
				DBOperationDB.TABLE_GROUP_ID, groupId);
		// Closing before the map is read works because rawInfo is an in-memory HashMap, not a
		// cursor.
		dbs.closeDb();
		ContactGroup group = new ContactGroup();
		group.setCreateId(rawInfo.get(DBOperationDB.TABLE_GROUP_CREATE));
		group.setGroupId(rawInfo.get(DBOperationDB.TABLE_GROUP_ID));
		group.setGroupName(rawInfo.get(DBOperationDB.TABLE_GROUP_NAME));
		group.setIsTeacherGroup(rawInfo
				.get(DBOperationDB.TABLE_GROUP_ISTEAGROUP));
		return group;
	}

	// 从群里面删除联系人操作
	public static boolean deleteFromGroup(String groupId, String friendId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Removes the group–friend link through deleteRelation and returns its result.
		boolean isCheck = dbs.deleteRelation(groupId, friendId);
		dbs.closeDb();
		return isCheck;
	}

	// 解散群组
	public static void deleteGroup(String groupId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		dbs.deleteGroup(groupId);
		dbs.closeDb();
	}

	public static String myTeacherGroup(String userId, String teacherId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Loads the group id lists for the user and for the teacher on the same connection.
		ArrayList<String> myGroup = dbs.selectGroupID(userId);
		ArrayList<String> teacherGroup = dbs.selectMyGroup(teacherId);
		// Returns the first id in the user's list that also appears in the teacher's list. For
		// example, user [g1, g2] and teacher [g3, g2] give g2, and no shared id gives null. The
		// connection is closed on both exits.
		for (int i = 0; i < myGroup.size(); i++) {
			for (int j = 0; j < teacherGroup.size(); j++) {
				if (myGroup.get(i).equals(teacherGroup.get(j))) {
					dbs.closeDb();
					return myGroup.get(i);
				}
			}
		}
		dbs.closeDb();
		return null;
	}

	public static boolean deleteStuNote(String teacher, String student) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		boolean isCheck = dbs.deleteStuNote(teacher, student);
		dbs.closeDb();
		return isCheck;
	}

	public static boolean clearValid(String userId,
			String friendId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Deletes every row of new_friend and returns DBBaseOperation.delete's result.
		String delete = " delete from new_friend";
		boolean isDel = dbs.delete(delete);
		dbs.closeDb();
		return isDel;
	}

	// 获取好友通知列表
	public static ArrayList<NewFriendInfo> getNewFriends(String userId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		ArrayList<NewFriendInfo> friendList = dbs.selectNewFriend(userId);
		dbs.closeDb();
		return friendList;
	}

	// 分页获取学生笔记
	public static ArrayList<StuNoteInfo> getPageNote(String userId,
			String anchorId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		ArrayList<StuNoteInfo> list = dbs.selectPageNote(userId, anchorId);
		dbs.closeDb();
		return list;
	}

	public static void updateNote(HashMap<String, ArrayList<StuNoteInfo>> updateNote,
			String userId) {
		ArrayList<StuNoteInfo> tempNote = new ArrayList<StuNoteInfo>();
		// Both keys, new and old, must be present; a missing key yields null, and size() then
		// throws NullPointerException.
		ArrayList<StuNoteInfo> newNote = updateNote.get("new");
		ArrayList<StuNoteInfo> oldNote = updateNote.get("old");
		if (newNote.size() > 0) {
			tempNote.addAll(newNote);
		}
		if (oldNote.size() > 0) {
			tempNote.addAll(oldNote);
		}
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// New notes are written before old ones, each stamped with userId first, all on one
		// connection that closes after the loop.
		for (int i = 0; i < tempNote.size(); i++) {
			tempNote.get(i).setUserId(userId);
			dbs.updateNote(tempNote.get(i));
		}
		dbs.closeDb();
	}

	public static void updateNoteList(StuNoteList list) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// Writes the whole StuNoteList through updateNoteInfo.
		dbs.updateNoteInfo(list);
		dbs.closeDb();
	}

	public static boolean weeklyCountPlus(String teacherId,
			String studentId) {
		// The increment happens inside SQL, so no read of the current count is needed: a row at 4
		// becomes 5. Rows are matched on both the teacher id and the student id.
		String update = "update weeklylist set weekcount=weekcount+1 where "
				+ DBOperationDB.TABLE_WEEKLY_TEACHER + "='" + escapeSql(teacherId)
				+ "' and " + DBOperationDB.TABLE_WEEKLY_STUDENT + "='"
				+ escapeSql(studentId) + "'";
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		boolean isUpdate = dbs.update(update);
		dbs.closeDb();
		return isUpdate;
	}

	public static boolean updateNote(String content, String lastTime,
			String noteId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// Editing the content also stores score '0', so any earlier score is reset along with the
		// new text and time.
		String updateSql = "update note set "
				+ DBOperationDB.TABLE_NOTE_CONTENT + " = '" + escapeSql(content)
				+ "', " + DBOperationDB.TABLE_NOTE_LASTTIME + " = '"
				+ escapeSql(lastTime) + "', " + DBOperationDB.TABLE_NOTE_SCORE
				+ "='0' where "
				+ DBOperationDB.TABLE_NOTE_NOTEID + " ='" + escapeSql(noteId) + "'";
		boolean isCheck = dbs.update(updateSql);
		dbs.closeDb();
		return isCheck;
	}

	public static boolean updateNote(StuNoteInfo info) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		boolean isCheck = dbs.updateNote(info);
		dbs.closeDb();
		return isCheck;
	}

	public static HashMap<String, String> noteInfo(String noteId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// Selects all columns of the note row and returns them as one map from dbs.select.
		String select = " select * from note where "
				+ DBOperationDB.TABLE_NOTE_NOTEID + " ='" + escapeSql(noteId) + "'";
		HashMap<String, String> map = dbs.select(select);
		dbs.closeDb();
		return map;
	}

	public static boolean insertNotePush(StuNoteInfo note,
			String type) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// Calls DBBaseOperation.updateNotePush, passing note and type unchanged.
		boolean isCheck = dbs.updateNotePush(note, type);
		dbs.closeDb();
		return isCheck;
	}

	public static boolean insertCommPush(StuNoteInfo note,
			String type) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		boolean isCheck = dbs.insertCommPush(note, type);
		dbs.closeDb();
		return isCheck;
	}

	public static ArrayList<StuNoteInfo> getNotePush(String userId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		ArrayList<StuNoteInfo> pushList = dbs.selectNotePush(userId);
		dbs.closeDb();
		return pushList;
	}

	public static ArrayList<StuNoteInfo> getNoteCommPush(String userId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		ArrayList<StuNoteInfo> pushList = dbs.selectCommPush(userId);
		dbs.closeDb();
		return pushList;
	}

	public static int countNotePush(String userId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// Counting is delegated, and the user id is the only filter passed.
		int count = dbs.countNotePush(userId);
		dbs.closeDb();
		return count;
	}

	public static int countCommPush(String noteId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// Filtered by note id, unlike countNotePush, which takes a user id.
		int count = dbs.countCommPush(noteId);
		dbs.closeDb();
		return count;
	}

	public static boolean setNotePushRead(String userId, String noteId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// Marks the push for this user and note as read through setNotePushRead.
		boolean isCheck = dbs.setNotePushRead(userId, noteId);
		dbs.closeDb();
		return isCheck;
	}

	public static boolean delNotePush(String userId, String noteId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		boolean isCheck = dbs.delNotePush(userId, noteId);
		dbs.closeDb();
		return isCheck;
	}

	// 获取教师本地笔记列表
	public static ArrayList<StuNoteList> getLocalNoteInfo(String teacherId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		ArrayList<StuNoteList> local = dbs.selectStuNoteList(teacherId);
		// For each list, the student's user_info row is fetched on the open connection and its
		// small image is copied in as the head image, so one query runs per entry.
		for (int i = 0; i < local.size(); i++) {
			StuNoteList unit = local.get(i);
			HashMap<String, String> userInfo = dbs.select("user_info",
					DBOperationDB.TABLE_USER_USERID, unit.getStudentId());
			local.get(i).setStuHead(
					userInfo.get(DBOperationDB.TABLE_USER_SMALLIMAGE));
		}
		dbs.closeDb();
		return local;
	}

	// 获取本地学生班级信息
	public static ArrayList<ClassInfo> getLocalClassList(String userId) {
		// getUserInfo opens and closes its own connection first; the class list is then selected
		// by that user's uNumber on a second connection.
		UserInfo user = getUserInfo(userId);
		String uNumber = user.getuNumber();
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		ArrayList<ClassInfo> classList = dbs.selectClassList(uNumber);
		dbs.closeDb();
		return classList;
	}

	// 更新班级信息
	public static boolean updateClassInfo(ClassInfo info) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// The row is chosen by CommonDBO.currentId; if it is null, escapeSql returns null and the
		// where clause compares against the text null.
		boolean isCheck = dbs.update("update user_info set "
				+ DBOperationDB.TABLE_USER_CLASS + " ='"
				+ escapeSql(info.getClassName()) + "', "
				+ DBOperationDB.TABLE_USER_MAJOR + " ='" + escapeSql(info.getMajor())
				+ "' where " + DBOperationDB.TABLE_USER_USERID + "='" + escapeSql(currentId) + "'");
		dbs.closeDb();
		return isCheck;
	}

	public static ArrayList<StuNoteInfo> getStuNoteList(String studentId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// Returns every note that selectNote finds for the student.
		ArrayList<StuNoteInfo> all = dbs.selectNote(studentId);
		dbs.closeDb();
		return all;
	}

	public static StuNoteInfo getNoteDetail(String noteId) {
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		// The connection closes before the map is read; noteId is set from the argument rather
		// than from the row.
		HashMap<String, String> note = dbs.select("note",
				DBOperationDB.TABLE_NOTE_NOTEID, noteId);
		dbs.closeDb();
		StuNoteInfo info = new StuNoteInfo();
		info.setContent(note.get(DBOperationDB.TABLE_NOTE_CONTENT));
		info.setLastTime(note.get(DBOperationDB.TABLE_NOTE_LASTTIME));
		info.setNoteId(noteId);
		info.setScore(note.get(DBOperationDB.TABLE_NOTE_SCORE));
		info.setTime(note.get(DBOperationDB.TABLE_NOTE_TIME));
		info.setTitle(note.get(DBOperationDB.TABLE_NOTE_TITLE));
		info.setUserId(note.get(DBOperationDB.TABLE_NOTE_USERID));
		return info;
	}

	// 清空当前登陆用户的所有信息
	public static boolean clearInfo() {
		// The four deletes run in the order mygroup, relation, friends, weeklylist, each only if
		// the one before succeeded. The first failure stops the chain, and its false is returned,
		// leaving later tables as they were. user_info, note and new_friend are not cleared here.
		boolean isdel = true;
		DBBaseOperation dbs = new DBBaseOperation(
				DBOperationDB.DBNAME);
		String sqlGroup = " delete from mygroup";
		isdel = dbs.delete(sqlGroup);
		if (isdel) {
			String sqlRelation = " delete from relation";
			isdel = dbs.delete(sqlRelation);
		}
		if (isdel) {
			String sqlFriend = " delete from friends";
			isdel = dbs.delete(sqlFriend);
		}
		if (isdel) {
			String sqlWeekly = " delete from weeklylist";
			isdel = dbs.delete(sqlWeekly);
		}
		dbs.closeDb();
		return isdel;
	}

	// 转义SQL字符串字面量中的单引号, null保持不变
	private static String escapeSql(String value) {
		// For example, it's becomes it''s, which SQLite reads back as it's inside a quoted
		// literal.
		return value == null ? null : value.replace("'", "''");
	}
}
