/*
 * Reads contacts and groups from the local database through DBBaseOperation and maps rows into
 * UserInfo and ContactGroup objects. Each public method opens its own DBBaseOperation and closes
 * it before returning. The looping methods getStarFriend and getUnAddedFri open one per item.
 * Values placed into hand-built SQL pass through escape first, and user rows become UserInfo
 * through getInfoFromDBO.
 */
package com.ralrero.practice.util;

import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactDataUtil {

	public static String GROUP_ADD = "add";
	public static String GROUP_DELETE = "delete";


	/**
	 * Takes every friends row for userId and keeps those whose valid column parses as true.
	 * Boolean.parseBoolean accepts "true" in any case; null or other text counts as false. It then
	 * loads each kept friend's user_info row. The result is empty when nothing matches or
	 * selectAll returns null.
	 */
	public static ArrayList<UserInfo> getMyFriend(String userId){
		DBBaseOperation dbs=new DBBaseOperation(DBOperationDB.DBNAME);
		ArrayList<HashMap<String, String>> friendList=dbs.selectAll("friends",DBOperationDB.TABLE_FRIEND_USER,userId);
		ArrayList<UserInfo> friendDetail = new ArrayList<UserInfo>();
		if(friendList!=null){
			for(int i=0;i<friendList.size();i++){
				UserInfo user=new UserInfo();
				HashMap<String, String> friend=new HashMap<String, String>();
				String isValid=friendList.get(i).get(DBOperationDB.TABLE_FRIEND_ISVALID);
				if(Boolean.parseBoolean(isValid)){
					String friendId=friendList.get(i).get(DBOperationDB.TABLE_FRIEND_FRIID);
					friend=dbs.select("user_info",DBOperationDB.TABLE_USER_USERID,friendId);
					user= getInfoFromDBO(friendId, friend);
					friendDetail.add(user);
				}
			}
		}
		dbs.closeDb();
		return friendDetail;
	}


	/**
	 * Keeps myFriends' order; each friend costs one isStarFriend call and so one database open and
	 * close.
	 */
	public static ArrayList<UserInfo> getStarFriend(
			ArrayList<UserInfo> myFriends, String userId) {
		ArrayList<UserInfo> stars = new ArrayList<UserInfo>();
		for (int i = 0; i < myFriends.size(); i++) {
			if (isStarFriend(userId, myFriends.get(i).getUserId())) {
				stars.add(myFriends.get(i));
			}
		}
		return stars;
	}
	
	/**
	 * True only when the matching friends row has an important column that parses as true; both
	 * ids are escaped before going into the SQL.
	 */
	public static boolean isStarFriend(String userId, String friendId){
		String sqlSelect = "select * from friends where "+DBOperationDB.TABLE_FRIEND_USER+" ='"
				+escape(userId)+"' and "+DBOperationDB.TABLE_FRIEND_FRIID+" ='"+escape(friendId)+"'";
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		HashMap<String, String> star = dbs.select(sqlSelect);
		dbs.closeDb();
		return Boolean.parseBoolean(star.get(DBOperationDB.TABLE_FRIEND_ISIMPORTANT));
	}
	
	/**
	 * Returns the groupid of the teacher group created by createID; any exception, such as a null
	 * row from select, gives null, and the finally block closes the database on both paths.
	 */
	public static String getTeaGroupID(String createID) {
		DBBaseOperation dbs=new DBBaseOperation(DBOperationDB.DBNAME);
		try{
			String sql = " select * from mygroup where isteagroup='true' and createid='"+escape(createID)+"'";
			HashMap<String, String> group=dbs.select(sql);
			String groupID = group.get("groupid");
			return groupID;
		} catch( Exception e){
			return null;
		} finally{
			dbs.closeDb();
		}
	}


	/**
	 * Finds memberships with a join on relation, then reads each group's own mygroup row by the
	 * relation's groupid to fill a ContactGroup; no rows give an empty list.
	 */
	public static ArrayList<ContactGroup> getMyGroups(String userId) {
		DBBaseOperation dbs=new DBBaseOperation(DBOperationDB.DBNAME);
		String select=" select * from mygroup m inner join relation r on m.groupid = r.groupid where r.userid ='"+escape(userId)+"'";
		ArrayList<HashMap<String, String>> groups=dbs.selectMore(select);
		ArrayList<ContactGroup> myGroups=new ArrayList<ContactGroup>();
		if(groups!=null&&groups.size()>0){
			for(int i=0;i<groups.size();i++){
				String groupId=groups.get(i).get(DBOperationDB.TABLE_RELATION_GROUPID);
				ContactGroup group=new ContactGroup();
				HashMap<String, String> groupDetail=dbs.select("mygroup",DBOperationDB.TABLE_GROUP_ID,groupId);
				group.setCreateId(groupDetail.get(DBOperationDB.TABLE_GROUP_CREATE));
				group.setGroupId(groupDetail.get(DBOperationDB.TABLE_GROUP_ID));
				group.setGroupName(groupDetail.get(DBOperationDB.TABLE_GROUP_NAME));
				group.setIsTeacherGroup(groupDetail.get(DBOperationDB.TABLE_GROUP_ISTEAGROUP));
				myGroups.add(group);
			}
		}
		dbs.closeDb();
		return myGroups;
	}

	public static ContactGroup getGroupInfo(String groupId) {
		DBBaseOperation dbs=new DBBaseOperation(DBOperationDB.DBNAME);
		HashMap<String, String> group=dbs.select("mygroup", DBOperationDB.TABLE_GROUP_ID,groupId);
		ContactGroup groupInfo=new ContactGroup();
		groupInfo.setCreateId(group.get(DBOperationDB.TABLE_GROUP_CREATE));
		groupInfo.setGroupId(group.get(DBOperationDB.TABLE_GROUP_ID));
		groupInfo.setGroupName(group.get(DBOperationDB.TABLE_GROUP_NAME));
		groupInfo.setIsTeacherGroup(group.get(DBOperationDB.TABLE_GROUP_ISTEAGROUP));
		dbs.closeDb();
		return groupInfo;
	}

	/**
	 * Counts relation rows for the group, so a user listed twice counts twice; a null result from
	 * selectAll counts as 0.
	 */
	public static int getGroupUserCount(String groupId) {
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		ArrayList<HashMap<String, String>> userList = dbs
				.selectAll("relation", DBOperationDB.TABLE_RELATION_GROUPID,
						groupId);
		dbs.closeDb();
		return userList != null ? userList.size() : 0;
	}

	/**
	 * Loads the creator id first through getGroupInfo, then each member's user_info row. The
	 * creator goes to index 0 and the others are appended: members A, C, B with creator C give C,
	 * A, B.
	 */
	public static ArrayList<UserInfo> getGroupUser(String groupId) {
		ContactGroup groupInfo = getGroupInfo(groupId);
		String createId = groupInfo.getCreateId();
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		ArrayList<HashMap<String, String>> userList = dbs
				.selectAll("relation", DBOperationDB.TABLE_RELATION_GROUPID,
						groupId);
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		for (int i = 0; i < userList.size(); i++) {
			UserInfo user = new UserInfo();
			String userId = userList.get(i)
					.get(DBOperationDB.TABLE_RELATION_USER);
			HashMap<String, String> userInfo = dbs.select("user_info",
					DBOperationDB.TABLE_USER_USERID, userId);
			user = getInfoFromDBO(userId, userInfo);
			if (createId.equals(user.getUserId())) {
				users.add(0, user);
			} else {
				users.add(user);
			}

		}
		dbs.closeDb();
		return users;
	}

	/**
	 * Returns userId's friends that have no relation row for groupId, in friend-list order; a new
	 * database handle is opened and closed for each friend.
	 */
	public static ArrayList<UserInfo> getUnAddedFri(String userId,
			String groupId) {
		ArrayList<UserInfo> list = new ArrayList<UserInfo>();
		ArrayList<UserInfo> all = new ArrayList<UserInfo>();
		// This handle is closed without use; getMyFriend opens its own.
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		all = getMyFriend(userId);
		dbs.closeDb();
		for (int i = 0; i < all.size(); i++) {
			dbs = new DBBaseOperation(DBOperationDB.DBNAME);
			String search = "select * from relation where "+DBOperationDB.TABLE_RELATION_GROUPID+"" +
					" = '"+escape(groupId)+"' and "+DBOperationDB.TABLE_RELATION_USER+" ='"+escape(all.get(i).getUserId())+"'";
			if(dbs.select(search).size()==0){
				list.add(all.get(i));
			}
			dbs.closeDb();
		}
		return list;
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escape(String value){
		// Example: O'Neil becomes O''Neil; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * The id comes from the argument, not the row; columns missing from the map leave the matching
	 * field null.
	 */
	private static UserInfo getInfoFromDBO(String userId,HashMap<String, String> user){
		UserInfo userInfo=new UserInfo();
		userInfo.setUserId(userId);
		userInfo.setPhone(user.get(DBOperationDB.TABLE_USER_PHONE));
		userInfo.setTrueName(user.get(DBOperationDB.TABLE_USER_TRUENAME));
		userInfo.setSex(user.get(DBOperationDB.TABLE_USER_SEX));
		userInfo.setAutograph(user.get(DBOperationDB.TABLE_USER_AUTOGRAPH));
		userInfo.setHighImage(user.get(DBOperationDB.TABLE_USER_HIGHIMAGE));
		userInfo.setSmallImage(user.get(DBOperationDB.TABLE_USER_SMALLIMAGE));
		userInfo.setuNumber(user.get(DBOperationDB.TABLE_USER_UNUMBER));
		userInfo.setWeeklyNumber(user.get(DBOperationDB.TABLE_USER_WEEKLY));
		userInfo.setIsTeacher(user.get(DBOperationDB.TABLE_USER_ISTEACHER));
		userInfo.setSchoolName(user.get(DBOperationDB.TABLE_USER_SCHOOL));
		userInfo.setClassName(user.get(DBOperationDB.TABLE_USER_CLASS));
		userInfo.setTeacherName(user.get(DBOperationDB.TABLE_USER_TEACHER));
		userInfo.setTeacherId(user.get(DBOperationDB.TABLE_USER_TEACHERID));
		userInfo.setCompany(user.get(DBOperationDB.TABLE_USER_COMPANY));
		userInfo.setAddress(user.get(DBOperationDB.TABLE_USER_ADDRESS));
		userInfo.setMajor(user.get(DBOperationDB.TABLE_USER_MAJOR));
		return userInfo;
	}
}
