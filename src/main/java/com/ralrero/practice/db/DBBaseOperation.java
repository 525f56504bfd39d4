/*
 * Keeps a local SQLite store of users, universities, notes, comments, friend links, groups, weekly
 * counts, note pushes and class lists behind one shared database handle. The constructor resolves
 * the database file, opens it through openDb and creates each table if it is absent, so every
 * other method expects myDb to be open until closeDb is called. Most writes check for a row by its
 * key columns and then update it or insert a new one, and they report a SQLException by printing
 * it and returning false instead of throwing. Reads either copy cursor columns into domain objects
 * or into HashMaps keyed by the column names the cursor reports. A few methods take the current
 * user's id from CommonDBO.currentId instead of from an argument.
 */
package com.ralrero.practice.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ralrero.practice.domain.ClassInfo;
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.FriendInfo;
import com.ralrero.practice.domain.NewFriendInfo;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.StuNoteList;
import com.ralrero.practice.domain.University;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** 
 * @Description 本地数据库操作基础类
 */
public class DBBaseOperation {
	
	/**
	 * The one handle every method in this class uses. openDb sets it from the constructor, and
	 * closeDb releases it, so any call made after closeDb runs against a closed database.
	 */
	SQLiteDatabase myDb = null;// 数据库对象
	
	/**
	 * @Description 构造方法 获取对应的数据库对象
	 * @param  dbName 数据库名
	 */
	public DBBaseOperation(String dbName) {
		// 1.找到数据库文件所在目录
		File db = null;
		// When getSDDirectory returns null, the else branch is used and the file goes under the
		// application's own database path, which it gets from DBApplication.
		String path = FileUtil.getSDDirectory(); // 获取手机SD卡绝对路径
		// Only a non-null SD path gets the project folder and dbName appended, so the same dbName
		// maps to two different locations depending on this check.
		if(path != null) {
			// Example: for dbName "a.db" the file is <SD path>/<PROJECT_NAME>/a.db.
			path += File.separator + FileUtil.PROJECT_NAME + File.separator + dbName;
			// 数据库文件对象
			db = new File(path);
			// 2.准备好要创建数据库的文件的文件夹
			FileUtil.createFile(db, false);
		}else{
			// SD卡不可用时存在应用自己的数据库目录下
			db = DBApplication.getInstance().getDatabasePath(dbName);
			// Both branches end with a non-null File passed through createFile, so openDb below
			// always receives a file. The create statements that follow use "if not exists", so
			// reopening an existing file succeeds and leaves the columns of tables that already
			// exist as they are.
			FileUtil.createFile(db, false);
		}
		// 3.获取数据库对象
		openDb(db);
		// 公共数据库
		myDb.execSQL(" create table if not exists university_list (university_number char(8), university_name varchar(20), university_group char(1))");
		// 用户基本信息
		myDb.execSQL(" create table if not exists user_info (userid varchar(40), phone varchar(20), truename varchar(20), sex varchar(5)," +
				"autograph varchar(30), highimage varchar(40), smallimage varchar(40), rolename varchar(20), unumber varchar(20), gpscode char(30), weekly char(4), isteacher char(6), roleid varchar(6)," +
				" school varchar(40), class varchar(40), teacher varchar(10), teacherid varchar(10), company varchar(40), address varchar(100), major varchar(40), sys_id varchar(6))");
		// 动态
		myDb.execSQL(" create table if not exists note (userid varchar(40), noteid varchar(20), title varchar(40), content varchar(600), score char(1), time char(20), lasttime char(20) )");
		// 评论
		myDb.execSQL(" create table if not exists comment (cid varchar(10), noteid varchar(20), content varchar(50), time char(20)) ");
		// 学生-老师 关系
		myDb.execSQL("create table if not exists friends (userid varchar(40), friendid varchar(40), isvalid char(6), isimportant char(6))");
		// 分组(老师组)
		myDb.execSQL("create table if not exists mygroup (groupid varchar(20), groupname varchar(40), createid varchar(40), isteagroup varchar(6))");
		// 分组和用户的关系
		myDb.execSQL("create table if not exists relation (groupid varchar(20), userid varchar(40))");
		// 学生发送数量
		myDb.execSQL("create table if not exists weeklylist (teacherid varchar(40), studentid varchar(40), weekcount varchar(4), submitcount varchar(4))");
		// 互不为好友时
		myDb.execSQL("create table if not exists new_friend (userid varchar(40), friendid varchar(40), descrip varchar(40), isvalid varchar(6), isread varchar(6))");
		// 笔记推送
		myDb.execSQL(" create table if not exists note_push(userid varchar(40), noteid varchar(20), title varchar(40), content varchar(600), score char(1), lasttime char(20), msgtype varchar(30), count Integer)");
		// 学生班级列表
		myDb.execSQL(" create table if not exists class_list (unumber varchar(20), class_name varchar(60), class_id varchar(40), major varchar(40), major_id varchar(40) )");
	}
	
	/**
	 * @Description 检测表中的数据条数
	 */
	public long countRows(String tableName) {
		// tableName is spliced into the SQL text, so it must be a table name, not a value.
		// count(*) always yields exactly one row, so moveToFirst followed by getLong(0) returns 0
		// for an empty table and does not run past the end.
		Cursor c = myDb.rawQuery("select count(*) from " + tableName, null);
		c.moveToFirst();
		long count = c.getLong(0);
		c.close();
		return count;
	}
	
