/*
 * Runs the settings tab's main jobs end to end under Robolectric against a local HTTP server:
 * location sharing, profile edits, phone and password changes, update download, the about pages,
 * clearing the chat cache, and logout. settings() logs in and stores the MainActivity in the
 * static field main, which later tab() calls read, so every test calls it first. Small helpers
 * click views, read text, pass a finished screen's resume or result down to its caller, and click
 * popup buttons. server() calls the server directly as another client would, and user() reads back
 * the stored profile so tests can check what the app sent.
 */
package com.ralrero.practice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igexin.slavesdk.MessageManager;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.ui.SwitchButton;
import com.ralrero.practice.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SettingJobsTest extends AppTest {
	/**
	 * Set by settings() and read by later tab() calls in the same test; each test's login
	 * overwrites it.
	 */
	static MainActivity main;

	/** Logs in (first login) and opens the settings tab. */
	static TabSetting settings(String id) {
		main = next(login(id, "123456", Welcome.class), MainActivity.class);
		// Switches the tab host to settings before tab() looks the tab up.
		main.findViewById(R.id.radio_setting).performClick();
		return tab(main, "setting", TabSetting.class);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Back on a screen: the screen above it finished. */
	static void back(Activity above, Activity below) {
		waitFor(above::isFinishing);
		// The lower screen's onResume is called by hand so it refreshes from what the upper screen
		// saved.
		new Instrumentation().callActivityOnResume(below);
	}

	/** The screen finished with a result, which its caller receives. */
	static void result(Activity done, Activity caller) {
		waitFor(done::isFinishing);
		// The finished screen's own start intent is passed as the request intent, with its result
		// code and no data.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), null);
	}

	/** Clicks a button of the popup menu the screen shows. */
	static void popup(int id) {
		// Popup windows are not in the activity's view tree, so the latest one is found through
		// the shadow application.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id)
				.performClick();
	}

	/** A request to the stand-in server, as another client would make it. */
	JSONObject server(String path, Object body) {
		try {
			// Paths under /Chat/ go to the push service on port 9080; every other path goes to the
			// app server on the inherited port.
			HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("/Chat/")
					? "http://127.0.0.1:9080/WTGeTuiService/Practice" + path : "http://127.0.0.1:" + port + path)
					.openConnection();
			// A multipart body is written with its own boundary in the Content-Type. Any other
			// non-null body is sent as its toString() in UTF-8, and a null body means a plain GET.
			if (body instanceof MultipartEntity) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", ((MultipartEntity) body).getContentType().getValue());
				((MultipartEntity) body).writeTo(c.getOutputStream());
			} else if (body != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(body.toString().getBytes("UTF-8"));
			}
			// The reply must parse as a JSON object. A non-JSON body or an HTTP error throws, and
			// every failure is rethrown unchecked so the test stops at the call.
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	JSONObject user(String id) {
		// Gives null when the reply has no SearchFriendResult object, so the optString calls that
		// follow would then throw.
		return server("/communication/SearchFriend/" + id, null).optJSONObject("SearchFriendResult");
	}

	/** A chat text from one user to another: "0" pushed to the bound client, "3" kept offline. */
	String say(String from, String to) {
		// Gives an empty string when the reply carries no result field.
		return server("/Chat/toSingle", "{'myUserId':'" + from + "','target':'" + to
				+ "','type':'msg_text','content':'在吗'}").optString("result");
	}

	@Test
	public void locationSwitchStartsAndStopsSendingMyPosition() throws Exception {
		TabSetting tab = settings("2001");
		// Opens the message tab so that screen is live when the connectivity broadcasts are sent.
		TabMessage messages = tab(main, "message", TabMessage.class);
		LocationManager lm = (LocationManager) tab.getSystemService(Context.LOCATION_SERVICE);
		// Enables the GPS provider so updates can be requested from it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SwitchButton sw = (SwitchButton) tab.findViewById(R.id.sw_setting_autosend);
		// Sharing starts switched on after a first login.
		assertTrue(sw.isChecked());
		sw.performClick(); // off: a network change no longer starts locating
		messages.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Lets background work started by the broadcast finish, so an empty listener list really
		// means locating never started.
		waitForTasks();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		sw.performClick(); // on: my position is located and sent
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.54);
		here.setLongitude(114.05);
		shadowOf(lm).simulateLocation(here);
		// The fix reaches the server as "latitude,longitude" text in GPSCode, which is polled
		// until it appears.
		waitFor(() -> "22.54,114.05".equals(user("2001").optString("GPSCode")));
		messages.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // on: locating again
		waitForTasks();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void locatingStopsWhenTheSwitchTurnsOffOrTheTabCloses() {
		settings("2001");
		// A second TabSetting is built and taken through its own lifecycle, so its destruction can
		// be checked apart from the one inside MainActivity.
		ActivityController<TabSetting> tab = Robolectric.buildActivity(TabSetting.class).setup();
		LocationManager lm = (LocationManager) tab.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SwitchButton sw = (SwitchButton) tab.get().findViewById(R.id.sw_setting_autosend);
		sw.performClick(); // off
		sw.performClick(); // on: locating
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		sw.performClick(); // off: no fix is awaited nor sent
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		sw.performClick(); // on again
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		tab.pause().stop().destroy(); // logged out
		// Destroying the tab must also remove the pending location listener.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void profileChangesAreSavedAndShowOnReturn() throws Exception {
		TabSetting tab = settings("2001");
		click(tab, R.id.rl_setting_userinfo);
		UserInfoDetail detail = next(tab, UserInfoDetail.class);
		assertEquals("李明", text(detail, R.id.tv_setting_userinfo_truename));
		assertEquals("11软件一班", text(detail, R.id.tv_setting_userinfo_class));

		click(detail, R.id.rl_setting_userinfo_header); // a photo taken with the camera
		popup(R.id.bt_setting_userinfo_camera);
		Intent camera = shadowOf(detail).getNextStartedActivity();
		// The camera result carries a 200x200 bitmap in the "data" extra; the upload counts as
		// done once SmallImage on the server is non-empty.
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		waitFor(() -> user("2001").optString("SmallImage").length() > 0);

		click(detail, R.id.rl_setting_gender);
		GenderActivity gender = next(detail, GenderActivity.class);
		click(gender, R.id.rl_female);
		back(gender, detail);
		// The gender screen saved before finishing, and the resumed detail screen shows the new
		// value.
		assertEquals("女", text(detail, R.id.tv_setting_userinfo_sex));

		click(detail, R.id.rl_setting_usersign);
		UserInfoEdSign sign = next(detail, UserInfoEdSign.class);
		type(sign, R.id.et_sign, "认真实习");
		click(sign, R.id.bt_setting_userinfo_sign_save);
		back(sign, detail);
		assertEquals("认真实习", text(detail, R.id.tv_setting_userinfo_autograph));

		click(detail, R.id.rl_setting_userinfo_class); // the wheel dragged up by one class
		UserInfoClass cls = next(detail, UserInfoClass.class);
		View wheel = cls.findViewById(R.id.wheel_setting_class);
		// Takes 36 sp, in pixels, as the height of one wheel item.
		float item = 36 * wheel.getResources().getDisplayMetrics().scaledDensity; // two text lines
		long t = SystemClock.uptimeMillis();
		// Math.min clamps the offsets to 0, 1, 2, 2 items times 0.6, so y moves 200 → 200−0.6·item
		// → 200−1.2·item and stays there. With a scaledDensity of 1 that is 200, 178.4, 156.8,
		// 156.8: 43.2 px up, just over one 36 px item, so the wheel settles one class on.
		for (int i = 0; i <= 3; i++) // slowly, so no fling
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 50, 200 - Math.min(i, 2) * 0.6f * item, 0));
		assertEquals("网络技术", text(cls, R.id.tv_setclass_major));
		click(cls, R.id.bt_setting_class_save);
		back(cls, detail);
		assertEquals("11网络一班", text(detail, R.id.tv_setting_userinfo_class));

		click(detail, R.id.rl_setting_userinfo_company);
		UserInfoCompany company = next(detail, UserInfoCompany.class);
		type(company, R.id.et_company, "前海科技公司");
		click(company, R.id.bt_setting_company_save);
		back(company, detail);
		click(detail, R.id.rl_setting_userinfo_addr);
		UserInfoAddress address = next(detail, UserInfoAddress.class);
		type(address, R.id.et_address, "深圳南山区");
		click(address, R.id.bt_setting_address_save);
		back(address, detail);
		assertEquals("前海科技公司", text(detail, R.id.tv_setting_userinfo_company));
		assertEquals("深圳南山区", text(detail, R.id.tv_setting_userinfo_addr));

		JSONObject u = user("2001");
		// Sex comes back as "1" for the female choice made above, and every other field as typed.
		assertEquals("1 认真实习 11网络一班 网络技术 前海科技公司 深圳南山区", u.getString("Sex") + " " + u.getString("Autograph")
				+ " " + u.getString("ClassName") + " " + u.getString("Specialty") + " " + u.getString("UnitName") + " "
				+ u.getString("Address"));
		click(detail, R.id.bt_setting_userinfo_back); // the settings tab shows the new head image
		back(detail, tab);
		// The photo view's tag holds the image name, so matching SmallImage shows the tab loaded
		// the uploaded head image.
		assertEquals(u.getString("SmallImage"), tab.findViewById(R.id.iv_setting_photo).getTag());
	}

	@Test
	public void changePhoneByCodeThenPassword() throws Exception {
		TabSetting tab = settings("2001");
		click(tab, R.id.rl_setting_mynum);
		// The account screen's request code is peeked before next() takes the started intent, so
		// its result can be replayed to the tab by hand later.
		int forAccount = shadowOf(tab).peekNextStartedActivityForResult().requestCode;
		MyAccountActivity account = next(tab, MyAccountActivity.class);
		assertEquals("13800000002", text(account, R.id.tv_setting_myaccount_phone));
		click(account, R.id.rl_setting_myaccount_phone);
		SettingPhone phone = next(account, SettingPhone.class);
		type(phone, R.id.et_myaccount_phone, "13900000009");
		click(phone, R.id.bt_setting_myaccount_phone_save);
		SetPhoneVerifyNum verify = next(phone, SetPhoneVerifyNum.class);
		type(verify, R.id.et_find_pwd_inputverify, verify.getIntent().getStringExtra("number")); // the code sent
		click(verify, R.id.bt_verify_next);
		MyAccountActivity shown = next(verify, MyAccountActivity.class); // my account again, with the new number
		// Confirming the code opens a fresh account screen and finishes both the phone screen and
		// the code screen.
		assertTrue(phone.isFinishing() && verify.isFinishing());
		assertEquals("13900000009", text(shown, R.id.tv_setting_myaccount_phone));
		click(shown, R.id.bt_settingmyaccount_back);
		back(shown, account);
		// The first account screen shows the new number after it is resumed.
		assertEquals("13900000009", text(account, R.id.tv_setting_myaccount_phone));
		assertEquals("13900000009", user("2001").getString("Phone"));

		click(account, R.id.rl_setting_myaccount_pwd);
		SettingPassWord pwd = next(account, SettingPassWord.class);
		type(pwd, R.id.et_setting_myaccount_pwd, "654321");
		type(pwd, R.id.et_setting_myaccount_confirm_pwd, "654321");
		click(pwd, R.id.bt_setting_myaccount_pwd_save);
		result(pwd, account); // RESULT_OK handed down: the settings tab logs out
		waitFor(account::isFinishing); // (Robolectric filed the second account screen's start under this request)
		// Hands the account screen's result code to the tab under the request code it was started
		// with, which makes the tab log out to LoginChangNum.
		shadowOf(tab).callOnActivityResult(forAccount, shadowOf(account).getResultCode(), null);
		LoginChangNum again = next(tab, LoginChangNum.class);
		type(again, R.id.et_changenum_pwd, "123456");
		click(again, R.id.btn_changnum_login);
		// The old password is now refused with the wrong-password-or-inactive toast before the new
		// one logs in.
		waitFor(() -> "用户名密码错误或帐号未激活".equals(ShadowToast.getTextOfLatestToast()));
		type(again, R.id.et_changenum_pwd, "654321");
		click(again, R.id.btn_changnum_login);
		next(again, MainActivity.class);
	}

	@Test
	public void checkForUpdateAndDownloadIt() throws Exception {
		TabSetting tab = settings("2001");
		click(tab, R.id.rl_setting_about);
		SettingAbout about = next(tab, SettingAbout.class);
		// the package the server hands out is signed like the installed app
		File apk = new File(Environment.getExternalStorageDirectory(), "practice.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = about.getPackageName();
		archive.signatures = new Signature[] { new Signature("0a0b0c") };
		// Gives the installed app and the archive at practice.apk the same signature, so the
		// downloaded package matches the app.
		shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(archive.packageName).signatures = archive.signatures;
		shadowOf(about.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		click(about, R.id.rl_about_evaluate);
		UpdateActivity update = next(about, UpdateActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog offers version 2.0 from the server.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("发现新版本:2.0"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda keep the intent it finally polled.
		waitFor(() -> (install[0] = shadowOf(update).getNextStartedActivity()) != null);
		// The download's progress dialog is closed by the time the install starts.
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing()); // the download's progress, done
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The downloaded file must equal the build's resources.ap_, which the server is expected
		// to serve as the package; build.dir defaults to target.
		assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("build.dir", "target"), "resources.ap_")),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aboutIntroHelpAndPrivacyPages() {
		TabSetting tab = settings("2001");
		click(tab, R.id.rl_setting_about);
		SettingAbout about = next(tab, SettingAbout.class);
		click(about, R.id.rl_about_introduce);
		AboutIntroduce intro = next(about, AboutIntroduce.class);
		LinearLayout dots = (LinearLayout) intro.findViewById(R.id.ll_about_introduce);
		dots.getChildAt(2).performClick();
		assertEquals(2, ((ViewPager) intro.findViewById(R.id.intro_viewPager)).getCurrentItem());
		// The dot of the current page is disabled.
		assertFalse(dots.getChildAt(2).isEnabled());
		click(about, R.id.rl_about_response);
		HelpQandA help = next(about, HelpQandA.class);
		assertEquals(WebServiceDB.HelpUrl,
				shadowOf((WebView) ReflectionHelpers.getField(help, "tempView")).getLastLoadedUrl());
		click(about, R.id.tv_about_privacy);
		PrivacyPolicy privacy = next(about, PrivacyPolicy.class);
		assertEquals(WebServiceDB.PrivacyUrl,
				shadowOf((WebView) privacy.findViewById(R.id.wv_setting_about)).getLastLoadedUrl());
	}

	@Test
	public void clearChatCache() throws Exception {
		// Clears the chat tables left over from earlier tests.
		TableMessage.getInstance().clear(); // the chat tables outlive a test
		MultipartEntity voice = new MultipartEntity(); // a voice message, kept offline
		for (String[] part : new String[][] { { "myUserId", "2002" }, { "target", "2001" }, { "type", "msg_voice" },
				{ "isGroup", "0" } })
			voice.addPart(part[0], new StringBody(part[1]));
		voice.addPart("file", new ByteArrayBody(new byte[] { 1, 2, 3 }, "a.spx"));
		// The server answers "3", so the voice message is kept offline for 2001, who has not
		// logged in yet.
		assertEquals("3", server("/Chat/uploadFile", voice).optString("result"));
		TabSetting tab = settings("2001");
		tab(main, "message", TabMessage.class); // fetches it with its voice file
		File voices = new File(FileUtil.getSDDirectory(), FileUtil.REC_VOICE);
		// One file in the voice folder shows the download finished.
		waitFor(() -> voices.list() != null && voices.list().length == 1);
		assertEquals(1, TableMessage.getInstance().readChatMessages("2001", "2002", 0).getCount());
		click(tab, R.id.rl_setting_clearrecord);
		popup(R.id.bt_setting_clear_record);
		// Clearing removes the whole voice folder and the chat rows between 2001 and 2002.
		waitFor(() -> !voices.exists());
		assertEquals(0, TableMessage.getInstance().readChatMessages("2001", "2002", 0).getCount());
	}

	@Test
	public void logOutTellsServerStopsPushAndOpensLogin() throws Exception {
		TabSetting tab = settings("2001");
		tab(main, "message", TabMessage.class);
		waitFor(() -> "0".equals(say("2002", "2001"))); // the push client id is bound
		server("/communication/AddFriend", "{'userFriendData':{'UserID':'2003','UserFriendID':'2001'}}"); // pushed
		NotificationManager nm = (NotificationManager) tab.getSystemService(Context.NOTIFICATION_SERVICE);
		// The pushed friend request posts a notification.
		waitFor(() -> shadowOf(nm).size() > 0);
		click(tab, R.id.bt_setting_quit);
		popup(R.id.bt_setting_quit_ok);
		next(tab, LoginChangNum.class);
		// Logging out cancels the notifications.
		assertEquals(0, shadowOf(nm).size());
		// It also drops MessageManager's poller.
		assertNull(ReflectionHelpers.getField(MessageManager.getInstance(), "poller"));
		// After logout the client id is no longer bound, so the next message is kept offline
		// again.
		assertEquals("3", say("2002", "2001")); // now kept offline
	}
}
