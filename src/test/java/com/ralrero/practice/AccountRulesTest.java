/*
 * Checks the refusals of the login, register and find-password screens by feeding in each wrong
 * input in turn and reading the toast. It also covers cases the normal flows skip: no external
 * storage, a teacher account, a restored process and the school index. told is the common step.
 */
package com.ralrero.practice;

import static com.ralrero.practice.AccountJobsTest.chooseSchool;
import static com.ralrero.practice.AccountJobsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.util.FileUtil;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths of the account jobs: each is told on the screen, none crashes or moves on. */
public class AccountRulesTest extends AppTest {

	/** Clicks, waits for the toast (after the server's answer, if one is awaited) and checks no screen opened. */
	private static void told(Activity a, int button, String toast) {
		// Clearing first keeps a toast from an earlier step from satisfying the wait.
		ShadowToast.reset();
		click(a, button);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void loginTellsWhatIsWrong() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each told call fixes one more field, so the messages come in the order the screen checks
		// them: both empty, number empty, password empty, then the server's refusals.
		told(login, R.id.btn_login_loginbtn, "请输入学号和密码！");
		type(login, R.id.et_login_pwd, "123456");
		told(login, R.id.btn_login_loginbtn, "请输入学号");
		type(login, R.id.et_login_usernum, "2001");
		type(login, R.id.et_login_pwd, "");
		told(login, R.id.btn_login_loginbtn, "密码不能为空！");
		type(login, R.id.et_login_pwd, "000000");
		told(login, R.id.btn_login_loginbtn, "用户名密码错误或帐号未激活");
		type(login, R.id.et_login_usernum, "2003"); // not activated yet
		told(login, R.id.btn_login_loginbtn, "用户名密码错误或帐号未激活");
		// Pointing the login path at a resource the server lacks makes it answer 404, which the
		// screen turns into its own message.
		WebServiceDB.WebSerLogin = WebServiceDB.WebUserRoot + "Logon"; // a path the server does not have
		told(login, R.id.btn_login_loginbtn, "请求失败，资源查找不到(404)");
		WebServiceDB.initAll("127.0.0.1", "1"); // no server there
		ShadowToast.reset();
		click(login, R.id.btn_login_loginbtn);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// With nothing listening on port 1, the test only requires some toast and no next screen;
		// the text is not fixed.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aLoginWithNoSdCardStoresTheUserInTheAppsOwnFolder() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The removed state alone is not enough, because getSDDirectory also accepts a writable
		// root. A path that does not exist cannot be written, so both tests fail and null comes
		// back.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent-sdcard"));
		assertNull(FileUtil.getSDDirectory());
		login("2001", "123456", Welcome.class);
		assertEquals("李明", CommonDBO.getUserName("2001"));
	}

	@Test
	public void noteTabFollowsTheRole() {
		MainActivity main = next(login("9001", "123456", Welcome.class), MainActivity.class);
		// The same flow that gives a student TabStuNote gives this teacher account TabTeacherNote.
		tab(main, "note", TabTeacherNote.class);
	}

	@Test
	public void tabsRestoredInANewProcessUseTheSavedServer() {
		CommonDBO.clearInfo(); // no friends stored yet
		WebServiceDB.ServerIP = WebServiceDB.WebSerContactGetFriend = null; // statics are empty in a new process ...
		CommonDBO.currentId = "2001"; // ... but a screen above the tabs restored the user
		Robolectric.buildActivity(MainActivity.class).setup();
		// The friend list arriving shows that MainActivity rebuilt the server paths from the saved
		// settings before fetching.
		waitFor(() -> CommonDBO.isFriendExist("2001", "2002"));
	}