	/**
	 * @Description 查询用户是否存在
	 * @param userId
	 * @return boolean true已被注册 false未被注册
	 */
	public boolean isUserCount(String userId) {
		// 在user_info表中查找是否有match记录
		String sql = "select * from user_info where " + DBOperationDB.TABLE_USER_USERID + "=?";
		// The flag stays false when no row matches and also when the query throws SQLException,
		// which is only printed. A caller cannot tell "no user" from "query failed".
		boolean isCount = false;
		try {
			Cursor c = myDb.rawQuery(sql, new String [] {userId});
			if(c.getCount() > 0) {
				isCount = true;
			}
			c.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return isCount;
	}
	
	/**
	 * @Description 写入无附加数据
	 * @param sql
	 */
	public boolean insert(String sql) {
		// true {success}/false {failed}
		try {
			// Runs any single SQL statement as given, with no bound values. It returns false only
			// when execSQL throws SQLException.
			myDb.execSQL(sql);
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 写入有附加数据
	 * @param sql
	 * @param values
	 */
	public boolean insert(String sql, Object[] values) {
		// true {success}/false {failed}
		try {
			// Values bind in order to the ? placeholders in sql, so values.length must match the
			// placeholder count. insertNewFriend uses this overload.
			myDb.execSQL(sql, values);
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 插入用户数据
	 * @param user
	 * @return boolean true insert success false insert failed
	 */
	public boolean insert(UserInfo user) {
		try {
			// The statement names no columns, so the 21 values must follow user_info's column
			// order as created in the constructor: userid first and sys_id last. Adding a column
			// to the table means adding a placeholder and a value here in the same position.
			myDb.execSQL("insert into user_info values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object [] {
					user.getUserId(), user.getPhone(), user.getTrueName(), user.getSex(),
					user.getAutograph(), user.getHighImage(), user.getSmallImage(), user.getRoleName(),
					user.getuNumber(), user.getGpsCode(), user.getWeeklyNumber(), user.getIsTeacher(), user.getRoleId(),
					user.getSchoolName(), user.getClassName(), user.getTeacherName(), user.getTeacherId(), user.getCompany(), 
					user.getAddress(), user.getMajor(), user.getSysId()
			});
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 更新用户数据
	 * @param user
	 * @return boolean true update success false update failed
	 */
	public boolean updateUser(UserInfo user) {
		// true {success}/false {failed}
		String sqlSelect = " select * from user_info where " + DBOperationDB.TABLE_USER_USERID + " =?";
		try {
			// The update sets the 20 non-key columns and binds userid last for the where clause,
			// so the array below must keep that exact order.
			String sqlUpdate = "update user_info set phone=?,truename=?, sex=?, autograph=?, highimage=?, smallimage=?," +
					"rolename=?, unumber=?, gpscode=?, weekly=?, isteacher=?, roleid=?, school=?, class=?, teacher=?, " +
					"teacherid=?, company=?, address=?, major=?, sys_id=? where userid=?";
			Cursor c = myDb.rawQuery(sqlSelect, new String [] {user.getUserId()});
			// moveToNext is true when at least one row has this user id. In that case every
			// matching row is updated; otherwise a full row is inserted. The boolean from
			// insert(user) is not read, so this method returns true once either branch finishes
			// without a SQLException reaching this catch.
			if(c.moveToNext()) {
				myDb.execSQL(sqlUpdate, new Object[] {
						user.getPhone(), user.getTrueName(), user.getSex(), user.getAutograph(), user.getHighImage(),
						user.getSmallImage(), user.getRoleName(), user.getuNumber(), user.getGpsCode(), user.getWeeklyNumber(), 
						user.getIsTeacher(), user.getRoleId(), user.getSchoolName(), user.getClassName(), user.getTeacherName(), 
						user.getTeacherId(), user.getCompany(), user.getAddress(), user.getMajor(), user.getSysId(), user.getUserId()
				});
			}else{
				insert(user);
			}
			c.close();
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 插入大学数据
	 * @param university
	 * @return boolean true insert success false insert failed
	 */
	public boolean insert(University university) {
		try {
			// Binds number, name and group in the order of university_list's three columns.
			myDb.execSQL("insert into university_list values(?,?,?)", new Object [] {
					university.getuNumber(), university.getuName(), university.getuGroup()
			});
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 插入好友数据
	 * @param friend
	 * @return boolean true insert success false insert failed
	 */
	private boolean insert(FriendInfo friend) {
		// true {success}/false {failed}
		try {
			// Binds userid, friendid, isvalid and isimportant in the friends table's column order.
			// It is private and is reached through updateFriend.
			myDb.execSQL("insert into friends values(?,?,?,?)", new Object [] {
					friend.getUserId(), friend.getFriendId(), friend.getIsValid(), friend.getIsImportant()
			});
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 更新好友数据
	 * @param friend
	 * @return boolean true update success false update failed
	 */
	public boolean updateFriend(FriendInfo friend) {
		// true {success}/false {failed}
		String sqlUpdate = "update friends set isvalid=?, isimportant=?  where userid=? and friendid=?";
		// isFriendExist takes friendId first and userId second, which is the reverse of the
		// update's where order. Only the existence check and the update can throw into this catch;
		// the private insert handles its own SQLException and returns false.
		try {
			// 如果存在
			if(isFriendExist(friend.getFriendId(), friend.getUserId())) {
				myDb.execSQL(sqlUpdate, new Object[] {
						friend.getIsValid(), friend.getIsImportant(), friend.getUserId(), friend.getFriendId()
				});
			}else{
				// 如果不存在
				insert(friend);
			}
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 查找对应用户的分组信息
	 */
	public ArrayList<String> selectGroupID(String userId) {
		// Returns an empty list when the user is in no group or when the query throws
		// SQLException.
		ArrayList<String> myGroup = new ArrayList<String>();
		// 在relation表中查找userId是否有对应的分组信息
		String mygroup = " select * from relation where " + DBOperationDB.TABLE_RELATION_USER + "=?";
		try {
			Cursor c = myDb.rawQuery(mygroup, new String [] {userId});
			while(c.moveToNext()) {
				// Each relation row contributes one group id, read from the column named by
				// TABLE_GROUP_ID. A user who is in three groups yields three entries.
				myGroup.add(c.getString(c.getColumnIndex(DBOperationDB.TABLE_GROUP_ID)));
			}
			c.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return myGroup;
	}
	
	/**
	 * @Description 获取老师所有的班级信息
	 */
	public ArrayList<String> selectMyGroup(String createId){
		ArrayList<String> groups = new ArrayList<String>();
		// Lists the ids of every group whose creator column equals createId. The result is empty
		// on no match or on SQLException.
		String select = " select * from mygroup where " + DBOperationDB.TABLE_GROUP_CREATE + "=?";
		try {
			Cursor c = myDb.rawQuery(select, new String [] {createId});
			while(c.moveToNext()) {
				groups.add(c.getString(c.getColumnIndex(DBOperationDB.TABLE_GROUP_ID)));
			}
			c.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return groups;
	}
	
	/**
	 * @Description 判断家长所带的孩子是否存在
	 */
	public boolean isMyStudent(String userid, String student) {
		// True when relation links student to at least one mygroup row created by userid; the
		// inner join on groupid ties membership to creator. For example, if group g1 has createid
		// T and relation holds (g1, S), then isMyStudent(T, S) is true.
		boolean isStudent = false;
		// true 存在 false 不存在
		String sql = "select * from relation r inner join mygroup m on m.groupid=r.groupid where" +
				" m.createid=? and r.userid=?";
		try {
			Cursor c = myDb.rawQuery(sql, new String [] {userid, student});
			if(c.getCount() > 0) {
				isStudent = true;
			}
			c.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return isStudent;
	}
	
	/**
	 * @Description 获取老师名下所有的学生
	 */
	public ArrayList<HashMap<String, String>> getMyStudent(String teacherId) {
		// The query has no teacher filter. It returns members of every group flagged
		// isteagroup='true', and teacherId is only used below to drop its own rows. A user who
		// belongs to two such groups appears twice in the result.
		String sql = "select r.userid from relation r inner join mygroup m on r.groupid=m.groupid" +
				" where m.isteagroup='true' ";
		Cursor c = myDb.rawQuery(sql, null);
		ArrayList<HashMap<String, String>> students = new ArrayList<HashMap<String, String>>();
		while(c.moveToNext()) {
			HashMap<String, String> singleData = new HashMap<String, String>();
			// The same constant serves as the column looked up in the cursor and as the single key
			// of each result map.
			String name = DBOperationDB.TABLE_RELATION_USER;
			String value = c.getString(c.getColumnIndex(name));
			// 排除老师本身
			if(!value.equals(teacherId)) {
				singleData.put(name, value);
				students.add(singleData);
			}
		}
		c.close();
		return students;
	}
	
	/**
	 * @Description 插入分组数据
	 * @param group
	 * @return boolean true insert success false insert failed
	 */
	private boolean insert(ContactGroup group) {
		// true {success}/false {failed}
		try {
			// Binds groupid, groupname, createid and isteagroup in mygroup's column order. It is
			// reached through updateGroup.
			myDb.execSQL("insert into mygroup values(?,?,?,?)", new Object []{
					group.getGroupId(), group.getGroupName(), group.getCreateId(), group.getIsTeacherGroup()
			});
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 更新分组数据
	 * @param user
	 * @return boolean true update success false update failed
	 */
	public boolean updateGroupUser(UserInfo user) {
		// true {success}/false {failed}
		String sqlSelect = " select * from user_info where " + DBOperationDB.TABLE_USER_USERID + " =?";
		try {
			// The update path changes only name, small image, gps code and address. The insert
			// path below writes the whole UserInfo, so a new user gets every column filled, while
			// an existing user keeps its other columns.
			String sqlUpdate = "update user_info set truename=?, smallimage=?, gpscode=?, address=? where userid=?";
			Cursor c = myDb.rawQuery(sqlSelect, new String [] {user.getUserId()});
			if(c.moveToNext()) {
				myDb.execSQL(sqlUpdate, new Object[] {
						user.getTrueName(), user.getSmallImage(), user.getGpsCode(), user.getAddress(), user.getUserId()
				});
			}else{
				insert(user);
			}
			c.close();
			return true;
		}catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 删除组关系
	 */
	public void deleteGroup(String groupId) {
		// The group row is removed first and then its membership rows are removed. The two
		// statements run separately, without a shared transaction.
		myDb.delete("mygroup", DBOperationDB.TABLE_GROUP_ID + "=? ", new String[]{groupId});
		deleteGroupRelation(groupId);
	}
	
	/**
	 * @Description 更新组数据
	 * @param group
	 * @return boolean true update success false update failed
	 */
	public boolean updateGroup(ContactGroup group) {
		// true {success}/false {failed}
		String sqlSelect = " select * from mygroup where " + DBOperationDB.TABLE_GROUP_ID + " =?";
		try {
			// Works as an upsert keyed on groupid: when a group with this id exists, its name,
			// creator and teacher flag are overwritten; otherwise the full group is inserted.
			String sqlUpdate = "update mygroup set groupname=?, createid=?, isteagroup=? where groupid=?";
			Cursor c = myDb.rawQuery(sqlSelect, new String [] {group.getGroupId()});
			if(c.moveToNext()) {
				myDb.execSQL(sqlUpdate, new Object[] {
						group.getGroupName(), group.getCreateId(), group.getIsTeacherGroup(), group.getGroupId()
				});
			}else{
				insert(group);
			}
			c.close();
			return true;
		}catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 插入微记信息
	 * @param list
	 * @return boolean true update success false update failed
	 */
	private boolean insert(StuNoteList list) {
		// true {success}/false {failed}
		try {
			// Binds teacherid, studentid, weekcount and submitcount in weeklylist's column order.
			myDb.execSQL("insert into weeklylist values(?,?,?,?)", new Object[] {
					list.getTeacherId(), list.getStudentId(), list.getWeeklyCount(), list.getSubmitCount()
			});
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 更新微记数据
	 * @param list
	 * @return boolean true update success false update failed
	 */
	public boolean updateNoteInfo(StuNoteList list) {
		// true {success}/false {failed}
		String sqlSelect = " select * from weeklylist where " + DBOperationDB.TABLE_WEEKLY_STUDENT + " =?";
		try {
			// Both the lookup and the update are keyed on studentid alone, so every row for that
			// student is rewritten, teacherid included. Only a student with no row at all gets an
			// insert.
			String sqlUpdate = "update weeklylist set teacherid=?, weekcount=?, submitcount=? where studentid=?";
			Cursor c = myDb.rawQuery(sqlSelect, new String [] {list.getStudentId()});
			if(c.moveToNext()) {
				myDb.execSQL(sqlUpdate, new Object[] {
						list.getTeacherId(), list.getWeeklyCount(), list.getSubmitCount(), list.getStudentId()
				});
			}else{
				insert(list);
			}
			c.close();
			return true;
		}catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 获取微记列表
	 */
	public ArrayList<StuNoteList> selectStuNoteList(String teacherId) {
		// The first pass collects members of every teacher-flagged group into maps keyed by the
		// column names the cursor reports. It does not exclude teacherId, unlike getMyStudent.
		String sql = "select r.userId from relation r inner join mygroup m on r.groupid=m.groupid " +
				"where m.isteagroup='true'";
		Cursor c = myDb.rawQuery(sql, null);
		ArrayList<HashMap<String, String>> students = new ArrayList<HashMap<String, String>>();
		while(c.moveToNext()) {
			HashMap<String, String> singleData = new HashMap<String, String>();
			// The map is keyed by the column names the cursor reports.
			for(int i=0; i<c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				singleData.put(name, c.getString(c.getColumnIndex(name)));
			}
			students.add(singleData);
		}
		c.close();
		ArrayList<StuNoteList> allNote = new ArrayList<StuNoteList>();
		// One weeklylist query runs per collected student, filtered by both teacherId and that
		// student. The student id is read from each map under TABLE_RELATION_USER.
		for(int i=0; i<students.size(); i++) {
			String select = "select * from weeklylist where " + 
					DBOperationDB.TABLE_WEEKLY_TEACHER + " =? and " + DBOperationDB.TABLE_WEEKLY_STUDENT + 
					" =?";
			HashMap<String, String> note = select(select, new String[] {
					String.valueOf(teacherId), String.valueOf(students.get(i).get(DBOperationDB.TABLE_RELATION_USER))
			});
			// Students with no weeklylist row for this teacher are skipped. For example, with
			// collected students A and B where only A has a row for teacher T, the result holds
			// one StuNoteList for A.
			if(note.size() > 0) {
				StuNoteList noteList = new StuNoteList();
				noteList.setTeacherId(teacherId);
				noteList.setStudentId(note.get(DBOperationDB.TABLE_WEEKLY_STUDENT));
				noteList.setWeeklyCount(note.get(DBOperationDB.TABLE_WEEKLY_COUNT));
				noteList.setSubmitCount(note.get(DBOperationDB.TABLE_WEEKLY_SUBMIT));
				allNote.add(noteList);
			}
		}
		return allNote;
	}
		
	/**
	 * @Description 在微记列表删除对应学生的信息
	 */
	public boolean deleteStuNote(String teacher, String student) {
		String delNote = "delete from weeklylist where " + DBOperationDB.TABLE_WEEKLY_TEACHER +
				" =? and " + DBOperationDB.TABLE_WEEKLY_STUDENT + " =?";
		// Removes only the row for this teacher-student pair and returns the private delete's
		// result.
		return delete(delNote, new Object[] {teacher, student});
	}
	
	/**
	 * @Description 获取表内所有的信息
	 */
	public ArrayList<HashMap<String, String>> selectAll(String tableName) {
		// Returns one map per row, with every value read through getString. tableName is spliced
		// into the SQL text.
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		String sql = "select * from " + tableName;
		Cursor c = myDb.rawQuery(sql, null);
		while(c.moveToNext()) {
			HashMap<String, String> singleData = new HashMap<String, String>();
			for(int i=0; i<c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				singleData.put(name, c.getString(c.getColumnIndex(name)));
			}
			ret.add(singleData);
		}
		c.close();
		return ret;
	}
	
	/**
	 * @Description 获取表内对应信息
	 */
	public ArrayList<HashMap<String, String>> selectAll(String tableName, String key, String value) {
		ArrayList<HashMap<String, String>> ret = new ArrayList<HashMap<String, String>>();
		// key is spliced into the SQL as a column name while value is bound. A null value is bound
		// as the text "null" through String.valueOf.
		String sql = "select * from " + tableName + " where " + key + "=?";
		Cursor c = myDb.rawQuery(sql, new String[] {String.valueOf(value)});
		while(c.moveToNext()) {
			HashMap<String, String> singleData = new HashMap<String, String>();
			for(int i=0; i<c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				singleData.put(name, c.getString(c.getColumnIndex(name)));
			}
			ret.add(singleData);
		}
		c.close();
		return ret;
	}
	
	/**
	 * @Description 获取用户信息
	 * @param userId
	 */
	public HashMap<String, String> selectUser(String userId) {
		// Returns an empty map when no row matches or when SQLException is thrown. If several rows
		// share the id, later rows overwrite earlier values in the one map.
		HashMap<String, String> singleData = new HashMap<String, String>();
		String sql = "select * from user_info where " + DBOperationDB.TABLE_USER_USERID + "=?";
		try {
			Cursor c = myDb.rawQuery(sql, new String [] {userId});
			while(c.moveToNext()) {
				for(int i=0; i<c.getColumnCount(); i++) {
					String name = c.getColumnName(i);
					singleData.put(name, c.getString(c.getColumnIndex(name)));
				}
			}
			c.close();
		} catch(SQLException e) {
			e.printStackTrace();
		}
		return singleData;
	}
	
	/**
	 * @Description 获取记录信息
	 * @param userId
	 */
	public ArrayList<StuNoteInfo> selectPageNote(String userId, String anchorNote) {
		// Pages notes five at a time, newest noteid first. With a null anchorNote it returns the
		// first page; otherwise it returns up to five notes whose noteid is below the anchor,
		// which is normally the last noteid of the previous page.
		ArrayList<StuNoteInfo> list = new ArrayList<StuNoteInfo>();
		String select;
		String[] args;
		if(anchorNote == null) {
			select = "select * from note where " + DBOperationDB.TABLE_NOTE_USERID + "=? " + 
				"order by noteid desc limit 5"; //  倒序排
			args = new String[] {userId};
		}else {
			// noteid is a varchar column, so both "<" and the ordering compare text. For example,
			// "9" sorts above "10", and an anchor of "10" does not return "9".
			select = "select * from note where " + DBOperationDB.TABLE_NOTE_USERID + "=? and " +
					DBOperationDB.TABLE_NOTE_NOTEID + " < ?" + 
					" order by noteid desc limit 5";
			args = new String[] {userId, anchorNote};
		}
		// A page shorter than five rows, or an empty list, tells the caller there are no older
		// notes for this user.
		Cursor c = myDb.rawQuery(select, args);
		while(c.moveToNext()) {
			StuNoteInfo note = new StuNoteInfo();
			note.setUserId(userId); // 学生ID存储
			note.setNoteId(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_NOTEID)));
			note.setTitle(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_TITLE)));
			note.setContent(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_CONTENT)));
			note.setScore(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_SCORE)));
			note.setTime(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_TIME)));
			note.setLastTime(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_LASTTIME)));
			list.add(note);
		}
		c.close();
		return list;
	}
	
	/**
	 * @Description 获取全部的记录信息
	 * @param userId
	 */
	public ArrayList<StuNoteInfo> selectNote(String userId) {
		// Same mapping as selectPageNote, but with no limit and no anchor, so it returns every
		// note for the user, newest noteid first by text order.
		ArrayList<StuNoteInfo> list = new ArrayList<StuNoteInfo>();
		String select = "select * from note where " + DBOperationDB.TABLE_NOTE_USERID + "=? " + 
			"order by noteid desc";
		Cursor c = myDb.rawQuery(select, new String[] {userId});
		while(c.moveToNext()) {
			StuNoteInfo note = new StuNoteInfo();
			note.setUserId(userId); // 学生ID存储
			note.setNoteId(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_NOTEID)));
			note.setTitle(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_TITLE)));
			note.setContent(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_CONTENT)));
			note.setScore(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_SCORE)));
			note.setTime(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_TIME)));
			note.setLastTime(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_LASTTIME)));
			list.add(note);
		}
		c.close();
		return list;
	}
	
