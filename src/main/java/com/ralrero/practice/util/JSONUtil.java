/*
 * Converts between the server's JSON text and the app's domain objects and local SQLite-style
 * tables. Request builders put a field object under one top-level key and return the string, or
 * null if a JSONException occurs. Response parsers look up a named result key and treat its
 * absence as failure. They then either hand back objects or maps, or write records straight into
 * the local database through DBBaseOperation and CommonDBO, usually with a fresh connection per
 * record. getInfoFromJson is the shared reader for user records, and sqlLiteral quotes values for
 * the raw relation inserts. Most parsers echo the raw response to standard output first.
 */
package com.ralrero.practice.util;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.AddWeekPara;
import com.ralrero.practice.domain.ClassInfo;
import com.ralrero.practice.domain.CommentInfo;
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.FriendInfo;
import com.ralrero.practice.domain.NewFriendInfo;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.StuNoteList;
import com.ralrero.practice.domain.University;
import com.ralrero.practice.domain.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

	// 返回 个人信息
	public static UserInfo getCheckInData(String detail) {
		// Null comes back when LoginResult is absent, when its IsLogin text does not parse as
		// true, or when the text is not valid JSON. Boolean.parseBoolean ignores case, so "TRUE"
		// passes but "1" does not, unlike the isCheckUp and isTeacher checks below.
		UserInfo info = null;
		System.out.println("JSONUtil-Login:" + detail);
		JSONObject json;
		try
		{
			json = new JSONObject(detail);
			if (json.isNull("LoginResult")) {
				info = null;
			} 
			else {
				JSONObject jsonUnit = json.getJSONObject("LoginResult");
				String isLogin = jsonUnit.getString("IsLogin").trim();
				if (!Boolean.parseBoolean(isLogin))
					info = null;
				else
				{
					// getInfoFromJson catches its own JSONException, so a login record missing a
					// field still returns a partly filled UserInfo rather than null.
					info = getInfoFromJson(jsonUnit);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * [regCheckToJSON:检查是否已激活]
	 */
	public static String regCheckToJSON(String phone, String Unumber) {
		JSONObject jo = new JSONObject();
		String s = null;
		try
		{
			// The result has the shape {"checkUpUserData":{"Phone":…,"UNumber":…}}.
			jo.put("Phone", phone);
			jo.put("UNumber", Unumber);
			JSONObject jj = new JSONObject();
			jj.put("checkUpUserData", jo);
			s = jj.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * [getCheckRegData:检查状态]
	 */
	public static HashMap<String, String> getCheckRegData(String detail) {

		// On success the map holds exactly two keys, Message and isCheckUp, with isCheckUp
		// normalised to "true" or "false". The whole result is null instead when the key is absent
		// or parsing fails.
		HashMap<String, String> regCheck = new HashMap<String, String>();

		System.out.println("JSONUtil-checkUpReg:" + detail);

		JSONObject jar;
		try
		{
			jar = new JSONObject(detail);
			if (jar.isNull("CheckUpActivatedResult"))
				regCheck = null;
			else
			{
				JSONObject joo = jar.getJSONObject("CheckUpActivatedResult");
				// Message is stored before isCheckUp is read, but a later JSONException replaces
				// the map with null, so a half-filled map is never returned.
				regCheck.put("Message", joo.getString("Message").trim());
				String isCheckUp = joo.getString("isCheckUp").trim();
				// Both a case-insensitive "true" and "1" count as checked, e.g. "1" gives "true",
				// while "0" or "yes" gives "false".
				if (Boolean.parseBoolean(isCheckUp) || isCheckUp.equals("1"))
					regCheck.put("isCheckUp", "true");
				else
					regCheck.put("isCheckUp", "false");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			regCheck = null;
		}

		return regCheck;
	}
	/**
	 * [getRegistData:返回状态]
	 */
	public static UserInfo getRegistData(String detail) {

		UserInfo userInfo = null;
		System.out.println("JSONUtil-getRegist:" + detail);

		try
		{
			// Unlike getCheckInData, no success flag is checked here; any non-null ActivatedResult
			// object is read as a user record.
			JSONObject fback = new JSONObject(detail);

			if (!fback.isNull("ActivatedResult"))
			{
				JSONObject result = fback.getJSONObject("ActivatedResult");
				userInfo = getInfoFromJson(result);
			} 
			else
			{
				userInfo = null;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			userInfo = null;
		}

		return userInfo;
	}

	/**
	 * [getSchools:获取学校列表]
	 */
	public static boolean getSchools(String detail) {
		JSONObject json;
		System.out.println("JSONUtil-getSchools:" + detail);
		try
		{
			// Returns false when GetAllResult is absent or its first slot is null.
			// JSONArray.isNull also reports true for an index past the end, so an empty array
			// returns false too.
			json = new JSONObject(detail);
			if (json.isNull("GetAllResult"))
				return false;
			else if (json.getJSONArray("GetAllResult").isNull(0))
				return false;
			else
			{
				JSONArray list = json.getJSONArray("GetAllResult");
				for (int i = 0; i < list.length(); i++)
				{
					JSONObject school = (JSONObject) list.opt(i);
					University university = new University();
					university.setuName(school.getString("UName").trim());
					university.setuNumber(school.getString("UNumber").trim());
					university.setuGroup(school.getString("LetterBy").trim());

					// Each school is inserted over its own connection that is closed right after.
					// A JSONException on a later entry returns false but leaves the schools
					// already inserted in the table.
					DBBaseOperation dbs = new DBBaseOperation(
							DBOperationDB.DBNAME);
					dbs.insert(university);
					dbs.closeDb();
				}
				return true;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * [addWeeklyJson:发布周志]
	 */
	public static String addWeeklyJson(AddWeekPara para) {
		String s = null;
		try
		{
			// The keys must match the server's field names exactly, including WeeklyConntent,
			// which getGetWeeklyData reads back under the same spelling. The object is wrapped
			// under "weekly".
			JSONObject jo = new JSONObject();
			jo.put("UserID", para.getUserId());
			jo.put("WeeklyConntent", para.getContent());

			jo.put("UNumber", para.getuNumber());
			jo.put("SysID", para.getSysId());
			jo.put("UserName", para.getUserName());
			jo.put("TeacherNumber", para.getTeacherId());

			JSONObject jj = new JSONObject();
			jj.put("weekly", jo);
			System.out.println("JSONUtil-addWeekly:" + jj);
			s = jj.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * [getAddWeeklyData:返回发布的周志ID，标题]
	 */
	public static HashMap<String, String> getAddWeeklyData(String detail) {
		System.out.println(detail);
		JSONObject json;
		try
		{
			json = new JSONObject(detail);

			// The result is null when AddWeeklyResult is absent, when IsAdd does not parse as
			// true, or when any of the three fields below is missing.
			if (json.isNull("AddWeeklyResult"))
			{
				return null;
			}
			JSONObject jsonUnit = json.getJSONObject("AddWeeklyResult");
			String isAdd = jsonUnit.getString("IsAdd").trim();
			if (!Boolean.parseBoolean(isAdd))
				return null;

			// The map is keyed by the DBOperationDB note column names and holds the new note id
			// from CID, its last activity date and its title.
			HashMap<String, String> info = new HashMap<String, String>();
			info.put(DBOperationDB.TABLE_NOTE_NOTEID,
					jsonUnit.getString("CID").trim());
			info.put(DBOperationDB.TABLE_NOTE_LASTTIME,
					jsonUnit.getString("LastActivityDate").trim());
			info.put(DBOperationDB.TABLE_NOTE_TITLE,
					jsonUnit.getString("WeeklyTitle").trim());
			return info;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * [getWeeklyJson:周志状态]
	 */
	public static String getWeeklyJson(ArrayList<StuNoteInfo> list,
			String CID, String userId, String status) {
		try
		{
			// Each note contributes only its id and last activity time, so an empty list sends an
			// empty WeeklyList array. The request has the shape
			// {"weeklyState":{"CID","UserID","Status","WeeklyList":[…]}}.
			JSONArray weeklyList = new JSONArray();
			for (int i = 0; i < list.size(); i++)
			{
				JSONObject unit = new JSONObject();
				unit.put("CID", list.get(i).getNoteId());
				unit.put("LastActivityDate", list.get(i).getLastTime());
				weeklyList.put(unit);
			}
			JSONObject json = new JSONObject();
			json.put("CID", CID);
			json.put("UserID", userId);
			json.put("Status", status);
			json.put("WeeklyList", weeklyList);

			JSONObject jsonData = new JSONObject();
			jsonData.put("weeklyState", json);
			System.out.println("Accent-getWeekly:" + jsonData.toString());
			return jsonData.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * [getGetWeeklyData:返回周志列表]
	 */
	public static HashMap<String, ArrayList<StuNoteInfo>> getGetWeeklyData(
			String detail) {
		JSONObject json;
		// Both lists are created up front, so a returned map always carries the "new" and "old"
		// keys. A list stays empty when its section is null or absent.
		ArrayList<StuNoteInfo> newNote = new ArrayList<StuNoteInfo>();
		ArrayList<StuNoteInfo> oldNote = new ArrayList<StuNoteInfo>();
		System.out.println("JSONUtil-GetWeekly " + detail);
		try
		{
			json = new JSONObject(detail);
			if (json.isNull("GetWeeklyResult"))
			{
				return null;
			}

			JSONObject result = json.getJSONObject("GetWeeklyResult");
			if (!result.isNull("oldWeeklyList"))
			{
				JSONArray oldWeekly = result.getJSONArray("oldWeeklyList");
				for (int i = 0; i < oldWeekly.length(); i++)
				{
					// Every entry must carry all seven fields. One missing field throws, and the
					// whole method then returns null instead of skipping that entry.
					JSONObject unitOld = (JSONObject) oldWeekly.opt(i);
					StuNoteInfo info = new StuNoteInfo();
					info.setUserId(unitOld.getString("UserID").trim());
					info.setNoteId(unitOld.getString("CID").trim());
					info.setTitle(unitOld.getString("WeeklyTitle").trim());
					info.setContent(unitOld.getString("WeeklyConntent").trim());
					info.setLastTime(unitOld.getString("LastActivityDate")
							.trim());
					info.setTime(unitOld.getString("AddDate").trim());
					info.setScore(unitOld.getString("WeeklyGrade").trim());
					oldNote.add(info);
				}
			}
			if (!result.isNull("newWeeklyList"))
			{

				JSONArray newWeekly = result.getJSONArray("newWeeklyList");
				for (int i = 0; i < newWeekly.length(); i++)
				{
					JSONObject joUnit = (JSONObject) newWeekly.opt(i);

					StuNoteInfo info = new StuNoteInfo();
					info.setUserId(joUnit.getString("UserID").trim());
					info.setNoteId(joUnit.getString("CID").trim());
					info.setTitle(joUnit.getString("WeeklyTitle").trim());
					info.setContent(joUnit.getString("WeeklyConntent").trim());
					info.setLastTime(joUnit.getString("LastActivityDate")
							.trim());
					info.setTime(joUnit.getString("AddDate").trim());
					info.setScore(joUnit.getString("WeeklyGrade").trim());
					newNote.add(info);
				}
			}

			HashMap<String, ArrayList<StuNoteInfo>> map = new HashMap<String, ArrayList<StuNoteInfo>>();
			map.put("new", newNote);
			map.put("old", oldNote);
			return map;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * [getIsSetComplete:获取修改状态]
	 */
	public static boolean getIsSetComplete(String detail) {
		// Returns true only when the SetCompleteWeeklyResult text parses as true, ignoring case.
		// "1" yields false here, and so does an absent key or unparsable JSON.
		boolean re = false;

		System.out.println("JSONUtil-SetComplete: " + detail);
		JSONObject json;
		try
		{
			json = new JSONObject(detail);
			if (json.isNull("SetCompleteWeeklyResult"))
				re = false;
			else
			{
				String isResult = json.getString("SetCompleteWeeklyResult")
						.trim();
				re = Boolean.parseBoolean(isResult);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return re;
	}

	// 返回 最近列表
	public static boolean getLoadingData(String detail, String currentId) {
		// Three optional sections are applied to the database in order: friends, then groups, then
		// weekly counts. Absent sections are skipped, so a result with none of them still returns
		// true. A JSONException in any section stops the run and returns false, but rows already
		// written stay.
		JSONObject json, friendUnit;
		JSONArray friendList;
		JSONArray groupList;
		JSONArray weeklyList;

		System.out.println("JSONUtil-loading:" + detail);
		boolean re = true;
		try
		{
			json = new JSONObject(detail);

			if (json.isNull("LoadingDataResult"))
				return false;
			JSONObject loadingResult = json.getJSONObject("LoadingDataResult");
			// 1.好友列表
			if (!loadingResult.isNull("FriendList"))
			{
				friendList = loadingResult.getJSONArray("FriendList");
				for (int i = 0; i < friendList.length(); i++)
				{
					friendUnit = (JSONObject) friendList.opt(i);

					// The user record is written before the friend row is built. Its id becomes
					// the friend id, and currentId is the owning user.
					UserInfo user = getInfoFromJson(friendUnit);
					DBBaseOperation dbs = new DBBaseOperation(
							DBOperationDB.DBNAME);

					dbs.updateUser(user);

					dbs.closeDb();

					FriendInfo friend = new FriendInfo();
					NewFriendInfo newFriend = new NewFriendInfo();

					// Importance is normalised so that "1" or a case-insensitive "true" becomes
					// "true" and anything else becomes "false".
					String isImportant = friendUnit.getString("isImportant")
							.trim();
					String desc = friendUnit.getString("Description").trim();
					friend.setFriendId(user.getUserId());
					friend.setUserId(currentId);
					if (!Boolean.parseBoolean(isImportant)
							&& !isImportant.equals("1"))
					{
						friend.setIsImportant("false");
					}
					else
					{
						friend.setIsImportant("true");
					}

					// isValidate is read without trim, so only an exact "1" or a case-insensitive
					// "true" counts as accepted.
					String isValid = friendUnit.getString("isValidate");
					if (!Boolean.parseBoolean(isValid) && !isValid.equals("1"))
					{
						// 如果好友请求未通过，则加入到新好友
						newFriend.setDescrip(desc);
						newFriend.setFriendId(user.getUserId());
						newFriend.setIsRead("false");
						newFriend.setIsValid("false");
						newFriend.setUserId(currentId);
						// An unaccepted request is recorded twice: as an unread new-friend entry
						// carrying the description, and as a friend row whose isValid is "false".
						CommonDBO.updateNewFriend(newFriend);
						friend.setIsValid("false");
					}
					else
					{
						friend.setIsValid("true");
					}
					DBBaseOperation dbsFriend = new DBBaseOperation(
							DBOperationDB.DBNAME);
					dbsFriend.updateFriend(friend);

					dbsFriend.closeDb();
				}
			}
			// 2.新组列表
			if (!loadingResult.isNull("GroupList"))
			{
				groupList = loadingResult.getJSONArray("GroupList");
				for (int i = 0; i < groupList.length(); i++)
				{
					ContactGroup group = new ContactGroup();
					friendUnit = (JSONObject) groupList.opt(i);

					group.setGroupId(friendUnit.getString("GroupID").trim());
					group.setGroupName(friendUnit.getString("GroupName").trim());
					group.setCreateId(friendUnit.getString("CreateID").trim());
					group.setIsTeacherGroup(friendUnit
							.getString("isTeacherGroup").trim());
					// FriendID is a comma-separated id list, e.g. "a,b" gives two relation checks.
					// An empty string still splits into one empty id.
					String friendIds = friendUnit.getString("FriendID").trim();

					DBBaseOperation dbs = new DBBaseOperation(
							DBOperationDB.DBNAME);
					// 更新组信息
					dbs.updateGroup(group);
					dbs.closeDb();

					// 更新组成员Id
					String[] groupUser = friendIds.split(",");

					for (int k = 0; k < groupUser.length; k++)
					{

						// A fresh connection is opened per member, and a relation row is inserted
						// only when isRelationExist finds none, so repeated loads do not duplicate
						// pairs.
						DBBaseOperation dbsRela = new DBBaseOperation(
								DBOperationDB.DBNAME);
						if (!dbsRela.isRelationExist(group.getGroupId(),
								groupUser[k]))
						{
							dbsRela.insert("insert into relation values("
									+ sqlLiteral(group.getGroupId()) + ","
									+ sqlLiteral(groupUser[k]) + ")");

						}
						dbsRela.closeDb();
					}
				}
			}
			// 3.周志列表
			if (!loadingResult.isNull("WeeklyList"))
			{
				weeklyList = loadingResult.getJSONArray("WeeklyList");
				for (int i = 0; i < weeklyList.length(); i++)
				{
					friendUnit = (JSONObject) weeklyList.opt(i);

					StuNoteList note = new StuNoteList();
					// The teacher id comes from the caller's currentId; the response supplies only
					// the student id and the two counts.
					note.setTeacherId(currentId);
					note.setStudentId(friendUnit.getString("StudentsID").trim());
					note.setWeeklyCount(friendUnit.getString("WeeklyCount")
							.trim());
					note.setSubmitCount(friendUnit.getString("SubmitCount")
							.trim());
					// Opened once the entry is read, so a missing field leaves no connection open.
					DBBaseOperation dbs = new DBBaseOperation(
							DBOperationDB.DBNAME);
					dbs.updateNoteInfo(note);

					dbs.closeDb();
				}
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			re = false;
		}

		return re;
	}

	// 获取组id 、name
	public static boolean getLoadingGroupData(String detail) {
		boolean re = false;
		System.out.println("loadingGroupData:" + detail);
		JSONObject json, jsonUnit, friendUnit;
		JSONArray friendArray;
		try
		{
			// Text that StringHelper.isText rejects is treated as success, with nothing stored.
			if (!StringHelper.isText(detail))
			{
				re = true;
			}
			else
			{
				json = new JSONObject(detail);

				if (json.isNull("GetUserListByGroupIDResult"))
					return false;

				jsonUnit = json.getJSONObject("GetUserListByGroupIDResult");
				ContactGroup group = new ContactGroup();
				group.setGroupId(jsonUnit.getString("GroupID").trim());
				group.setGroupName(jsonUnit.getString("GroupName").trim());
				group.setCreateId(jsonUnit.getString("CreateID").trim());
				group.setIsTeacherGroup(jsonUnit.getString("isTeacherGroup")
						.trim().toLowerCase());

				// One connection serves the group update, every relation check and insert, and
				// every member update, and it is closed after the loop.
				DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);

				dbs.updateGroup(group);
				// ===========for friend
				friendArray = jsonUnit.getJSONArray("FriendList");
				for (int i = 0; i < friendArray.length(); i++)
				{
					friendUnit = friendArray.optJSONObject(i);
					// Only five member fields are copied, untrimmed, and this partial record is
					// what updateGroupUser receives.
					UserInfo info = new UserInfo();
					String groupUser = friendUnit.getString("UserID");
					info.setUserId(groupUser);
					info.setTrueName(friendUnit.getString("TrueName"));
					info.setGpsCode(friendUnit.getString("GPSCode"));
					info.setAddress(friendUnit.getString("Address"));
					info.setSmallImage(friendUnit.getString("SmallImage"));

					if (!dbs.isRelationExist(group.getGroupId(), groupUser))
					{
						dbs.insert("insert into relation values("
								+ sqlLiteral(group.getGroupId()) + ","
								+ sqlLiteral(groupUser) + ")");
					}

					dbs.updateGroupUser(info);
				}
				dbs.closeDb();
			}
			re = true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return re;
	}

	// 获取评论 根据周记ID
	public static ArrayList<CommentInfo> getGetCommentData(String detail) {
		JSONArray array;
		ArrayList<CommentInfo> list = null;
		System.out.println("Accent: getComment" + detail);
		try
		{
			JSONObject json = new JSONObject(detail);
			// If the key is missing or not an array, getJSONArray throws before the list is
			// created, so the method returns null rather than an empty list.
			array = json.getJSONArray("GetWeeklyCommentResult");
			list = new ArrayList<CommentInfo>();
			for (int i = 0; i < array.length(); i++)
			{
				CommentInfo comment = new CommentInfo();
				JSONObject unit = (JSONObject) array.opt(i);
				comment.setCommentId(unit.getString("CommentID").trim());
				comment.setNoteId(unit.getString("CID").trim());
				comment.setContent(unit.getString("CommentContent").trim());
				comment.setTime(unit.getString("CommentTime").trim());
				comment.setScore(unit.getString("Grade").trim());
				list.add(comment);
			}
		}
		catch (JSONException e)
		{
			// 已解析的评论仍然返回
			e.printStackTrace();
		}
		return list;
	}

	/*
	 * [getNewFriendData:搜索新好友 ]
	 */
	public static UserInfo getNewFriendData(String detail) {
		JSONObject jsonUnit, json;
		UserInfo u = null;
		System.out.println("JSONUtil-newFriend:" + detail);
		try
		{
			json = new JSONObject(detail);
			// As in getRegistData, no success flag is checked: any non-null SearchFriendResult is
			// read as a user. Null is returned when it is absent or the JSON fails to parse.
			if (json.isNull("SearchFriendResult"))
			{
				u = null;
			}
			else
			{
				jsonUnit = json.getJSONObject("SearchFriendResult");
				u = getInfoFromJson(jsonUnit);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return u;
	}

	// {"GetClassListResult":[{"ClassID":"453fd208cb84410cafb8e1b3715d320a","ClassName":"11软件一班"
	// ,"SpecialtyID":"160debf0c6cb4473ad8aafe916c9941a","Specialty":"软件技术","IsDelete":"false"}]}
	/*
	 * [getClassListJson:得到班级名列表
	 * ]
	 */
	public static boolean getClassListJson(String detail, String uNumber)
			throws JSONException {
		JSONObject json;
		System.out.println("JSONUtil-getClassListJson: " + detail);
		// Parse errors are not caught here; they reach the caller. Each class row is stamped with
		// the caller's uNumber, and an empty array still returns true.
		json = new JSONObject(detail);
		if (!json.isNull("GetClassListResult"))
		{
			JSONArray classList = json.getJSONArray("GetClassListResult");
			for (int i = 0; i < classList.length(); i++)
			{
				JSONObject jsonUnit = (JSONObject) classList.opt(i);
				ClassInfo classInfo = new ClassInfo();
				classInfo.setuNumber(uNumber);
				classInfo.setClassName(jsonUnit.getString("ClassName").trim());
				classInfo.setClassId(jsonUnit.getString("ClassID").trim());
				classInfo.setMajor(jsonUnit.getString("Specialty").trim());
				classInfo.setMajorId(jsonUnit.getString("SpecialtyID").trim());

				DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
				dbs.updateClass(classInfo);
				dbs.closeDb();
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns one map per server entry, in order, each holding result and userId, plus weekly when
	 * the entry succeeded.
	 */
	public static ArrayList<HashMap<String, String>> getAddToGroupResult(
			String detail) throws JSONException {
		HashMap<String, String> addUnit;
		JSONArray json;
		ArrayList<HashMap<String, String>> addResult = null;
		// A JSONException from parsing or from a missing field propagates to the caller.
		JSONObject result = new JSONObject(detail);

		if (!result.isNull("AddUserToGroupResult"))
		{
			json = result.getJSONArray("AddUserToGroupResult");
			addResult = new ArrayList<HashMap<String, String>>(json.length());
			for (int i = 0; i < json.length(); i++)
			{
				addUnit = new HashMap<String, String>(3);
				JSONObject unit = (JSONObject) json.opt(i);
				String isCheck = unit.getString("Result");
				// A failed entry keeps only its id, which MsgAddToGroup reports. The result is null
				// when the key is missing.
				if (Boolean.parseBoolean(isCheck))
				{
					String userId = unit.getString("UserID");
					String weekly = unit.getString("WeeklyNumber");
					// The result text is lowercased, so "True" is stored as "true". WeeklyNumber
					// is read only for successful entries.
					addUnit.put("result", isCheck.toLowerCase());
					addUnit.put("userId", userId);
					addUnit.put("weekly", weekly);
					addResult.add(addUnit);
				}
				else
				{
					addUnit.put("result", "false");
					addUnit.put("userId", unit.getString("UserID"));
					addResult.add(addUnit);
				}

			}
		}
		return addResult;
	}

	// 6.获取好友列表
	public static boolean getFriendFromJson(String detail, String currentId) {
		// Applies the same per-friend steps as the friend section of getLoadingData, but to the
		// getFriendResult array. An empty array therefore returns true with nothing written.
		JSONObject json, jsonUnit;
		JSONArray friendList;
		boolean re = true;

		try
		{
			json = new JSONObject(detail);
			if (json.isNull("getFriendResult"))
				return false;
			else
			{
				friendList = json.getJSONArray("getFriendResult");
				for (int i = 0; i < friendList.length(); i++)
				{
					jsonUnit = (JSONObject) friendList.opt(i);

					UserInfo user = getInfoFromJson(jsonUnit);
					DBBaseOperation dbs = new DBBaseOperation(
							DBOperationDB.DBNAME);
					dbs.updateUser(user);
					dbs.closeDb();

					FriendInfo friend = new FriendInfo();
					NewFriendInfo newFriend = new NewFriendInfo();

					// "1" or a case-insensitive "true" counts as important.
					String isImportant = jsonUnit.getString("isImportant")
							.trim();
					String desc = jsonUnit.getString("Description").trim();
					friend.setFriendId(user.getUserId());
					friend.setUserId(currentId);
					if (!Boolean.parseBoolean(isImportant)
							&& !isImportant.equals("1"))
					{
						friend.setIsImportant("false");
					}
					else
					{
						friend.setIsImportant("true");
					}

					// As in getLoadingData, only an exact "1" or a case-insensitive "true" counts
					// as accepted. Anything else records a pending new-friend entry.
					String isValid = jsonUnit.getString("isValidate");
					if (!Boolean.parseBoolean(isValid) && !isValid.equals("1"))
					{
						// 如果好友请求未通过，则加入到新好友
						newFriend.setDescrip(desc);
						newFriend.setFriendId(user.getUserId());
						newFriend.setIsRead("false");
						newFriend.setIsValid("false");
						newFriend.setUserId(currentId);
						CommonDBO.updateNewFriend(newFriend);
						friend.setIsValid("false");
					}
					else
					{
						friend.setIsValid("true");
					}
					DBBaseOperation dbsFriend = new DBBaseOperation(
							DBOperationDB.DBNAME);
					dbsFriend.updateFriend(friend);
					dbsFriend.closeDb();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			re = false;
		}
		return re;
	}

	// 7.获取组列表
	public static boolean getGroupFromJson(String detail) {
		// Applies the group-section steps of getLoadingData to the getGroupResult array, except
		// that isTeacherGroup is lowercased before storing. Returns true only after every group
		// and relation has been processed.
		JSONObject json, jsonUnit;
		JSONArray groupList;
		boolean re = false;
		try
		{
			json = new JSONObject(detail);
			if (json.isNull("getGroupResult"))
				return false;
			else
			{
				groupList = json.getJSONArray("getGroupResult");

				for (int i = 0; i < groupList.length(); i++)
				{
					ContactGroup group = new ContactGroup();
					jsonUnit = (JSONObject) groupList.opt(i);

					group.setGroupId(jsonUnit.getString("GroupID").trim());
					group.setGroupName(jsonUnit.getString("GroupName").trim());
					group.setCreateId(jsonUnit.getString("CreateID").trim());
					group.setIsTeacherGroup(jsonUnit.getString("isTeacherGroup")
							.trim().toLowerCase());
					String friendIds = jsonUnit.getString("FriendID").trim();

					DBBaseOperation dbs = new DBBaseOperation(
							DBOperationDB.DBNAME);
					// 更新组信息
					dbs.updateGroup(group);
					dbs.closeDb();

					// 更新组成员Id
					String[] groupUser = friendIds.split(",");
					for (int k = 0; k < groupUser.length; k++)
					{
						DBBaseOperation dbsRela = new DBBaseOperation(
								DBOperationDB.DBNAME);
						if (!dbsRela.isRelationExist(group.getGroupId(),
								groupUser[k]))
						{
							dbsRela.insert("insert into relation values("
									+ sqlLiteral(group.getGroupId()) + ","
									+ sqlLiteral(groupUser[k]) + ")");

						}
						dbsRela.closeDb();
					}
				}
				re = true;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return re;
	}

	// 9.获取周记列表
	public static boolean getWeeklyList(String detail, String currentId) {

		JSONObject json, jsonUnit;
		JSONArray weeklyList;

		boolean re = false;

		try
		{
			json = new JSONObject(detail);

			// Returns false when the key is absent or parsing fails. Otherwise each student's
			// weekly and submit counts are stored under the caller's teacher id, and true is
			// returned.
			if (json.isNull("getWeeklyByTeacherIDResult"))
				re = false;
			else
			{
				weeklyList = json.getJSONArray("getWeeklyByTeacherIDResult");

				for (int i = 0; i < weeklyList.length(); i++)
				{
					jsonUnit = (JSONObject) weeklyList.opt(i);

					StuNoteList note = new StuNoteList();
					note.setTeacherId(currentId);
					note.setStudentId(jsonUnit.getString("StudentsID").trim());
					note.setWeeklyCount(jsonUnit.getString("WeeklyCount")
							.trim());
					note.setSubmitCount(jsonUnit.getString("SubmitCount")
							.trim());

					// Opened once the entry is read, so a missing field leaves no connection open.
					DBBaseOperation dbs = new DBBaseOperation(
							DBOperationDB.DBNAME);
					dbs.updateNoteInfo(note);

					dbs.closeDb();

				}
				re = true;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return re;
	}

	/**
	 * Wraps the value in single quotes and doubles any quote inside it, e.g. ab'c becomes 'ab''c',
	 * for the relation insert statements built above. A null value throws NullPointerException.
	 */
	private static String sqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Fields are read in a fixed order. The first missing one stops reading, and the user is still
	 * returned with only the earlier fields set.
	 */
	private static UserInfo getInfoFromJson(JSONObject jsonUnit) {
		UserInfo user = new UserInfo();
		String isTeacher;
		try
		{
			user.setUserId(jsonUnit.getString("UserID").trim());
			user.setPhone(jsonUnit.getString("Phone").trim());
			user.setTrueName(jsonUnit.getString("TrueName").trim());
			user.setSex(jsonUnit.getString("Sex").trim());
			user.setAutograph(jsonUnit.getString("Autograph").trim());
			user.setSmallImage(jsonUnit.getString("SmallImage").trim());
			user.setHighImage(jsonUnit.getString("HighImage").trim());
			user.setRoleName(jsonUnit.getString("RoleName").trim());
			user.setuNumber(jsonUnit.getString("UNumber").trim());
			user.setGpsCode(jsonUnit.getString("GPSCode").trim());
			user.setWeeklyNumber(jsonUnit.getString("WeeklyNumber").trim());
			user.setRoleId(jsonUnit.getString("RoleID").trim());

			user.setSchoolName(jsonUnit.getString("SysName").trim());
			user.setSysId(jsonUnit.getString("SysID").trim());
			user.setClassName(jsonUnit.getString("ClassName").trim());
			user.setTeacherName(jsonUnit.getString("TeacherName").trim());
			user.setTeacherId(jsonUnit.getString("TeacherID").trim());
			// UnitName, Address and Specialty are stored untrimmed, unlike the fields above.
			user.setCompany(jsonUnit.getString("UnitName"));
			user.setAddress(jsonUnit.getString("Address"));
			user.setMajor(jsonUnit.getString("Specialty"));

			// isTeacher is normalised so that "1" or a case-insensitive "true" becomes "true" and
			// anything else becomes "false".
			isTeacher = jsonUnit.getString("isTeacher").trim();
			if (Boolean.parseBoolean(isTeacher) || isTeacher.equals("1"))
				user.setIsTeacher("true");
			else
				user.setIsTeacher("false");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return user;
	}
}
