/*
 * Constants only: the local database file name and column names grouped by table, used as keys for
 * queries and for the HashMap rows DBBaseOperation returns. Several tables share a column name,
 * such as "userid", so a key alone does not identify its table.
 */
package com.ralrero.practice.db;

/**
 * @Description 本地数据库名及各表的列名(与 DBBaseOperation 中的建表语句一致)
 */
public class DBOperationDB {
	
	/**
	 * This file is separate from practice_chat.db, which DataBaseManager manages.
	 */
	public static final String DBNAME = "practice.db";
	
	// user_info 用户基本信息
	public static final String TABLE_USER_USERID = "userid";
	public static final String TABLE_USER_PHONE = "phone";
	public static final String TABLE_USER_TRUENAME = "truename";
	public static final String TABLE_USER_SEX = "sex";
	public static final String TABLE_USER_AUTOGRAPH = "autograph";
	public static final String TABLE_USER_HIGHIMAGE = "highimage";
	public static final String TABLE_USER_SMALLIMAGE = "smallimage";
	public static final String TABLE_USER_UNUMBER = "unumber";
	/**
	 * Holds "lat,lng" text that LocationDB.getLocationList splits and parses; rows with a null
	 * value are skipped there.
	 */
	public static final String TABLE_USER_GPSCODE = "gpscode";
	public static final String TABLE_USER_WEEKLY = "weekly";
	/**
	 * The role is stored as text, and the screens parse it with Boolean.parseBoolean rather than
	 * reading a numeric flag.
	 */
	public static final String TABLE_USER_ISTEACHER = "isteacher";
	public static final String TABLE_USER_SCHOOL = "school";
	public static final String TABLE_USER_CLASS = "class";
	public static final String TABLE_USER_TEACHER = "teacher";
	public static final String TABLE_USER_TEACHERID = "teacherid";
	public static final String TABLE_USER_COMPANY = "company";
	public static final String TABLE_USER_ADDRESS = "address";
	public static final String TABLE_USER_MAJOR = "major";
	public static final String TABLE_USER_SYSID = "sys_id";
	public static final String TABLE_USER_ROLENAME = "rolename";
	public static final String TABLE_USER_ROLEID = "roleid";
	
	// university_list 学校
	public static final String TABLE_UNIVER_NUM = "university_number";
	public static final String TABLE_UNIVER_NAME = "university_name";
	public static final String TABLE_UNIVER_GROUP = "university_group";
	
	// note, note_push 周记
	public static final String TABLE_NOTE_USERID = "userid";
	public static final String TABLE_NOTE_NOTEID = "noteid";
	public static final String TABLE_NOTE_TITLE = "title";
	public static final String TABLE_NOTE_CONTENT = "content";
	public static final String TABLE_NOTE_SCORE = "score";
	public static final String TABLE_NOTE_TIME = "time";
	public static final String TABLE_NOTE_LASTTIME = "lasttime";
	/**
	 * The note_push table shares the note columns above and adds the message type and count.
	 */
	public static final String TABLE_PUSH_TYPE = "msgtype";
	public static final String TABLE_PUSH_COUNT = "count";
	
	// friends, new_friend 好友
	public static final String TABLE_FRIEND_USER = "userid";
	public static final String TABLE_FRIEND_FRIID = "friendid";
	public static final String TABLE_FRIEND_ISVALID = "isvalid";
	public static final String TABLE_FRIEND_ISIMPORTANT = "isimportant";
	public static final String TABLE_FRIEND_DESCRIP = "descrip";
	public static final String TABLE_FRIEND_ISREAD = "isread";
	
	// mygroup, relation 分组
	public static final String TABLE_GROUP_ID = "groupid";
	public static final String TABLE_GROUP_NAME = "groupname";
	public static final String TABLE_GROUP_CREATE = "createid";
	public static final String TABLE_GROUP_ISTEAGROUP = "isteagroup";
	/**
	 * Same column name as TABLE_GROUP_ID, so values read with either key come from the same column
	 * text.
	 */
	public static final String TABLE_RELATION_GROUPID = "groupid";
	/**
	 * LocationDB reads student ids from getMyStudent rows with this key.
	 */
	public static final String TABLE_RELATION_USER = "userid";
	
	// weeklylist 学生发送数量
	public static final String TABLE_WEEKLY_TEACHER = "teacherid";
	/**
	 * Each row pairs a teacher with a student and their required and submitted note counts.
	 */
	public static final String TABLE_WEEKLY_STUDENT = "studentid";
	public static final String TABLE_WEEKLY_COUNT = "weekcount";
	public static final String TABLE_WEEKLY_SUBMIT = "submitcount";
	
	// class_list 班级
	public static final String TABLE_CLASS_UNUMBER = "unumber";
	public static final String TABLE_CLASS_CLASS = "class_name";
	public static final String TABLE_CLASS_CLASSID = "class_id";
	public static final String TABLE_CLASS_MAJOR = "major";
	public static final String TABLE_CLASS_MAJORID = "major_id";
}