	/**
	 * @Description 数据查询选定
	 */
	public HashMap<String, String> select(String sql) {
		// Runs caller-built SQL without bound values and folds every row into one map. A later row
		// overwrites columns of the same name, so the map holds the last row's values, and it is
		// empty when nothing matches.
		HashMap<String, String> row = new HashMap<String, String>();
		Cursor c = myDb.rawQuery(sql, null);
		while(c.moveToNext()) {
			for(int i=0; i<c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				row.put(name, c.getString(c.getColumnIndex(name)));
			}
		}
		c.close();
		return row;
	}
	
	/**
	 * @Description 带参数的数据查询选定
	 */
	private HashMap<String, String> select(String sql, String[] args) {
		// Same folding as select(String) but with bound args. selectStuNoteList relies on it
		// returning an empty map when no row matches.
		HashMap<String, String> row = new HashMap<String, String>();
		Cursor c = myDb.rawQuery(sql, args);
		while(c.moveToNext()) {
			for(int i=0; i<c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				row.put(name, c.getString(c.getColumnIndex(name)));
			}
		}
		c.close();
		return row;
	}
	
	/**
	 * @Description 数据多条查询
	 */
	public ArrayList<HashMap<String, String>> selectMore(String sql) {
		// Unlike select, this keeps each row as its own map in result order, so nothing is
		// overwritten.
		ArrayList<HashMap<String, String>> listAll = new ArrayList<HashMap<String, String>>();
		Cursor c = myDb.rawQuery(sql, null);
		while(c.moveToNext()) {
			HashMap<String, String> listUnit = new HashMap<String, String>();
			for(int i=0; i<c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				listUnit.put(name, c.getString(c.getColumnIndex(name)));
			}
			listAll.add(listUnit);
		}
		c.close();
		return listAll;
	}
	
