/*
 * Holds the server address and every service endpoint URL as mutable static strings, next to fixed
 * flag values and field names. No endpoint exists until one of the initAll overloads runs: each
 * stores a scheme-and-host prefix and a port suffix, then calls initAllPath, which builds the path
 * roots and every endpoint from them. Callers must run initAll before reading any endpoint field,
 * or they read null. Calling initAll again rebuilds every path for the new server.
 */
package com.ralrero.practice.db;

public class WebServiceDB {

	public static String ServerIP;//服务器
	/**
	 * Either empty or a colon followed by the port, so it can be placed directly after ServerIP.
	 */
	public static String ServerPort;//端口
	public static String WebUserRoot;
	public static String WebSerLogOut;
	public static String WebSerActivated;
	public static String WebSerCheckUpActivated;
	public static String WebSerSendLocation;
	public static String WebSerSetPhone;
	public static String WebSerSetSex;
	public static String WebSerSetAutograph;
	public static String WebSerGetHead;
	public static String WebSerUploadImgEX;
	public static String WebSerForgetPassWord;
	public static String WebSerSendPhoneNumber;
	public static String WebSerSetCompWeek;
	public static String WebSerLoadingData;
	public static String WebSerGetClassList;
	public static String WebSerSetBasis;
	
	public static String WebSerLogin;
	public static String WebSerUniversity;
	public static String WebWeeklyRoot;
	public static String WebSerAddWeekly;
	public static String WebSerGetWeekly;
	public static String WebSerGetWeeklyByID;
	public static String WebSerUpdateWeekly;
	
	public static String WebCommentRoot;
	public static String WebSerAddComment;
	public static String WebSerGetComment;
	
	public static String WebCommuniRoot;
	public static String WebSerSearchFriend;
	public static String WebSerAddFriend;
	public static String WebSerUpdateIsValidate;
	public static String WebSerUpdateIsImortant;
	public static String WebSerDelFriend;
	public static String WebSerDelUserInGroup;
	public static String WebSerAddUserToGroup;
	public static String WebSerLoadingGroupData;
	public static String WebSerContactGetFriend;
	public static String WebSerContactGetGroup;
	
	public static String WebSerGetWeeklyList;
	
	/**
	 * Host used by the no-argument initAll.
	 */
	public static final String DefaultServer = "203.0.113.10";
	public static final String DefaultPort = "8014";
	
	public static final String PrivacyUrl = "http://edu.portal.example/Agreement.aspx";
	public static final String HelpUrl = "http://edu.portal.example/About.aspx";
	
	/**
	 * These flags and states are plain strings that initAll never changes.
	 */
	public static String Flag_InputPhone = "3";
	public static String Flag_FindPwdPhone = "0";
	public static String Flag_Female = "1";
	public static String Flag_Male = "0";
	
	public static String State_Upload = "0";
	public static String State_Check = "1";
	
	/**
	 * Plain string values that initAll never changes, kept apart from the server address.
	 */
	public static String BasisClass = "ClassName";
	public static String BasisMajor = "Specialty";
	public static String BasisCompany = "UnitName";
	public static String BasisAddress = "Address";
	
	/**
	 * Ends in "WeekID=", so callers append the week id directly to build a detail page address.
	 */
	public static String NoteUrl;
	
	/*
	 * 服务器返回的错误码
	 */
	public final static int STATUS_400 = 400;
	public final static int STATUS_404 = 404;
	public final static int STATUS_500 = 500;
	public final static int STATUS_504 = 504;
	
	public static void initAll() {
		WebServiceDB.ServerIP = "http://" + WebServiceDB.DefaultServer;
		WebServiceDB.ServerPort = ":" + WebServiceDB.DefaultPort;
		
		initAllPath();
	}
	
	public static void initAll(String serverIp, String serverPort) {
		WebServiceDB.ServerIP = "http://" + serverIp;
		WebServiceDB.ServerPort = serverPort.equals("") ? "" : ":" + serverPort;
		
		initAllPath();
	}
	
