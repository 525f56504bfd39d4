/*
 * Checks the refusals and failures of the settings screens. A teacher gets no location switch but
 * does get the head image. A phone change needs a free number, the code that was sent and a
 * reachable server. A password needs six characters typed the same twice. A profile change the
 * server misses is not stored. An update is refused for a package with another signature and not
 * offered for the same version. The tests reuse settings(), click() and text() from
 * SettingJobsTest, so each login sets that class's static main activity, and toast() polls because
 * several messages appear only after a background request finishes.
 */
package com.ralrero.practice;

import static com.ralrero.practice.SettingJobsTest.click;
import static com.ralrero.practice.SettingJobsTest.settings;
import static com.ralrero.practice.SettingJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.ui.NetViewCache;
import com.ralrero.practice.util.FileUtil;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class SettingRulesTest extends AppTest {

	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aTeacherSharesNoPositionAndSeesTheHeadImage() {
		NetViewCache.getInstance().clearIfExit("9001.png"); // the image cache outlives a test
		TabSetting tab = settings("9001");
		// The location switch row is hidden for the teacher.
		assertEquals(View.GONE, tab.findViewById(R.id.rl_setting_autosend).getVisibility());
		// The tag names the head image at once, and waitFor polls until the file is in the
		// USER_HEADER cache folder.
		assertEquals("9001.png", tab.findViewById(R.id.iv_setting_photo).getTag());
		waitFor(() -> new File(FileUtil.createCacheFolder(FileUtil.USER_HEADER), "9001.png").exists()); // downloaded
	}

	@Test
	public void phoneNeedsAFreeNumberTheRightCodeAndTheServer() {
		TabSetting tab = settings("2001");
		click(tab, R.id.rl_setting_mynum);
		MyAccountActivity account = next(tab, MyAccountActivity.class);
		click(account, R.id.rl_setting_myaccount_phone);
		SettingPhone phone = next(account, SettingPhone.class);
		type(phone, R.id.et_myaccount_phone, "13800000003"); // 2002's number
		click(phone, R.id.bt_setting_myaccount_phone_save);
		toast("该手机号码已被绑定");
		type(phone, R.id.et_myaccount_phone, "13900000009");
		click(phone, R.id.bt_setting_myaccount_phone_save);
		SetPhoneVerifyNum verify = next(phone, SetPhoneVerifyNum.class);
		String code = verify.getIntent().getStringExtra("number");
		// Uses whichever of two six-digit codes differs from the one sent, so the wrong code is
		// certain.
		type(verify, R.id.et_find_pwd_inputverify, code.equals("000000") ? "111111" : "000000"); // not the code sent
		click(verify, R.id.bt_verify_next);
		toast("验证码输入错误，请重新输入");
		assertFalse(verify.isFinishing());
		// The account screen still shows the old number.
		assertEquals("13800000002", text(account, R.id.tv_setting_myaccount_phone));
		StubServer.stop();
		// The phone screen is still open under the code screen, so saving again now fails to reach
		// the server.
		click(phone, R.id.bt_setting_myaccount_phone_save);
		toast("无法连接服务器，请检查网络");
	}

	@Test
	public void passwordNeedsSixCharactersTypedTwice() {
		TabSetting tab = settings("2001");
		click(tab, R.id.rl_setting_mynum);
		MyAccountActivity account = next(tab, MyAccountActivity.class);
		click(account, R.id.rl_setting_myaccount_pwd);
		SettingPassWord pwd = next(account, SettingPassWord.class);
		type(pwd, R.id.et_setting_myaccount_pwd, "12345");
		type(pwd, R.id.et_setting_myaccount_confirm_pwd, "12345");
		click(pwd, R.id.bt_setting_myaccount_pwd_save);
		assertEquals("密码位数太少，重新输入", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_setting_myaccount_pwd, "654321");
		type(pwd, R.id.et_setting_myaccount_confirm_pwd, "654320");
		click(pwd, R.id.bt_setting_myaccount_pwd_save);
		assertEquals("两次输入有误，请重新输入", ShadowToast.getTextOfLatestToast());
		// A mismatch clears only the confirmation field and leaves the screen open.
		assertEquals("", text(pwd, R.id.et_setting_myaccount_confirm_pwd));
		assertFalse(pwd.isFinishing());
	}

	@Test
	public void aProfileChangeTheServerMissesIsNotKept() {
		TabSetting tab = settings("2001");
		click(tab, R.id.rl_setting_userinfo);
		UserInfoDetail detail = next(tab, UserInfoDetail.class);
		click(detail, R.id.rl_setting_usersign);
		UserInfoEdSign sign = next(detail, UserInfoEdSign.class);
		StubServer.stop();
		type(sign, R.id.et_sign, "认真实习");
		click(sign, R.id.bt_setting_userinfo_sign_save);
		toast("设置失败，请重试");
		assertFalse(sign.isFinishing());
		// The local record keeps the empty signature after the failed save.
		assertEquals("", CommonDBO.getUserInfo("2001").getAutograph());
	}

	@Test
	public void noUpdateForTheSameVersionAndNoInstallOfAForeignPackage() {
		TabSetting tab = settings("2001");
		click(tab, R.id.rl_setting_about);
		SettingAbout about = next(tab, SettingAbout.class);
		click(about, R.id.rl_about_evaluate); // the server's package is not signed like this app
		UpdateActivity update = next(about, UpdateActivity.class);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("更新失败!请检查网络或稍后再试！");
		// The foreign package is neither installed nor left on external storage.
		assertNull(shadowOf(update).getNextStartedActivity());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "practice.apk").exists());

		// Raising the installed versionCode to 2 matches the server's 2.0, so the check reports
		// the app is already up to date.
		shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionCode = 2;
		click(about, R.id.rl_about_evaluate);
		next(about, UpdateActivity.class);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("已是最新版"));
	}
}