	/**
	 * @Description 数据查询选定
	 */
	public HashMap<String, String> select(String tableName, String key, String value) {
		HashMap<String, String> row = new HashMap<String, String>();
		// Because rows fold into one map, this suits lookups where key identifies at most one row;
		// otherwise the last matching row's values are returned.
		String sql = "select * from " + tableName + " where " + key + " = ?";
		Cursor c = myDb.rawQuery(sql, new String[] {String.valueOf(value)});
		while(c.moveToNext()) {
			for(int i=0; i<c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				row.put(name, c.getString(c.getColumnIndex(name)));
			}
		}
		c.close();
		return row;
	}
	
	/**
	 * @Description 获取单个key的值
	 */
	public String selectKey(String tableName, String key, String value) {
		// Returns the key column of the first matching row, which is the value just searched for
		// when it matches. When no row matches, it returns null.
		String s = null;
		String sql = "select * from " + tableName + " where " + key + " = ?";
		Cursor c = myDb.rawQuery(sql, new String[] {String.valueOf(value)});
		if(c.moveToNext()) {
			s = c.getString(c.getColumnIndex(key));
		}
		c.close();
		return s;
	}
	
	/**
	 * @Description 查询好友数据
	 * @param friendId
	 * @return boolean
	 */
	public boolean isFriendExist(String friendId, String userId) {
		// true 存在 false 不存在
		boolean result = true;
		// friendId comes first in the argument list. The cursor is closed on both branches before
		// the flag is returned.
		String sql = "select * from friends where " + DBOperationDB.TABLE_FRIEND_FRIID + "=? and " +
				DBOperationDB.TABLE_FRIEND_USER + "=?";
		Cursor c = myDb.rawQuery(sql, new String [] {friendId, userId});
		if(c.moveToNext()) {
			c.close();
		}else{
			c.close();
			result = false;
		}
		return result;
	}
	
