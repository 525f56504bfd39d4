/*
 * Runs whole account flows through real activities under Robolectric and checks the results in
 * CommonDBO and WebServiceDB. The AppTest helpers follow started activities, type into fields, log
 * in and wait for background work. popup, click and chooseSchool are shared with AccountRulesTest.
 * Several tests start a fresh SplashActivity to see what a new start finds stored.
 */
package com.ralrero.practice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.push.MsgChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The account jobs from the start screen, against the stand-in server. */
public class AccountJobsTest extends AppTest {

	static PopupWindow popup() {
		// Robolectric records each popup window that is shown, so this returns the one the last
		// step opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void click(Activity a, int id) {
		// performClick runs the click listener at once, on the calling thread.
		a.findViewById(id).performClick();
	}

	/** Picks the school from the list that the register screen opens, and hands it back. */
	static void chooseSchool(RegActivity reg, String name) {
		click(reg, R.id.bt_choose_school);
		Reg_ChooseSchool choose = next(reg, Reg_ChooseSchool.class);
		ListView schools = (ListView) choose.findViewById(R.id.lv_reg_choose_school);
		// Row 0 is the search box above the list, so the scan for the name starts at row 1.
		int row = 1;
		while (!name.equals(schools.getItemAtPosition(row)))
			row++;
		schools.performItemClick(null, row, row);
		// Robolectric does not pass results between activities by itself, so the chooser's result
		// code and intent are fed back to the register screen by hand.
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent,
				shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals(name, ((Button) reg.findViewById(R.id.bt_choose_school)).getText().toString());
	}

