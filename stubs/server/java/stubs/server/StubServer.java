// Stand-in for the app's backend server: the main service (/user, /university, /weekly, /weeklyComment,
// /communication, /wap, version info and update package) and the chat service on port 9080, whose push
// queue the push stand-in (com.igexin.slavesdk.MessageManager) polls at GET /push/poll?cid=<client id>.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	public static final int CHAT_PORT = 9080;
	static final String CHAT = "/WTGeTuiService/Practice/Chat/";
	static final String[] U_KEYS = { "UserID", "Phone", "TrueName", "Sex", "Autograph", "SmallImage", "HighImage",
			"RoleName", "UNumber", "GPSCode", "WeeklyNumber", "RoleID", "SysName", "SysID", "ClassName", "TeacherName",
			"TeacherID", "UnitName", "Address", "Specialty", "isTeacher" };
	static final List<String> BASIS = Arrays.asList("UnitName", "Address", "ClassName", "Specialty");
	static final Path BASE = Paths.get("stubs", "server");
	static final Object LOCK = new Object();

	private static HttpServer main, chat;
	private static ExecutorService pool;
	static Path store;

	static class Friend { // one side of a friendship: the friend as the owner sees it
		boolean valid, important;
		String desc = "";
	}

	static class Group {
		String id, name, creator, teacher;
		LinkedHashSet<String> members = new LinkedHashSet<String>();
	}

	static Map<String, String[]> unis = new LinkedHashMap<String, String[]>();
	static List<String[]> classes = new ArrayList<String[]>();
	static Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	static Map<String, Map<String, Friend>> friends = new HashMap<String, Map<String, Friend>>();
	static Map<String, Group> groups = new LinkedHashMap<String, Group>();
	static List<Map<String, String>> notes = new ArrayList<Map<String, String>>();
	static List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
	static Map<String, String> codes = new HashMap<String, String>(); // phone -> verification code
	static Map<String, String> cids = new HashMap<String, String>(); // user -> push client id
	static Map<String, List<String>> pushes = new HashMap<String, List<String>>(); // client id -> payloads
	static Map<String, List<JSONObject>> offline = new HashMap<String, List<JSONObject>>();
	static String[] version;
	static int lastCid, lastComment, lastFile;
	static Random random = new Random();

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8014);
		System.out.println("StubServer: main service http://127.0.0.1:" + port + ", chat service http://127.0.0.1:"
				+ CHAT_PORT);
	}

	/** Starts both services with fresh seed data on loopback; returns the main port (0 picks a free one). */
	public static synchronized int start(int port) throws IOException {
		stop();
		synchronized (LOCK) {
			load();
		}
		main = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		try {
			chat = HttpServer.create(new InetSocketAddress("127.0.0.1", CHAT_PORT), 0);
		} catch (IOException e) {
			main.stop(0);
			main = null;
			throw e;
		}
		pool = Executors.newCachedThreadPool();
		main.createContext("/", ex -> serve(ex, false));
		chat.createContext("/", ex -> serve(ex, true));
		main.setExecutor(pool);
		chat.setExecutor(pool);
		main.start();
		chat.start();
		return main.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (main != null) {
			main.stop(0);
			chat.stop(0);
			pool.shutdownNow();
			main = chat = null;
			try (Stream<Path> files = Files.walk(store)) { // the uploads live as long as the server
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static void load() throws IOException {
		for (Map<?, ?> m : Arrays.<Map<?, ?>> asList(unis, users, friends, groups, codes, cids, pushes, offline))
			m.clear();
		classes.clear();
		notes.clear();
		comments.clear();
		lastCid = lastComment = 100000; // six digits each: the app orders note ids as text
		lastFile = 0;
		store = Files.createTempDirectory("stubserver");
		for (String line : Files.readAllLines(BASE.resolve("seed.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("uni"))
				unis.put(f[1], new String[] { f[2], f[3] });
			else if (f[0].equals("class"))
				classes.add(Arrays.copyOfRange(f, 1, 6));
			else if (f[0].equals("user")) {
				Map<String, String> u = new HashMap<String, String>();
				String[] keys = { "UserID", "PassWord", "Phone", "TrueName", "Sex", "isTeacher", "UNumber", "ClassID",
						"TeacherID", "UnitName", "SmallImage" };
				for (int i = 0; i < keys.length; i++)
					u.put(keys[i], f[i + 1]);
				boolean teacher = f[6].equals("true");
				u.put("HighImage", f[11]);
				u.put("RoleName", teacher ? "教师" : "学生");
				u.put("RoleID", teacher ? "2" : "1");
				u.put("SysName", unis.containsKey(f[7]) ? unis.get(f[7])[0] : "");
				u.put("SysID", f[7]);
				for (String[] c : classes)
					if (c[1].equals(f[8])) {
						u.put("ClassName", c[2]);
						u.put("SpecialtyID", c[3]);
						u.put("Specialty", c[4]);
					}
				users.put(f[1], u);
				if (!f[9].isEmpty())
					befriend(f[1], f[9]);
			} else if (f[0].equals("friend"))
				befriend(f[1], f[2]);
			else if (f[0].equals("group")) {
				Group g = new Group();
				g.id = f[1];
				g.name = f[2];
				g.creator = f[3];
				g.teacher = f[4];
				g.members.addAll(Arrays.asList(f[5].split(",")));
				groups.put(g.id, g);
			} else if (f[0].equals("note"))
				addNote(f[1], f[2]);
			else if (f[0].equals("version"))
				version = f;
		}
	}

	static void befriend(String a, String b) {
		edge(a, b).valid = true;
		edge(b, a).valid = true;
	}

	static Friend edge(String owner, String friend) {
		Map<String, Friend> m = friendsOf(owner);
		if (!m.containsKey(friend))
			m.put(friend, new Friend());
		return m.get(friend);
	}

	static Map<String, Friend> friendsOf(String owner) {
		if (!friends.containsKey(owner))
			friends.put(owner, new LinkedHashMap<String, Friend>());
		return friends.get(owner);
	}

	static void serve(HttpExchange ex, boolean chatSide) throws IOException {
		Object r;
		int code = 200;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			List<String> p = new ArrayList<String>();
			for (String s : ex.getRequestURI().getPath().split("/"))
				if (!s.isEmpty())
					p.add(s);
			synchronized (LOCK) {
				r = chatSide ? chat(p, ex, body) : route(p, ex, body);
			}
			if (r == null) {
				code = 404;
				r = new JSONObject();
			}
		} catch (JSONException | NumberFormatException e) {
			code = 400;
			r = new JSONObject();
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			r = new JSONObject();
		}
		System.out.println("StubServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code);
		String type = "application/json; charset=utf-8";
		byte[] out;
		if (r instanceof Path) {
			type = URLConnection.guessContentTypeFromName(r.toString());
			out = Files.readAllBytes((Path) r);
		} else if (r instanceof StringBuilder) {
			type = "text/html; charset=utf-8";
			out = r.toString().getBytes(StandardCharsets.UTF_8);
		} else
			out = r.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(out);
		}
	}

	static JSONObject res(String key, Object value) throws JSONException {
		return new JSONObject().put(key, value);
	}

	static JSONObject body(HttpExchange ex, byte[] body) throws JSONException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length == 0 || type != null && type.startsWith("multipart/"))
			return new JSONObject();
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	static Object route(List<String> p, HttpExchange ex, byte[] raw) throws Exception {
		String last = p.isEmpty() ? "" : p.get(p.size() - 1);
		if (last.equals("ver.json"))
			return res("updateResult", new JSONObject().put("result", "0").put("desc", "").put("ListMsg",
					new JSONArray().put(new JSONObject().put("verCode", version[1]).put("verName", version[2]))));
		if (last.equals("practice.apk")) { // the package lies in the build directory (Maven's build.dir)
			Path apk = Paths.get(System.getProperty("build.dir", "target"), version[3]);
			return Files.isRegularFile(apk) ? apk : null;
		}
		if (p.size() < 2)
			return null;
		String a = p.size() > 2 ? p.get(2) : "", b = p.size() > 3 ? p.get(3) : "";
		JSONObject in = body(ex, raw), d;
		Map<String, String> u;
		boolean ok;
		switch (p.get(0) + "/" + p.get(1)) {
		case "user/Login":
			d = in.getJSONObject("loginData");
			u = users.get(d.optString("UserID").trim());
			ok = u != null && !u.get("PassWord").isEmpty() && u.get("PassWord").equals(d.optString("PassWord"));
			return res("LoginResult", ok ? userJson(u).put("IsLogin", "true") : new JSONObject().put("IsLogin", "false"));
		case "user/LoginOut":
			cids.remove(a);
			return res("LoginOutResult", "" + users.containsKey(a));
		case "user/ForgetPassWord":
			u = byPhone(a);
			ok = u != null && active(u) && !b.isEmpty();
			if (ok)
				u.put("PassWord", b);
			return res("ForgetPassWordResult", new JSONObject().put("IsLogin", "" + ok));
		case "user/SendPhoneNumber": {
			u = byPhone(a);
			String result = "1", msg, check = "false";
			if (b.equals("0")) { // find password: a code for a registered, activated phone
				if (u == null) {
					result = "3";
					msg = "该用户尚未注册";
				} else if (!active(u)) {
					result = "2";
					msg = "该用户尚未激活";
				} else {
					msg = code(a);
					check = "true";
				}
			} else if (b.equals("3")) { // change phone: a code for a phone nobody uses
				if (u != null)
					msg = "该手机号码已被绑定";
				else {
					msg = code(a);
					check = "true";
				}
			} else
				msg = "未知的请求";
			return res("SendPhoneNumberResult",
					new JSONObject().put("Message", msg).put("isCheckUp", check).put("Result", result));
		}
		case "user/CheckUpActivated": {
			d = in.getJSONObject("checkUpUserData");
			String phone = d.optString("Phone").trim(), msg = "该手机号码未在本校登记";
			u = byPhone(phone);
			ok = false;
			if (u != null && u.get("UNumber").equals(d.optString("UNumber").trim())) {
				ok = !active(u);
				msg = ok ? code(phone) : "该用户已激活";
			}
			return res("CheckUpActivatedResult", new JSONObject().put("Message", msg).put("isCheckUp", "" + ok));
		}
		case "user/Activated": {
			d = in.getJSONObject("activated");
			String phone = d.optString("Phone").trim(), pwd = d.optString("PassWord");
			u = byPhone(phone);
			if (u == null || active(u) || pwd.isEmpty() || codes.remove(phone) == null)
				return new JSONObject();
			u.put("PassWord", pwd);
			return res("ActivatedResult", userJson(u));
		}
		case "user/SetPhone":
			u = users.get(a);
			ok = u != null && !b.isEmpty() && byPhone(b) == null && codes.remove(b) != null;
			if (ok)
				u.put("Phone", b);
			return res("SetPhoneResult", "" + ok);
		case "user/SetPosition":
			d = in.getJSONObject("userPosition");
			u = users.get(d.optString("UserID"));
			if (u != null) {
				u.put("GPSCode", d.optString("Position").trim());
				u.put("PosAddress", d.optString("Address"));
			}
			return res("SetPositionResult", "" + (u != null));
		case "user/SetSex":
			u = users.get(a);
			ok = u != null && (b.equals("0") || b.equals("1"));
			if (ok)
				u.put("Sex", b);
			return res("SetSexResult", "" + ok);
		case "user/SetAutograph":
			d = in.getJSONObject("userAutograph");
			u = users.get(d.optString("UserID"));
			if (u != null)
				u.put("Autograph", d.optString("Autograph"));
			return res("SetAutographResult", "" + (u != null));
		case "user/SetBasis": {
			d = in.getJSONObject("data");
			u = users.get(d.optString("UserID"));
			String target = d.optString("Target");
			ok = u != null && BASIS.contains(target);
			if (ok) {
				u.put(target, d.optString("SetValue"));
				if (target.equals("ClassName"))
					u.put("ClassID", d.optString("SetID"));
				if (target.equals("Specialty"))
					u.put("SpecialtyID", d.optString("SetID"));
			}
			return res("SetBasisResult", "" + ok);
		}
		case "user/GetClassList": {
			u = users.get(a);
			if (u == null)
				return new JSONObject();
			JSONArray r = new JSONArray();
			for (String[] c : classes)
				if (c[0].equals(u.get("UNumber")))
					r.put(new JSONObject().put("ClassID", c[1]).put("ClassName", c[2]).put("SpecialtyID", c[3])
							.put("Specialty", c[4]).put("IsDelete", "false"));
			return res("GetClassListResult", r);
		}
		case "user/LoadingData":
			d = in.getJSONObject("loadingInfo");
			a = d.optString("UserID");
			return users.containsKey(a) ? res("LoadingDataResult", new JSONObject().put("FriendList", friendList(a))
					.put("GroupList", groupList(a)).put("WeeklyList", counts(a))) : new JSONObject();
		case "user/getFriend":
			a = in.optString("UserID");
			return users.containsKey(a) ? res("getFriendResult", friendList(a)) : new JSONObject();
		case "user/getGroup":
			a = in.optString("UserID");
			return users.containsKey(a) ? res("getGroupResult", groupList(a)) : new JSONObject();
		case "user/getWeeklyByTeacherID":
			a = in.optString("UserID");
			return users.containsKey(a) ? res("getWeeklyByTeacherIDResult", counts(a)) : new JSONObject();
		case "user/GetHeadImage":
			return file(a + "." + b);
		case "user/UploadFileEx": { // head image: parts UserID and file
			Map<String, Object> m = multipart(ex, raw);
			u = users.get(m.get("UserID"));
			if (u == null || !(m.get("file") instanceof byte[]))
				return new JSONObject();
			String big = save((byte[]) m.get("file"), (String) m.get("filename"), "h"), small = thumb(big);
			u.put("HighImage", big);
			u.put("SmallImage", small);
			return res("UploadFileExResult", new JSONObject().put("SmallImage", small).put("HighImage", big));
		}
		case "university/all": {
			JSONArray r = new JSONArray();
			for (Map.Entry<String, String[]> e : unis.entrySet())
				r.put(new JSONObject().put("UName", e.getValue()[0]).put("UNumber", e.getKey())
						.put("LetterBy", e.getValue()[1]));
			return res("GetAllResult", r);
		}
		case "weekly/AddWeekly": {
			d = in.getJSONObject("weekly");
			u = users.get(d.optString("UserID"));
			if (u == null || d.optString("WeeklyConntent").trim().isEmpty())
				return res("AddWeeklyResult", new JSONObject().put("IsAdd", "false"));
			Map<String, String> w = addNote(u.get("UserID"), d.optString("WeeklyConntent"));
			pushWeekly(u, w, "msg_addWeekly");
			return res("AddWeeklyResult", new JSONObject().put("IsAdd", "true").put("CID", w.get("CID"))
					.put("LastActivityDate", w.get("LastActivityDate")).put("WeeklyTitle", w.get("WeeklyTitle")));
		}
		case "weekly/GetWeekly": { // status 1: newer than CID (all for "0"); 2: older than CID; old: changed ones
			d = in.getJSONObject("weeklyState");
			long anchor = Long.parseLong(d.optString("CID", "0").trim());
			boolean down = d.optString("Status").equals("2");
			Map<String, String> known = new HashMap<String, String>();
			JSONArray list = d.optJSONArray("WeeklyList"), newer = new JSONArray(), old = new JSONArray();
			for (int i = 0; list != null && i < list.length(); i++)
				known.put(list.getJSONObject(i).optString("CID"), list.getJSONObject(i).optString("LastActivityDate"));
			List<Map<String, String>> mine = notesOf(d.optString("UserID"));
			Collections.reverse(mine);
			for (Map<String, String> w : mine) {
				long cid = Long.parseLong(w.get("CID"));
				if (known.containsKey(w.get("CID"))) {
					if (!known.get(w.get("CID")).equals(w.get("LastActivityDate")))
						old.put(weekly(w, true));
				} else if (down ? cid < anchor : cid > anchor)
					newer.put(weekly(w, true));
			}
			return res("GetWeeklyResult", new JSONObject().put("newWeeklyList", newer).put("oldWeeklyList", old));
		}
		case "weekly/GetWeeklyEx": {
			Map<String, String> w = note(a);
			return w == null ? new JSONObject() : res("GetWeeklyExResult", weekly(w, false));
		}
		case "weekly/UpdateWeekly": {
			d = in.getJSONObject("weekly");
			Map<String, String> w = note(d.optString("CID"));
			if (w == null || !w.get("UserID").equals(d.optString("UserID"))
					|| d.optString("WeeklyConntent").trim().isEmpty())
				return res("UpdateWeeklyResult", "false");
			w.put("WeeklyConntent", d.optString("WeeklyConntent"));
			if (!d.optString("WeeklyTitle").trim().isEmpty())
				w.put("WeeklyTitle", d.optString("WeeklyTitle").trim());
			w.put("LastActivityDate", now());
			w.put("WeeklyGrade", "0"); // an edited note waits for a new score
			pushWeekly(users.get(w.get("UserID")), w, "msg_editWeekly");
			return res("UpdateWeeklyResult", w.get("LastActivityDate"));
		}
		case "weeklyComment/AddWeeklyComment": {
			d = in.getJSONObject("weekly");
			Map<String, String> w = note(d.optString("CID"));
			float grade = Float.parseFloat(d.optString("Grade", "0").trim());
			if (w == null || grade < 0 || grade > 10)
				return res("AddWeeklyCommentResult", new JSONObject().put("isAdd", "false"));
			Map<String, String> c = new HashMap<String, String>();
			c.put("CommentID", "" + ++lastComment);
			c.put("CID", w.get("CID"));
			c.put("CommentContent", d.optString("CommentContent"));
			c.put("CommentTime", now());
			c.put("Grade", d.optString("Grade").trim());
			comments.add(c);
			w.put("WeeklyGrade", c.get("Grade"));
			w.put("LastActivityDate", c.get("CommentTime"));
			push(w.get("UserID"), new JSONObject().put("type", "msg_addComments").put("myUserID", w.get("UserID"))
					.put("number", "第" + w.get("No") + "周").put("weekly", weekly(w, false)));
			return res("AddWeeklyCommentResult", new JSONObject().put("isAdd", "true")
					.put("CommentID", c.get("CommentID")).put("CommentTime", c.get("CommentTime")));
		}
		case "communication/SearchFriend":
			u = users.containsKey(a) ? users.get(a) : byPhone(a);
			return u == null ? new JSONObject() : res("SearchFriendResult", userJson(u));
		case "communication/AddFriend": { // "1" sent, "2" already waiting for the other side
			d = in.getJSONObject("userFriendData");
			String me = d.optString("UserID"), to = d.optString("UserFriendID");
			if (!users.containsKey(me) || !users.containsKey(to) || me.equals(to))
				return res("AddFriendResult", "0");
			Friend back = friendsOf(to).get(me);
			edge(me, to).valid = true;
			if (back != null && !back.valid)
				return res("AddFriendResult", "2");
			if (back == null) {
				edge(to, me).desc = d.optString("Description");
				push(to, new JSONObject().put("type", "msg_addFriend").put("myUserID", to).put("friendID", me)
						.put("friendName", users.get(me).get("TrueName")).put("content", d.optString("Description")));
			}
			return res("AddFriendResult", "1");
		}
		case "communication/UpdateIsValidate": { // true accepts the requests, false turns them down
			d = in.getJSONObject("userFriendData");
			String me = d.optString("UserID");
			boolean accept = Boolean.parseBoolean(d.optString("IsValidate"));
			ok = users.containsKey(me);
			for (String f : d.optString("UserFriendID").split(",")) {
				Friend e = friendsOf(me).get(f);
				if (e == null) {
					ok = false;
				} else if (accept) {
					e.valid = true;
					edge(f, me).valid = true;
					push(f, new JSONObject().put("type", "msg_passValidate").put("myUserID", f).put("friendID", me)
							.put("friendName", users.get(me).get("TrueName")).put("content", ""));
				} else if (!e.valid)
					friendsOf(me).remove(f);
			}
			return res("UpdateIsValidateResult", ok ? "1" : "0");
		}
		case "communication/UpdateIsImortant": {
			d = in.getJSONObject("userFriendData");
			Friend e = friendsOf(d.optString("UserID")).get(d.optString("UserFriendID"));
			if (e != null)
				e.important = d.optBoolean("IsImportant");
			return res("UpdateIsImportantResult", "" + (e != null));
		}
		case "communication/DelFriend":
			d = in.getJSONObject("userFriendData");
			return res("DelFriendResult", friendsOf(d.optString("UserID")).remove(d.optString("UserFriendID")) != null ? "1" : "0");
		case "communication/AddUserToGroup": {
			d = in.getJSONObject("groupData");
			Group g = groups.get(d.optString("GroupID"));
			JSONArray r = new JSONArray();
			for (String id : d.optString("UserID").split(",")) {
				u = users.get(id);
				ok = g != null && u != null && g.members.add(id);
				if (ok && g.teacher.equals("true") && u.get("isTeacher").equals("false"))
					u.put("TeacherID", g.creator);
				if (ok)
					push(id, new JSONObject().put("type", "msg_addGroup").put("myUserID", id)
							.put("friendName", users.get(g.creator).get("TrueName")).put("groupName", g.name)
							.put("groupID", g.id));
				r.put(new JSONObject().put("Result", "" + ok).put("UserID", id)
						.put("WeeklyNumber", "" + notesOf(id).size()));
			}
			return res("AddUserToGroupResult", r);
		}
		case "communication/DelUserInGroup": {
			d = in.getJSONObject("groupData");
			Group g = groups.get(d.optString("GroupID"));
			u = users.get(d.optString("UserID"));
			ok = g != null && g.members.remove(d.optString("UserID"));
			if (ok && u != null && g.teacher.equals("true") && g.creator.equals(u.get("TeacherID")))
				u.put("TeacherID", "");
			if (ok) // the removed member hears of it
				push(u.get("UserID"), new JSONObject().put("type", "msg_delGroup").put("myUserID", u.get("UserID"))
						.put("friendName", users.get(g.creator).get("TrueName")).put("groupName", g.name)
						.put("groupID", g.id));
			return res("DelUserInGroupResult", "" + ok);
		}
		case "communication/GetUserListByGroupID": {
			Group g = groups.get(in.optString("groupID"));
			if (g == null)
				return new JSONObject();
			JSONArray r = new JSONArray();
			for (String id : g.members) {
				u = users.get(id);
				String addr = u.getOrDefault("PosAddress", "");
				r.put(new JSONObject().put("UserID", id).put("TrueName", u.get("TrueName"))
						.put("GPSCode", u.getOrDefault("GPSCode", ""))
						.put("Address", addr.isEmpty() ? u.getOrDefault("Address", "") : addr)
						.put("SmallImage", u.get("SmallImage")));
			}
			return res("GetUserListByGroupIDResult", group(g).put("FriendList", r));
		}
		case "communication/getMsg": { // offline messages, newest first, handed out once
			a = in.optString("userID");
			JSONArray r = new JSONArray();
			List<JSONObject> l = offline.remove(a);
			for (int i = l == null ? -1 : l.size() - 1; i >= 0; i--)
				r.put(l.get(i));
			return res("getMsgResult", new JSONObject().put("result", users.containsKey(a) ? "0" : "-1")
					.put("desc", users.containsKey(a) ? "" : "用户不存在").put("ListMsg", r));
		}
		case "wap/Detail.aspx": {
			String q = ex.getRequestURI().getQuery();
			Map<String, String> w = note(q == null ? "" : q.replaceFirst("^WeekID=", ""));
			if (w == null)
				return null;
			StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
					.append(html(w.get("WeeklyTitle"))).append("</title></head><body><h3>")
					.append(html(w.get("WeeklyTitle"))).append("</h3><p>").append(w.get("LastActivityDate"))
					.append("</p><p>").append(html(w.get("WeeklyConntent"))).append("</p>");
			for (Map<String, String> c : comments)
				if (c.get("CID").equals(w.get("CID")))
					h.append("<p>评语：").append(html(c.get("CommentContent"))).append("（").append(c.get("Grade"))
							.append("分，").append(c.get("CommentTime")).append("）</p>");
			return h.append("</body></html>");
		}
		}
		return null;
	}

	static Object chat(List<String> p, HttpExchange ex, byte[] raw) throws Exception {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/push/poll")) { // the push stand-in takes the queued payloads of its client id
			String q = ex.getRequestURI().getQuery();
			List<String> l = pushes.remove(q == null ? "" : q.replaceFirst("^cid=", ""));
			return new JSONArray(l == null ? new ArrayList<String>() : l);
		}
		if (!path.startsWith(CHAT) || p.size() < 4)
			return null;
		if (p.get(3).equals("file") && p.size() == 5)
			return file(p.get(4));
		JSONObject in = body(ex, raw);
		switch (p.get(3)) {
		case "updateClientID": {
			String user = in.optString("userID"), cid = in.optString("clientID");
			if (!users.containsKey(user) || cid.isEmpty())
				return res("result", "5");
			cids.values().remove(cid);
			String old = cids.put(user, cid);
			if (old != null && !old.equals(cid)) // logged in on another client: the old one goes offline
				queue(old).add(new JSONObject().put("type", "msg_offline").put("myUserID", user).toString());
			return res("result", "0");
		}
		case "toSingle":
		case "toList":
			return res("result", send(in.optString("myUserId"), in.optString("target"), p.get(3).equals("toList"),
					in.optString("type"), in.optString("content"), in.optString("content")));
		case "uploadFile": {
			Map<String, Object> m = multipart(ex, raw);
			if (!(m.get("file") instanceof byte[]))
				return res("result", "5");
			boolean group = "1".equals(m.get("isGroup"));
			String type = "" + m.get("type"), name = save((byte[]) m.get("file"), (String) m.get("filename"), "f");
			String host = ex.getRequestHeaders().getFirst("Host");
			String url = "http://" + (host == null ? "127.0.0.1:" + CHAT_PORT : host) + CHAT + "file/";
			JSONObject content = new JSONObject().put("Path", url + name);
			String off = url + name;
			if (type.equals("msg_image")) {
				content.put("PathSmall", url + thumb(name));
				off += "," + content.getString("PathSmall");
			}
			return res("result", send("" + m.get("myUserId"), "" + m.get(group ? "groupID" : "target"), group,
					type, content, off));
		}
		}
		return null;
	}

	/** Chat message to a friend or a group: pushed to a bound client, else kept for getMsg. */
	static String send(String me, String target, boolean group, String type, Object content, String offContent)
			throws JSONException {
		List<String> to = new ArrayList<String>();
		if (!users.containsKey(me))
			return "5";
		if (group) {
			Group g = groups.get(target);
			if (g == null || !g.members.contains(me))
				return "6";
			to.addAll(g.members);
			to.remove(me);
		} else {
			Friend e = friendsOf(target).get(me);
			if (e == null || !e.valid)
				return "6";
			to.add(target);
		}
		boolean pushed = true;
		String now = now();
		for (String r : to) {
			JSONObject m = new JSONObject().put("type", type).put("friendID", me).put("groupID", group ? target : "")
					.put("time", now);
			String payload = new JSONObject(m.toString()).put("myUserID", r).put("isGroup", group ? "1" : "0")
					.put("content", content).toString();
			if (!push(r, payload)) {
				if (!offline.containsKey(r))
					offline.put(r, new ArrayList<JSONObject>());
				offline.get(r).add(m.put("isgroup", group ? "1" : "0").put("content", offContent));
				pushed = false;
			}
		}
		return group || pushed ? "0" : "3";
	}

	static boolean push(String user, Object payload) {
		String cid = cids.get(user);
		if (cid != null)
			queue(cid).add(payload.toString());
		return cid != null;
	}

	static List<String> queue(String cid) {
		if (!pushes.containsKey(cid))
			pushes.put(cid, new ArrayList<String>());
		return pushes.get(cid);
	}

	static void pushWeekly(Map<String, String> student, Map<String, String> w, String type) throws JSONException {
		String teacher = student.get("TeacherID");
		if (!teacher.isEmpty())
			push(teacher, new JSONObject().put("type", type).put("myUserID", teacher)
					.put("stuUserID", student.get("UserID")).put("userName", student.get("TrueName"))
					.put("weekly", weekly(w, false)));
	}

	static Map<String, String> addNote(String user, String content) {
		Map<String, String> w = new HashMap<String, String>();
		String no = "" + (notesOf(user).size() + 1), now = now();
		w.put("UserID", user);
		w.put("CID", "" + ++lastCid);
		w.put("No", no);
		w.put("WeeklyTitle", "第" + no + "周周记");
		w.put("WeeklyConntent", content);
		w.put("AddDate", now);
		w.put("LastActivityDate", now);
		w.put("WeeklyGrade", "0");
		notes.add(w);
		return w;
	}

	static List<Map<String, String>> notesOf(String user) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for (Map<String, String> w : notes)
			if (w.get("UserID").equals(user))
				l.add(w);
		return l;
	}

	static Map<String, String> note(String cid) {
		for (Map<String, String> w : notes)
			if (w.get("CID").equals(cid.trim()))
				return w;
		return null;
	}

	static JSONObject weekly(Map<String, String> w, boolean all) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : new String[] { "CID", "WeeklyTitle", "WeeklyConntent", "LastActivityDate", "WeeklyGrade" })
			o.put(k, w.get(k));
		return all ? o.put("UserID", w.get("UserID")).put("AddDate", w.get("AddDate")) : o;
	}

	static JSONObject userJson(Map<String, String> u) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : U_KEYS)
			o.put(k, u.getOrDefault(k, ""));
		Map<String, String> t = users.get(u.get("TeacherID"));
		return o.put("TeacherName", t == null ? "" : t.get("TrueName")).put("WeeklyNumber",
				"" + notesOf(u.get("UserID")).size());
	}

	static JSONArray friendList(String user) throws JSONException {
		JSONArray r = new JSONArray();
		for (Map.Entry<String, Friend> e : friendsOf(user).entrySet())
			r.put(userJson(users.get(e.getKey())).put("isImportant", "" + e.getValue().important)
					.put("Description", e.getValue().desc).put("isValidate", "" + e.getValue().valid));
		return r;
	}

	static JSONObject group(Group g) throws JSONException {
		return new JSONObject().put("GroupID", g.id).put("GroupName", g.name).put("CreateID", g.creator)
				.put("isTeacherGroup", g.teacher);
	}

	static JSONArray groupList(String user) throws JSONException {
		JSONArray r = new JSONArray();
		for (Group g : groups.values())
			if (g.members.contains(user))
				r.put(group(g).put("FriendID", String.join(",", g.members)));
		return r;
	}

	/** A teacher's students: notes written (WeeklyCount) and notes scored (SubmitCount). */
	static JSONArray counts(String teacher) throws JSONException {
		JSONArray r = new JSONArray();
		for (Map<String, String> u : users.values())
			if (u.get("TeacherID").equals(teacher)) {
				int scored = 0;
				List<Map<String, String>> l = notesOf(u.get("UserID"));
				for (Map<String, String> w : l)
					scored += Float.parseFloat(w.get("WeeklyGrade")) > 0 ? 1 : 0;
				r.put(new JSONObject().put("StudentsID", u.get("UserID")).put("WeeklyCount", "" + l.size())
						.put("SubmitCount", "" + scored));
			}
		return r;
	}

	static Map<String, String> byPhone(String phone) {
		for (Map<String, String> u : users.values())
			if (!phone.isEmpty() && u.get("Phone").equals(phone))
				return u;
		return null;
	}

	static boolean active(Map<String, String> u) {
		return !u.get("PassWord").isEmpty();
	}

	static String code(String phone) {
		String c = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, c);
		return c;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A stored upload, else a seeded head image from stubs/server/heads. */
	static Path file(String name) {
		if (name.startsWith(".") || name.contains("/") || name.contains("\\"))
			return null;
		Path f = store.resolve(name);
		if (!Files.isRegularFile(f))
			f = BASE.resolve("heads").resolve(name);
		return Files.isRegularFile(f) ? f : null;
	}

	static String save(byte[] data, String fileName, String prefix) throws IOException {
		String ext = fileName == null ? "" : fileName.replaceAll("^.*\\.|[^A-Za-z0-9]", "");
		String name = prefix + ++lastFile + (ext.isEmpty() ? ".bin" : "." + ext);
		Files.write(store.resolve(name), data);
		return name;
	}

	/** A copy at most 120 px wide and high, or the image itself when it cannot be read. */
	static String thumb(String name) {
		try {
			BufferedImage src = ImageIO.read(store.resolve(name).toFile());
			if (src == null)
				return name;
			double k = Math.min(1, 120.0 / Math.max(src.getWidth(), src.getHeight()));
			BufferedImage t = new BufferedImage(Math.max(1, (int) (src.getWidth() * k)),
					Math.max(1, (int) (src.getHeight() * k)), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = t.createGraphics();
			g.drawImage(src, 0, 0, t.getWidth(), t.getHeight(), null);
			g.dispose();
			String small = name.substring(0, name.indexOf('.')) + "s.png";
			ImageIO.write(t, "png", store.resolve(small).toFile());
			return small;
		} catch (Exception e) {
			return name;
		}
	}

	/** multipart/form-data: text parts by name, the file part's bytes under its name and "filename". */
	static Map<String, Object> multipart(HttpExchange ex, byte[] b) {
		Map<String, Object> m = new HashMap<String, Object>();
		String type = "" + ex.getRequestHeaders().getFirst("Content-Type");
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!bm.find())
			return m;
		byte[] bound = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		for (int i = indexOf(b, bound, 0), n; i >= 0; i = n) {
			int s = i + bound.length + 2, h = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
			n = indexOf(b, bound, s);
			if (n < 0 || h < 0 || h > n)
				break;
			String head = new String(b, s, h - s, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(b, h + 4, n - 2);
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head),
					file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!name.find())
				continue;
			if (file.find()) {
				m.put(name.group(1), value);
				m.put("filename", file.group(1));
			} else
				m.put(name.group(1), new String(value, StandardCharsets.UTF_8));
		}
		return m;
	}

	static int indexOf(byte[] b, byte[] x, int from) {
		outer: for (int i = from; i <= b.length - x.length; i++) {
			for (int j = 0; j < x.length; j++)
				if (b[i + j] != x[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