	/**
	 * @Description 查询分组关系
	 * @param groupId
	 * @return boolean
	 */
	public boolean isRelationExist(String groupId, String userId) {
		// true 存在 false 不存在
		boolean result = true;
		// True when the given user is a member of the given group in relation.
		String sql = "select * from relation where " + DBOperationDB.TABLE_RELATION_GROUPID + "=? and " +
				DBOperationDB.TABLE_RELATION_USER + "=?";
		Cursor c = myDb.rawQuery(sql, new String [] {groupId, userId});
		if(c.moveToNext()) {
			c.close();
		}else{
			c.close();
			result = false;
		}
		return result;
	}
	
	/**
	 * @Description 查询微记
	 * @param cid
	 * @return boolean
	 */
	public boolean isWeeklyExist(String cid) {
		// true 存在 false 不存在
		boolean result = true;
		// Checks the note table by noteid alone, whichever user owns it.
		String sql = "select * from note where " + DBOperationDB.TABLE_NOTE_NOTEID + "=? ";
		Cursor c = myDb.rawQuery(sql, new String [] {cid});
		if(c.moveToNext()) {
			c.close();
		}else{
			c.close();
			result = false;
		}
		return result;
	}
	
	/**
	 * @Description 删除对应关系(删除分组)
	 */
	public boolean deleteRelation(String groupId, String userId) {
		// Removes one user from one group and leaves the user's other memberships in place.
		String delete = "delete from relation where " + DBOperationDB.TABLE_RELATION_GROUPID +
				" =? and " + DBOperationDB.TABLE_RELATION_USER + " =?";
		return delete(delete, new Object[] {groupId, userId});
	}
	
	/**
	 * @Description 删除对应关系
	 */
	public boolean deleteRelation(String friendId) {
		// Removes the user from every group. A SQLException is swallowed without being printed and
		// turns into false.
		String delRelation = "delete from relation where " + DBOperationDB.TABLE_RELATION_USER + " = ?";
		boolean result = false;
		try {
			myDb.execSQL(delRelation, new Object[] {friendId});
			result = true;
		}catch (SQLException e) {
		}
		return result;
	}
	
	/**
	 * @Description 删除对应关系(删除分组)
	 */
	public boolean deleteGroupRelation(String groupId) {
		// Removes all members of one group; deleteGroup calls it after deleting the group row.
		// Failures are swallowed the same way as in deleteRelation(String).
		String delRelation = "delete from relation where " + DBOperationDB.TABLE_RELATION_GROUPID + " = ?";
		boolean result = false;
		try {
			myDb.execSQL(delRelation, new Object[] {groupId});
			result = true;
		}catch (SQLException e) {
		}
		return result;
	}
	