	@Test
	public void startScreenTellsThereIsNoNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are removed, so neither can report CONNECTED or CONNECTING.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true);
		PopupWindow pop = popup();
		assertTrue(pop.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_netstate_label),
				((TextView) pop.getContentView().findViewById(R.id.tv_normal_label)).getText().toString());
		pop.getContentView().findViewById(R.id.bt_normal_ok).performClick();
		assertFalse(pop.isShowing());
	}

	@Test
	public void serverSettingIsKeptAndUsed() {
		// a server that is not there; the user sets the right one on the login screen
		RuntimeEnvironment.getApplication().getSharedPreferences("sp_practice", 0).edit()
				.putString("port", "1").commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.bt_login);
		LoginActivity login = next(splash, LoginActivity.class);
		click(login, R.id.tv_login_setip);
		LoginSetServer set = next(login, LoginSetServer.class);
		// The setting screen shows the saved port, and the test replaces it with the port of the
		// server the tests use.
		assertEquals("1", ((EditText) set.findViewById(R.id.et_loginset_port)).getText().toString());
		type(set, R.id.et_loginset_port, "" + port);
		click(set, R.id.bt_login_set_back);
		assertTrue(set.isFinishing());
		type(login, R.id.et_login_usernum, "2001");
		type(login, R.id.et_login_pwd, "123456");
		click(login, R.id.btn_login_loginbtn);
		next(login, Welcome.class);
		// the next start keeps it
		Robolectric.buildActivity(SplashActivity.class).setup();
		// A fresh start screen rebuilds the request paths from the saved settings, so the login
		// path now names that port.
		assertTrue(WebServiceDB.WebSerLogin.contains(":" + port + "/"));
	}

	@Test
	public void firstLoginLoadsTheDataAndOpensTheTabs() {
		CommonDBO.clearInfo(); // nothing stored on this device yet
		Activity welcome = login("2001", "123456", Welcome.class);
		// Welcome finishing marks the end of the first load, so the stored data is checked only
		// after that.
		waitFor(welcome::isFinishing);
		assertEquals("李明", CommonDBO.getUserName("2001"));
		assertTrue(CommonDBO.isFriendExist("2001", "2002"));
		assertEquals("实习交流群", CommonDBO.getGroupInfo("1002").getGroupName());
		assertFalse(CommonDBO.getLocalClassList("2001").isEmpty());
		tab(next(welcome, MainActivity.class), "note", TabStuNote.class);
	}

	@Test
	public void rememberedAccountOrAnotherOne() {
		// A first login leaves the account remembered for the next start.
		next(login("2001", "123456", Welcome.class), MainActivity.class);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.bt_login);
		LoginChangNum again = next(splash, LoginChangNum.class);
		// The start screen now opens the remembered-account screen with the number filled in, so
		// only the password is typed.
		assertEquals("2001", ((EditText) again.findViewById(R.id.et_changnum_usernum)).getText().toString());
		type(again, R.id.et_changenum_pwd, "123456");
		click(again, R.id.btn_changnum_login);
		next(again, MainActivity.class);
		// switch account
		click(splash, R.id.bt_login);
		again = next(splash, LoginChangNum.class);
		// This button leaves the remembered account for the full login screen.
		click(again, R.id.bt_login_changnum);
		LoginActivity login = next(again, LoginActivity.class);
		type(login, R.id.et_login_usernum, "9001");
		type(login, R.id.et_login_pwd, "123456");
		click(login, R.id.btn_login_loginbtn);
		next(login, Welcome.class);
		assertEquals("9001", CommonDBO.currentId);
	}

	@Test
	public void registerActivatesAndLogsIn() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click(splash, R.id.bt_reg);
		RegActivity reg = next(splash, RegActivity.class);
		chooseSchool(reg, "东江职业技术学院");
		type(reg, R.id.et_reg_input_phone, "13800000004");
		click(reg, R.id.bt_reg_next);
		FindPwdVerifyNum_Regist verify = next(reg, FindPwdVerifyNum_Regist.class);
		// The code the verify screen expects is in its Message extra, so the test types it from
		// there.
		type(verify, R.id.et_find_pwd_inputverify, verify.getIntent().getStringExtra("Message"));
		click(verify, R.id.bt_verify_next);
		Reg_SecActivity sec = next(verify, Reg_SecActivity.class);
		type(sec, R.id.et_reg_second_pwd, "654321");
		type(sec, R.id.et_reg_second_apwd, "654321");
		click(sec, R.id.bt_reg_second_login);
		next(next(sec, Welcome.class), MainActivity.class); // the first login's load
		// The phone number belongs to account 2003, which registering has now activated.
		assertEquals("2003", CommonDBO.currentId);
		assertEquals(2, CommonDBO.getLocalClassList("2003").size()); // the school's classes
		assertTrue(reg.isFinishing() && verify.isFinishing() && sec.isFinishing());
		// The new password must now work for a plain login.
		login("2003", "654321", MainActivity.class);
	}

	@Test
	public void recoverPasswordByPhoneCode() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.tv_forgetpwd);
		// The forgot-password link opens a popup whose button leads to the phone screen.
		popup().getContentView().findViewById(R.id.bt_find_pwd).performClick();
		FindPwdPhoneActivity phone = next(login, FindPwdPhoneActivity.class);
		type(phone, R.id.et_find_pwd_inputphone, "13800000002");
		click(phone, R.id.bt_find_pwd_inputphone_next);
		FindPwdVerifyNum verify = next(phone, FindPwdVerifyNum.class);
		// The find-password verify screen carries its code in the number extra instead.
		type(verify, R.id.et_find_pwd_inputverify, verify.getIntent().getStringExtra("number"));
		click(verify, R.id.bt_verify_next);
		FindPwdSetPwd set = next(verify, FindPwdSetPwd.class);
		type(set, R.id.et_find_pwd_setpwd_newpwd, "abcdef");
		type(set, R.id.et_find_pwd_setpwd_confirmpwd, "abcdef");
		click(set, R.id.bt_find_pwd_setpwd_ok);
		waitFor(set::isFinishing);
		// Saving the password closes the whole chain, including the login screen.
		assertTrue(login.isFinishing() && phone.isFinishing() && verify.isFinishing());
		login("2001", "abcdef", Welcome.class);
	}

	@Test
	public void forcedOfflineNoticeReturnsToLogin() {
		MainActivity main = next(login("2001", "123456", Welcome.class), MainActivity.class);
		tab(main, "message", TabMessage.class); // starts the push service, which binds its client id
		waitForTasks();
		// the same user logs in on another phone
		assertTrue(MsgChatManager.sendClientId("2001", "another-phone"));
		// The test expects the notice to come through a new start of MainActivity, and that
		// instance shows the popup.
		main = next(main, MainActivity.class);
		PopupWindow pop = popup();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.bt_normal_ok).performClick();
		// Confirming leads to the remembered-account login and ends the main screen.
		next(main, LoginChangNum.class);
		assertTrue(main.isFinishing());
	}
}