	/**
	 * Each root must be assigned before the endpoints concatenated from it, because every endpoint
	 * reads its root's current value.
	 */
	private static void initAllPath(){
		WebUserRoot = WebServiceDB.ServerIP + WebServiceDB.ServerPort
				+ "/user/";
		
		NoteUrl = WebServiceDB.ServerIP + WebServiceDB.ServerPort
				+ "/wap/Detail.aspx?WeekID=";
		
		WebSerLogin = WebUserRoot + "Login";
		// Endpoints ending in "/" expect callers to append a path segment; the others are used as
		// they stand.
		WebSerLogOut = WebUserRoot + "LoginOut/";
		
		WebSerForgetPassWord = WebUserRoot + "ForgetPassWord/";
		WebSerSendPhoneNumber = WebUserRoot+"SendPhoneNumber/";
		
		WebSerActivated = WebUserRoot + "Activated";
		WebSerCheckUpActivated = WebUserRoot + "CheckUpActivated";
		WebSerSendLocation = WebUserRoot + "SetPosition";
		WebSerSetPhone = WebUserRoot+"SetPhone/";
		WebSerSetSex = WebUserRoot + "SetSex/";
		WebSerSetAutograph = WebUserRoot + "SetAutograph";
		WebSerGetHead = WebUserRoot+"GetHeadImage/";
		WebSerUploadImgEX = WebUserRoot + "UploadFileEx";
		WebSerSetCompWeek = WebUserRoot + "SetCompleteWeekly";
		WebSerLoadingData = WebUserRoot + "LoadingData";
		WebSerGetClassList = WebUserRoot + "GetClassList/";
		WebSerSetBasis = WebUserRoot + "SetBasis";
		// Sits directly under the server root, not under /user/.
		WebSerUniversity = WebServiceDB.ServerIP + WebServiceDB.ServerPort
				+ "/university/all";
		
		WebWeeklyRoot = WebServiceDB.ServerIP + WebServiceDB.ServerPort
				+ "/weekly/";
		WebSerAddWeekly = WebWeeklyRoot +"AddWeekly";
		WebSerGetWeekly = WebWeeklyRoot + "GetWeekly";
		WebSerGetWeeklyByID = WebWeeklyRoot + "GetWeeklyEx/";
		WebSerUpdateWeekly = WebWeeklyRoot + "UpdateWeekly";
		
		WebCommentRoot = WebServiceDB.ServerIP + WebServiceDB.ServerPort
				+ "/weeklyComment/";
		WebSerAddComment = WebCommentRoot + "AddWeeklyComment";
		WebSerGetComment = WebCommentRoot + "GetWeeklyComment";
		
		WebCommuniRoot = WebServiceDB.ServerIP + WebServiceDB.ServerPort
				+ "/communication/";
		WebSerSearchFriend = WebCommuniRoot + "SearchFriend/";
		WebSerAddFriend = WebCommuniRoot + "AddFriend";
		WebSerUpdateIsImortant = WebCommuniRoot + "UpdateIsImortant";
		WebSerUpdateIsValidate = WebCommuniRoot + "UpdateIsValidate";
		WebSerAddUserToGroup = WebCommuniRoot + "AddUserToGroup";
		WebSerDelUserInGroup = WebCommuniRoot + "DelUserInGroup";
		WebSerDelFriend = WebCommuniRoot + "DelFriend";
		WebSerLoadingGroupData = WebCommuniRoot + "GetUserListByGroupID";
		// These contact endpoints and the weekly list endpoint are built on WebUserRoot, not
		// WebCommuniRoot, so they resolve under /user/.
		WebSerContactGetFriend = WebUserRoot + "getFriend"; 
		WebSerContactGetGroup = WebUserRoot + "getGroup"; 
		
		WebSerGetWeeklyList = WebUserRoot + "getWeeklyByTeacherID";

	}
	
	
}