	/**
	 * @Description 直接修改
	 * @param sql
	 * @return boolean
	 */
	public boolean update(String sql) {
		// true {success}/ false{failed}
		try {
			// Same behavior as insert(String) and delete(String): any single statement runs as
			// given, and the result is false only on SQLException.
			myDb.execSQL(sql);
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 带参数修改
	 * @param sql
	 * @param values
	 * @return boolean
	 */
	private boolean update(String sql, Object[] values) {
		// true {success}/ false{failed}
		try {
			// Bound-value variant used by UpdateCheck and setNotePushRead.
			myDb.execSQL(sql, values);
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 插入笔记信息
	 * @param noteInfo
	 * @return boolean
	 */
	private boolean insert(StuNoteInfo noteInfo) {
		// true {success}/false {failed}
		try {
			// Binds the seven note columns in table order, including time. It is reached through
			// updateNote.
			myDb.execSQL("insert into note values(?,?,?,?,?,?,?)", new Object [] {
					noteInfo.getUserId(), noteInfo.getNoteId(), noteInfo.getTitle(), noteInfo.getContent(),
					noteInfo.getScore(), noteInfo.getTime(), noteInfo.getLastTime()
			});
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 更新笔记信息
	 * @param info
	 * @return boolean true update success false update failed
	 */
	public boolean updateNote(StuNoteInfo info) {
		// true {success}/false {failed}
		String sqlSelect = "select * from note where userid=? and noteid=?";
		// The lookup and update key on userid plus noteid. The update path leaves the time column
		// as stored, and only an insert writes it.
		try {
			String sqlUpdate = "update note set title=?, content=?, score=?," +
					"lasttime=? where userid=? and noteid=?";
			// A row found means update; none found means insert. The insert's own boolean is not
			// read, so the result is true unless a SQLException reaches the catch.
			Cursor c = myDb.rawQuery(sqlSelect, new String [] {info.getUserId(), info.getNoteId()});
			if(c.moveToNext()) {
				myDb.execSQL(sqlUpdate, new Object[] {
						info.getTitle(), info.getContent(), info.getScore(), 
						info.getLastTime(), info.getUserId(), info.getNoteId()
				});
			}else{
				insert(info);
			}
			c.close();
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 删除
	 * @param sql
	 * @return boolean
	 */
	public boolean delete(String sql) {
		// true {success}/false {failed}
		try {
			// Runs a caller-built statement as given and returns false only when execSQL throws
			// SQLException.
			myDb.execSQL(sql);
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 带参数删除
	 * @param sql
	 * @param values
	 * @return boolean
	 */
	private boolean delete(String sql, Object[] values) {
		// true {success}/false {failed}
		try {
			// Bound-value variant behind deleteStuNote, deleteRelation(String, String),
			// deleteFriend and delNotePush.
			myDb.execSQL(sql, values);
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 插入好友申请
	 * @param friend
	 * @return boolean
	 */
	private boolean insertNewFriend(NewFriendInfo friend) {
		// true {success}/false {failed}
		String insert = "insert into new_friend values(?,?,?,?,?)";
		// Binds userid, friendid, descrip, isvalid and isread in new_friend's column order,
		// through insert(String, Object[]).
		return insert(insert, new Object[] {
				friend.getUserId(), friend.getFriendId(), friend.getDescrip(), friend.getIsValid(), friend.getIsRead()
		});
	}
	
	/**
	 * @Description 更新好友申请
	 * @param friend
	 * @return boolean true update success false update failed
	 */
	public boolean updateNewFriend(NewFriendInfo friend) {
		// true {success}/false {failed}
		String sqlSelect = "select * from new_friend where " + DBOperationDB.TABLE_FRIEND_USER + 
				"=? and " + DBOperationDB.TABLE_FRIEND_FRIID + "=?";
		try {
			// The request is inserted only when no row exists for this user-friend pair. An
			// existing request keeps its stored descrip, isvalid and isread.
			Cursor c = myDb.rawQuery(sqlSelect, new String [] {friend.getUserId(), friend.getFriendId()});
			if(!c.moveToNext()) {
				insertNewFriend(friend);
			}
			c.close();
			return true;
		}catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 删除好友申请
	 * @return boolean
	 */
	public boolean delNewFriend(String currentId, String friendId) {
		String delNewFri = "delete from new_friend where " + DBOperationDB.TABLE_FRIEND_USER +
				" =? and " + DBOperationDB.TABLE_FRIEND_FRIID + " =?";
		boolean result = false;
		try {
			// A SQLException is swallowed without being printed and turns into false.
			myDb.execSQL(delNewFri, new Object[] {currentId, friendId});
			result = true;
		}catch (SQLException e) {
		}
		return result;
	}
	
	/**
	 * @Description 获取新的朋友
	 */
	public ArrayList<NewFriendInfo> selectNewFriend(String userId) {
		// Starts from friends rows of this user still marked isvalid='false', reading friendid and
		// isvalid from each.
		String notFriend = " select * from friends where " + DBOperationDB.TABLE_FRIEND_USER + 
				"=? and " + DBOperationDB.TABLE_FRIEND_ISVALID + "='false'";
		// new_friend 中没有的
		ArrayList<NewFriendInfo> notMyFriend = new ArrayList<NewFriendInfo>();
		try {
			Cursor c = myDb.rawQuery(notFriend, new String[] {userId});
			while(c.moveToNext()) {
				NewFriendInfo info = new NewFriendInfo();
				info.setFriendId(c.getString(c.getColumnIndex(DBOperationDB.TABLE_FRIEND_FRIID)));
				info.setIsValid(c.getString(c.getColumnIndex(DBOperationDB.TABLE_FRIEND_ISVALID)));
				info.setUserId(userId);
				notMyFriend.add(info);
			}
			c.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		ArrayList<NewFriendInfo> newfriend = new ArrayList<NewFriendInfo>();
		// Each new_friend row for the user removes the matching entries from the friends-based
		// list and is added with its description.
		ArrayList<HashMap<String, String>> allNew = selectAll("new_friend", DBOperationDB.TABLE_FRIEND_USER, userId);
		for(int i=0; i<allNew.size(); i++) {
			String friendId = allNew.get(i).get(DBOperationDB.TABLE_FRIEND_FRIID);
			for(int j=0; j<notMyFriend.size(); j++) {
				if(friendId.equals(notMyFriend.get(j).getFriendId())) {
					notMyFriend.remove(j);
				}
			}
			NewFriendInfo info = new NewFriendInfo();
			info.setDescrip(allNew.get(i).get(DBOperationDB.TABLE_FRIEND_DESCRIP));
			info.setFriendId(friendId);
			info.setIsValid(allNew.get(i).get(DBOperationDB.TABLE_FRIEND_ISVALID));
			info.setUserId(userId);
			newfriend.add(info);
		}
		// The leftover friends-only entries are put in front of the request entries. For example,
		// unconfirmed friends {A, B} with requests {B, C} yield [A, B, C], where B and C carry
		// their descrip.
		newfriend.addAll(0, notMyFriend);
		return newfriend;
	}
	
	/**
	 * @Description	获取未读信息数据
	 */
	public int countUnAdded(String userId) {
		// count(*) returns one row, so the count is read from column 0. It stays 0 if the query
		// throws SQLException.
		String sql = " select count(*) from new_friend where " + DBOperationDB.TABLE_FRIEND_USER + 
				"=? and " + DBOperationDB.TABLE_FRIEND_ISREAD + "='false'";
		int count = 0;
		try {
			Cursor c = myDb.rawQuery(sql, new String[] {userId});
			c.moveToFirst();
			count = c.getInt(0);
			c.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * @Description	清除未读信息数据
	 */
	public void clearUnRead(String userId) {
		// Selects this user's unread requests and marks each one read by its friend id. The update
		// runs while this cursor is still open.
		String sqlSelect = " select * from new_friend where " + DBOperationDB.TABLE_FRIEND_USER + 
				"=? and " + DBOperationDB.TABLE_FRIEND_ISREAD + "='false'";
		try {
			Cursor c = myDb.rawQuery(sqlSelect, new String[] {userId});
			while(c.moveToNext()) {
				String isRead = c.getString(c.getColumnIndex(DBOperationDB.TABLE_FRIEND_ISREAD));
				// parseBoolean returns true only for "true", ignoring case, so any other stored
				// value counts as unread and is rewritten to 'true'.
				if(!Boolean.parseBoolean(isRead)) {
					String friend = c.getString(c.getColumnIndex(DBOperationDB.TABLE_FRIEND_FRIID));
					String sqlUpdate = " update new_friend set " + DBOperationDB.TABLE_FRIEND_ISREAD + "='true' where " +
							DBOperationDB.TABLE_FRIEND_USER + "=? and " + DBOperationDB.TABLE_FRIEND_FRIID + "=?";
					myDb.execSQL(sqlUpdate, new Object[] {userId, friend});
				}
			}
			c.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @Description 删除好友
	 * @param userId friendId
	 */
	public boolean deleteFriend(String userId, String friendId) {
		// Removes the friend link, the friend's membership in every group, and the request stored
		// under CommonDBO.currentId, in that order.
		String delete = "delete from friends where " + DBOperationDB.TABLE_FRIEND_USER + " = ?" 
							+ " and " + DBOperationDB.TABLE_FRIEND_FRIID + " = ?";
		delete(delete, new Object[] {userId, friendId});
		deleteRelation(friendId);
		// Only the request deletion's result is returned; the results of the first two steps are
		// not checked.
		return delNewFriend(CommonDBO.currentId, friendId);
	}
	
	/**
	 * @Description 更新好友关系
	 * @param userId
	 */
	public boolean UpdateCheck(String userId) {
		// Marks valid the friends row owned by CommonDBO.currentId that points at userId, so
		// userId here is the friend, not the owner.
		String update = "update friends set " + DBOperationDB.TABLE_FRIEND_ISVALID + " = 'true' where " +
				DBOperationDB.TABLE_FRIEND_USER + " = ? and " + DBOperationDB.TABLE_FRIEND_FRIID + " = ?";
		return update(update, new Object[] {CommonDBO.currentId, userId});
	}
	
	/**
	 * @Description 插入推送数据
	 * @param note
	 * @return boolean
	 */
	public boolean insertNotePush(StuNoteInfo note, String type) {
		// true {success}/false {failed}
		try {
			// Eight values in note_push column order: the message type is given by the caller and
			// the unread count comes from the note.
			myDb.execSQL("insert into note_push values(?,?,?,?,?,?,?,?)", new Object [] {
					note.getUserId(), note.getNoteId(), note.getTitle(), note.getContent(),
					note.getScore(), note.getLastTime(), type, note.getUnReadCount()
			});
			return true;
		} catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 更新推送的微记
	 * @param note
	 * @return boolean true update success false update failed
	 */
	public boolean updateNotePush(StuNoteInfo note, String type) {
		// true {success}/false {failed}
		String select = "select * from note_push where " + DBOperationDB.TABLE_NOTE_NOTEID + " =?";
		// The existence check uses noteid alone, while the update is limited to userid plus
		// noteid. The count column is never changed on this path.
		try {
			String sqlUpdate = "update note_push set title=?, content=?, score=?, lasttime=?, msgtype=? where userid=? and noteid=?";
			String noteId = note.getNoteId();
			Cursor c = myDb.rawQuery(select, new String [] {noteId});
			if(c.moveToNext()) {
				// The values are bound as strings, in the order title, content, score, lasttime,
				// msgtype, then the two keys of the where clause.
				myDb.execSQL(sqlUpdate, new String[] {
						note.getTitle(), note.getContent(), note.getScore(), note.getLastTime(), type, note.getUserId(), note.getNoteId()
				});
			}else{
				insertNotePush(note, type);
			}
			c.close();
			return true;
		}catch(SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @Description 获取推送微记
	 */
	public ArrayList<StuNoteInfo> selectNotePush(String userId) {
		ArrayList<StuNoteInfo> pushInfo = new ArrayList<StuNoteInfo>();
		String select = " select * from note_push where " + DBOperationDB.TABLE_NOTE_USERID + " =? and ("
				+ DBOperationDB.TABLE_PUSH_TYPE + "=? or " + DBOperationDB.TABLE_PUSH_TYPE + "=? ) order by noteid desc";
		// Only rows whose type is msg_addWeekly or msg_editWeekly are returned, ordered by noteid
		// as text, with the stored unread count copied into each note.
		Cursor ca = myDb.rawQuery(select, new String[] {userId, "msg_addWeekly", "msg_editWeekly"});
		while(ca.moveToNext()) {
			StuNoteInfo note = new StuNoteInfo();
			note.setUserId(userId);
			note.setNoteId(ca.getString(ca.getColumnIndex(DBOperationDB.TABLE_NOTE_NOTEID)));
			note.setTitle(ca.getString(ca.getColumnIndex(DBOperationDB.TABLE_NOTE_TITLE)));
			note.setContent(ca.getString(ca.getColumnIndex(DBOperationDB.TABLE_NOTE_CONTENT)));
			note.setScore(ca.getString(ca.getColumnIndex(DBOperationDB.TABLE_NOTE_SCORE)));
			note.setLastTime(ca.getString(ca.getColumnIndex(DBOperationDB.TABLE_NOTE_LASTTIME)));
			note.setUnReadCount(ca.getInt(ca.getColumnIndex(DBOperationDB.TABLE_PUSH_COUNT)));
			pushInfo.add(note);
		}
		ca.close();
		return pushInfo;
	}
	
	/**
	 * @Description 存在学生未读的笔记
	 */
	public int countNotePush(String userId) {
		String countSql = " select count(*) from note_push where " + DBOperationDB.TABLE_NOTE_USERID + 
				" =? and (" + DBOperationDB.TABLE_PUSH_TYPE + "=? or " + DBOperationDB.TABLE_PUSH_TYPE 
				+ "=? ) order by noteid desc";
		// Counts the same two message types as selectNotePush. count(*) yields one row even when
		// nothing matches.
		Cursor ca = myDb.rawQuery(countSql, new String[] {userId, "msg_addWeekly", "msg_editWeekly"});
		ca.moveToFirst();
		int count = ca.getInt(0);
		ca.close();
		return count;
	}
	
	/**
	 * @Description 设置对应的推送微记已阅读
	 */
	public boolean setNotePushRead(String userId, String noteId) {
		// Resets the unread count to 0 and keeps the row, so the note still appears in
		// selectNotePush and countNotePush.
		String update = " update note_push set " + DBOperationDB.TABLE_PUSH_COUNT + "=0 where " +
				DBOperationDB.TABLE_NOTE_USERID + " =? and " + 
				DBOperationDB.TABLE_NOTE_NOTEID + " =?";
		return update(update, new Object[] {userId, noteId});
	}
	
	/**
	 * @Description 删除对应的微记数据
	 */
	public boolean delNotePush(String userId, String noteId) {
		String delete = " delete from note_push where " + DBOperationDB.TABLE_NOTE_USERID + 
				" =? and " + DBOperationDB.TABLE_NOTE_NOTEID + " =?";
		// Removes the push row for this user and note entirely.
		return delete(delete, new Object[] {userId, noteId});
	}
	
	/**
	 * @Description 获取未读评论数量
	 */
	public int countCommPush(String noteId) {
		String selectSql = " select " + DBOperationDB.TABLE_PUSH_COUNT + " from note_push where " + DBOperationDB.TABLE_NOTE_NOTEID + " =?";
		int count = 0;
		// Returns 0 when no row has this noteId. When several rows share it, the loop keeps the
		// last row's count.
		Cursor ca = myDb.rawQuery(selectSql, new String[] {noteId});
		while(ca.moveToNext()) {
			count = ca.getInt(ca.getColumnIndex(DBOperationDB.TABLE_PUSH_COUNT));
		}
		ca.close();
		return count;
	}
	
	/**
	 * @Description 插入未阅读评论数量
	 */
	public boolean insertCommPush(StuNoteInfo note, String type) {
		// The presence check counts rows by noteid alone, while the increment is limited to userid
		// plus noteid.
		String countSql = " select count(*) from note_push where " + DBOperationDB.TABLE_NOTE_NOTEID + "=?";
		String sqlUpdate = "update note_push set lasttime=?, score=?, count=count+1 where userid=? and noteid=?";
		String noteId = note.getNoteId();
		String userId = note.getUserId();
		try {
			Cursor countC = myDb.rawQuery(countSql, new String[] {noteId});
			countC.moveToFirst();
			int count = countC.getInt(0);
			countC.close();
			// An existing row gets its count raised by one and its lasttime and score refreshed,
			// with title, content and type left as stored. Otherwise a new row starts at count 1
			// with the given type. For example, a first comment creates count 1 and a second makes
			// it 2.
			if(count > 0) {
				myDb.execSQL(sqlUpdate, new String [] {note.getLastTime(), note.getScore(), userId, noteId});
			}else{
				myDb.execSQL("insert into note_push values(?,?,?,?,?,?,?,?)", new Object [] {
						note.getUserId(), note.getNoteId(), note.getTitle(), note.getContent(), note.getScore(),
						note.getLastTime(), type, 1
				});
			}
			return true;
		}catch(SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * @Description 获取评论推送
	 */
	public ArrayList<StuNoteInfo> selectCommPush(String userId) {
		ArrayList<StuNoteInfo> pushInfo = new ArrayList<StuNoteInfo>();
		String select = " select * from note_push where " + DBOperationDB.TABLE_NOTE_USERID + " =? and "
				+ DBOperationDB.TABLE_PUSH_TYPE + "=? order by noteid desc";
		// Only rows of type msg_addComments are returned, newest noteid first by text order, each
		// carrying its unread comment count.
		Cursor c = myDb.rawQuery(select, new String[] {userId, "msg_addComments"});
		while(c.moveToNext()) {
			StuNoteInfo note = new StuNoteInfo();
			note.setUserId(userId);
			note.setNoteId(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_NOTEID)));
			note.setTitle(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_TITLE)));
			note.setContent(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_CONTENT)));
			note.setScore(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_SCORE)));
			note.setLastTime(c.getString(c.getColumnIndex(DBOperationDB.TABLE_NOTE_LASTTIME)));
			note.setUnReadCount(c.getInt(c.getColumnIndex(DBOperationDB.TABLE_PUSH_COUNT)));
			pushInfo.add(note);
		}
		c.close();
		return pushInfo;
	}
	
	/**
	 * @Description 插入学生班级信息
	 * @param info
	 * @return boolean
	 */
	private boolean insertClass(ClassInfo info) {
		// The result starts true and turns false only when execSQL throws SQLException, which is
		// printed.
		boolean result = true;
		String insert = " insert into class_list values(?,?,?,?,?)";
		try {
			myDb.execSQL(insert, new Object [] {
					info.getuNumber(), info.getClassName(),info.getClassId(), info.getMajor(),info.getMajorId()
			});
		}catch (SQLException e) {
			e.printStackTrace();
			result = false; 
		}
		return result;
	}
	
	/**
	 * @Description 更新学生班级信息
	 * @param info
	 * @return boolean
	 */
	public boolean updateClass(ClassInfo info) {
		// Works as an upsert keyed on unumber plus class_id: an existing class gets its name and
		// major fields overwritten, and a new one is inserted. The inner insert's result is not
		// read.
		boolean result = true;
		String sqlSelect = " select * from class_list where " + DBOperationDB.TABLE_CLASS_UNUMBER + "=? and " + DBOperationDB.TABLE_CLASS_CLASSID + "=?";
		try {
			String sqlUpdate = "update class_list set class_name=?, major=?, major_id=? where unumber=? and class_id=?";
			Cursor c = myDb.rawQuery(sqlSelect, new String [] {info.getuNumber(), info.getClassId()});
			if(c.moveToNext()) {
				myDb.execSQL(sqlUpdate, new Object[] {
						info.getClassName(), info.getMajor(), info.getMajorId(), info.getuNumber(), info.getClassId()
				});
			}else{
				insertClass(info);
			}
			c.close();
		}catch(SQLException e) {
			e.printStackTrace();
			result = false; 
		}
		return result;
	}
	
	/**
	 * @Description 获取学生班级信息
	 * @return List<classinfo>
	 */
	public ArrayList<ClassInfo> selectClassList(String uNumber){
		// Returns an empty list when nothing matches but null when the query throws SQLException,
		// so callers must handle both.
		ArrayList<ClassInfo> classList = new ArrayList<ClassInfo>();
		String sql = " select * from class_list where " + DBOperationDB.TABLE_CLASS_UNUMBER + " =? ";
		try {
			Cursor c = myDb.rawQuery(sql, new String [] { uNumber});
			while(c.moveToNext()) {
				HashMap<String, String> singleData = new HashMap<String, String>();
				for(int i=0; i<c.getColumnCount(); i++) {
					String name = c.getColumnName(i);
					singleData.put(name, c.getString(c.getColumnIndex(name)));
				}
				ClassInfo info = new ClassInfo();
				// uNumber is copied from the argument, and the other fields come from the row map
				// by their column-name constants.
				info.setuNumber(uNumber);
				info.setClassId(singleData.get(DBOperationDB.TABLE_CLASS_CLASSID));
				info.setClassName(singleData.get(DBOperationDB.TABLE_CLASS_CLASS));
				info.setMajor(singleData.get(DBOperationDB.TABLE_CLASS_MAJOR));
				info.setMajorId(singleData.get(DBOperationDB.TABLE_CLASS_MAJORID));	
				classList.add(info);
			}
			c.close();
		}catch(SQLException e) {
			e.printStackTrace();
			classList = null;
		}	
		return classList;
	}
	
	/**
	 * @Description 打开数据库
	 * @param dbFile 数据库文件
	 */
	public void openDb(File dbFile) {
		// Opens the file, creating it if absent, with no cursor factory, so the library's default
		// cursors are used. The constructor calls this before any table is created.
		myDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
	}
	
	/**
	 * @Description 关闭数据库
	 */
	public void closeDb() {
		// After this, every method in this class fails on the closed handle until openDb is called
		// again.
		myDb.close();
	}
	
}