	@Test
	public void registerTellsWhatIsWrong() {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		type(reg, R.id.et_reg_input_phone, "13800000004");
		told(reg, R.id.bt_reg_next, "请选择学校");
		chooseSchool(reg, "东江职业技术学院");
		// Ten digits, one short of the 11 a mobile number needs.
		type(reg, R.id.et_reg_input_phone, "1380000000");
		told(reg, R.id.bt_reg_next, "请输入正确的手机号");
		type(reg, R.id.et_reg_input_phone, "13800000005"); // a student of another school
		told(reg, R.id.bt_reg_next, "该手机号码未在本校登记");
		type(reg, R.id.et_reg_input_phone, "13800000002");
		told(reg, R.id.bt_reg_next, "该用户已激活");
		type(reg, R.id.et_reg_input_phone, "13800000004");
		// Tapping the ticked mark clears agreement, and tapping the unticked one restores it.
		click(reg, R.id.iv_reg_choosed);
		told(reg, R.id.bt_reg_next, "请阅读并同意用户协议");
		click(reg, R.id.iv_reg_unchoosed);
		click(reg, R.id.bt_reg_next);
		FindPwdVerifyNum_Regist verify = next(reg, FindPwdVerifyNum_Regist.class);
		String code = verify.getIntent().getStringExtra("Message");
		// Dropping the first character leaves five digits, short of the six the screen asks for.
		type(verify, R.id.et_find_pwd_inputverify, code.substring(1));
		told(verify, R.id.bt_verify_next, "请输入6位验证码");
		// Changing only the first digit, 1 to 2 or anything else to 1, gives a wrong code of the
		// right length.
		type(verify, R.id.et_find_pwd_inputverify, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		told(verify, R.id.bt_verify_next, "验证码错误，请重新输入");
		type(verify, R.id.et_find_pwd_inputverify, code);
		click(verify, R.id.bt_verify_next);
		Reg_SecActivity sec = next(verify, Reg_SecActivity.class);
		type(sec, R.id.et_reg_second_pwd, "12345");
		told(sec, R.id.bt_reg_second_login, "密码位数太少，重新输入");
		type(sec, R.id.et_reg_second_pwd, "123456");
		type(sec, R.id.et_reg_second_apwd, "123465");
		told(sec, R.id.bt_reg_second_login, "密码输入不一致，请检查");
	}

	@Test
	public void schoolListIndexAndSearch() {
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		click(reg, R.id.bt_choose_school);
		Reg_ChooseSchool choose = next(reg, Reg_ChooseSchool.class);
		ListView schools = (ListView) choose.findViewById(R.id.lv_reg_choose_school);
		View index = choose.findViewById(R.id.reg_choose_school_contact_index);
		long t = SystemClock.uptimeMillis(); // touch "N", the 14th of 27 letters
		// 27 equal bands: y at 13.5 / 27 of the height is the middle of band 13 counted from 0,
		// which is the fourteenth.
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, index.getHeight() * 13.5f / 27, 0));
		waitFor(() -> schools.getSelectedItemPosition() >= 0);
		assertEquals("南华信息学院", schools.getSelectedItem());
		type(choose, R.id.et_search, "南华");
		// Two children: the search box row and the one school that matches.
		waitFor(() -> schools.getChildCount() == 2);
		// The found school keeps its letter header.
		assertEquals("N", ((TextView) schools.getChildAt(1).findViewById(R.id.tv_alpha)).getText().toString());
		schools.setSelection(0); // the search box; "N" again now leads to the first row of the found schools
		// The first touch is lifted and N is touched again, so the index jumps against the
		// filtered list.
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, index.getHeight() * 13.5f / 27, 0));
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, index.getHeight() * 13.5f / 27, 0));
		waitFor(() -> schools.getSelectedItemPosition() == 1);
		assertEquals("南华信息学院", schools.getSelectedItem());
	}

	@Test
	public void findPasswordTellsWhatIsWrong() {
		FindPwdPhoneActivity phone = Robolectric.buildActivity(FindPwdPhoneActivity.class).setup().get();
		told(phone, R.id.bt_find_pwd_inputphone_next, "请输入手机号");
		type(phone, R.id.et_find_pwd_inputphone, "13900000000");
		told(phone, R.id.bt_find_pwd_inputphone_next, "对不起，该用户尚未注册！");
		type(phone, R.id.et_find_pwd_inputphone, "13800000004");
		told(phone, R.id.bt_find_pwd_inputphone_next, "对不起，该用户尚未激活！");
		type(phone, R.id.et_find_pwd_inputphone, "13800000002");
		// Between two refusals from the server, a server that cannot be reached gets its own
		// message; then the real port is restored.
		WebServiceDB.initAll("127.0.0.1", "1"); // no server there
		told(phone, R.id.bt_find_pwd_inputphone_next, "无法连接服务器，请检查网络");
		WebServiceDB.initAll("127.0.0.1", "" + port);
		click(phone, R.id.bt_find_pwd_inputphone_next);
		FindPwdVerifyNum verify = next(phone, FindPwdVerifyNum.class);
		String code = verify.getIntent().getStringExtra("number");
		type(verify, R.id.et_find_pwd_inputverify, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		told(verify, R.id.bt_verify_next, "验证码输入错误，请重新输入");
		type(verify, R.id.et_find_pwd_inputverify, code);
		click(verify, R.id.bt_verify_next);
		FindPwdSetPwd set = next(verify, FindPwdSetPwd.class);
		type(set, R.id.et_find_pwd_setpwd_newpwd, "abcdef");
		// The confirmation differs only in its last letter.
		type(set, R.id.et_find_pwd_setpwd_confirmpwd, "abcdeg");
		told(set, R.id.bt_find_pwd_setpwd_ok, "两次输入有误，请重新输入");
		// a space and a '#' are kept in the new password
		type(set, R.id.et_find_pwd_setpwd_newpwd, "ab cd#12");
		type(set, R.id.et_find_pwd_setpwd_confirmpwd, "ab cd#12");
		click(set, R.id.bt_find_pwd_setpwd_ok);
		waitFor(set::isFinishing);
		// Logging in with the space and # shows the password was saved exactly as typed.
		login("2001", "ab cd#12", Welcome.class);
	}
}
