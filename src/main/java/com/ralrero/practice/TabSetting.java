/*
 * Settings tab for the signed-in user. It shows the user's avatar, opens the profile, account,
 * location and about screens, and offers bottom popup menus to clear chat records or log out. The
 * user id comes from CommonDBO.currentId, which is refilled from the "sp_practice" preferences
 * when it is empty. DeleteAsync, LogOutAsync and LoadGroupData post PROGRESS_SHOW before their
 * work and PROGRESS_HIDE after it, so one managed progress dialog covers each task. An auto-locate
 * switch is saved as "auto_locate" and starts or stops a LocateManager; each location fix it
 * reports is uploaded by SendToServer.
 */
package com.ralrero.practice;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.igexin.slavesdk.MessageManager;
import com.ralrero.practice.db.ChattingDB;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.db.TableSession;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.BaseActivity;
import com.ralrero.practice.ui.SwitchButton;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.ContactDataUtil;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.LocateManager;
import com.ralrero.practice.util.LocateManager.OnReceiveLocation;
import com.ralrero.practice.util.PopupWindowUtil;
import com.ralrero.practice.util.StringHelper;

import java.io.File;

/**
 * Implements OnClickListener so that a single onClick, switching on the view id, serves every row
 * that initView registers.
 */
public class TabSetting extends BaseActivity implements OnClickListener {
	/** UI策划中的界面元素 */
	private RelativeLayout rl_setting_userinfo, rl_setting_mynum,
			rl_setting_clearrecord, rl_setting_mylocation, rl_setting_about,
			rl_setting_autosend;
	private Button bt_setting_quit;
	private ImageView iv_setting_photo;
	private SwitchButton sw_setting_autosend;

	/** 清除记录与退出提示菜单 **/
	private PopupWindow pwClear = null, pwExit = null;
	private Button bt_setting_clear_record, bt_setting_clear_cancel;
	private Button bt_setting_quit_ok, bt_setting_quit_cancel;

	/** 用户信息 **/
	private String currentUser, teagroupid = null;

	/** 是否自动上传位置 */
	private boolean isAutoSend = true;

	/** 定位管理 */
	private LocateManager locManager = null;
	private boolean isLocSent = false;

	/** 区分返回标识码 */
	private static int MYACCOUNT = 10001;

	/** 对话框类型和对话框事件 */
	private final int PROGRESS_DLG = 2000, PROGRESS_SHOW = 3000,
			PROGRESS_HIDE = 4000;

	/**
	 * Created as a field while the activity is built on the main thread, so its messages run on
	 * the UI thread. PROGRESS_HIDE calls dismissDialog, which needs a dialog that an earlier
	 * PROGRESS_SHOW already showed. Each task sends SHOW in onPreExecute before HIDE in
	 * onPostExecute, so that order holds.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				dismissDialog(PROGRESS_DLG);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_setting);

		// The static id can be empty, for example after the process was recreated, so it is read
		// back from preferences. The isAutoSend value read here is read again in initView, which
		// sets the final value.
		if (StringHelper.isText(CommonDBO.currentId) == false) {
			// 获取当前用户
			SharedPreferences sp = getSharedPreferences(
					"sp_practice", MODE_PRIVATE);

			CommonDBO.currentId = sp.getString("current_id", "");
			isAutoSend = sp.getBoolean("auto_locate", true);
		}
		currentUser = CommonDBO.currentId;
		// Used only by LoadGroupData; when it has no text, group loading is skipped.
		teagroupid = ContactDataUtil.getTeaGroupID(currentUser);

		initView();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case PROGRESS_DLG:
			// ProgressDialog.show builds and shows the dialog in one call. As a managed dialog it
			// is created on the first showDialog and reused after that. Any other id returns null.
			dialog = ProgressDialog.show(TabSetting.this, "", "请稍候...", true);
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The database handle is opened only around the user lookup and closed once the small
		// image name is read. This runs on every resume, so the avatar is reloaded each time the
		// tab comes back into view.
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		UserInfo user = CommonDBO.getUserInfo(currentUser);
		String imageName = user.getSmallImage();
		dbs.closeDb();

		// 加载用户头像图片
		Accent.setImage(iv_setting_photo, imageName,
				R.drawable.default_user_head);
	}

	@Override
	protected void onDestroy() {
		// 停止定位
		if (locManager != null)
			locManager.destroy();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so it replaces the id taken from CommonDBO with the saved one.
		// teagroupid is not recomputed here.
		currentUser = savedInstanceState.getString("userId");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("userId", currentUser);
	}

	private void initView() {

		rl_setting_userinfo = (RelativeLayout) findViewById(R.id.rl_setting_userinfo);
		rl_setting_mynum = (RelativeLayout) findViewById(R.id.rl_setting_mynum);
		rl_setting_clearrecord = (RelativeLayout) findViewById(R.id.rl_setting_clearrecord);
		bt_setting_quit = (Button) findViewById(R.id.bt_setting_quit);

		iv_setting_photo = (ImageView) findViewById(R.id.iv_setting_photo);

		rl_setting_mylocation = (RelativeLayout) findViewById(R.id.rl_setting_mylocation);
		rl_setting_autosend = (RelativeLayout) findViewById(R.id.rl_setting_autosend);
		rl_setting_about = (RelativeLayout) findViewById(R.id.rl_setting_about);
		rl_setting_userinfo.setOnClickListener(this);
		rl_setting_mynum.setOnClickListener(this);
		bt_setting_quit.setOnClickListener(this);
		rl_setting_clearrecord.setOnClickListener(this);
		rl_setting_mylocation.setOnClickListener(this);
		rl_setting_about.setOnClickListener(this);

		sw_setting_autosend = (SwitchButton) findViewById(R.id.sw_setting_autosend);

		// The switch is set from this preference before its listener is attached. Because of that
		// order, the initial setChecked does not fire the listener, and it neither rewrites the
		// preference nor starts locating.
		isAutoSend = getSharedPreferences("sp_practice", MODE_PRIVATE)
				.getBoolean("auto_locate", true);

		sw_setting_autosend.setChecked(isAutoSend);
		sw_setting_autosend
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						isAutoSend = isChecked;
						Editor editor = getSharedPreferences("sp_practice",
								MODE_PRIVATE).edit();
						// commit writes synchronously, so the new value is stored before locating
						// starts or stops.
						editor.putBoolean("auto_locate",
								isAutoSend).commit();

						// Locating starts only when the switch is turned on. Turning it off stops
						// it, and the next turn on makes a new manager.
						if (isAutoSend && isLocSent == false) {
							// initLocManager builds a manager only when none exists, and
							// startLocate runs only if that manager is not already started.
							initLocManager();
							if (locManager.isStarted() == false)
								locManager.startLocate();
						} else if (isAutoSend == false && locManager != null) {
							locManager.destroy();
							locManager = null;
						}
					}
				});

		// isTeacher returns a string. parseBoolean gives true only for "true", ignoring case, so
		// null or any other text counts as a student.
		boolean isTeacher = Boolean.parseBoolean(CommonDBO
				.isTeacher(currentUser));

		if (isTeacher == true) {
			// Teachers get no auto-send row. The location row is then the only item left in its
			// group, so it switches to the single-item background.
			rl_setting_autosend.setVisibility(View.GONE);
			rl_setting_mylocation
					.setBackgroundResource(R.drawable.ic_preference_single);
		}
	}

	/** 初始化定位管理 */
	private void initLocManager() {
		// The manager and its listener are created once per turn on, so repeated toggles never
		// register a second listener. Each location fix starts one SendToServer task.
		if (locManager == null) {
			locManager = new LocateManager(getApplication(), null);
			locManager
					.registerLocationListener(new OnReceiveLocation() {

						@Override
						public void onReceive(BDLocation location) {
							// Each fix starts a separate task, so several fixes can lead to
							// several uploads.
							new SendToServer().execute(location);
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_setting_userinfo:
			// 用户详细信息界面跳转
			Intent UserInfoIntent = new Intent(TabSetting.this,
					UserInfoDetail.class);
			startActivity(UserInfoIntent);
			break;
		case R.id.rl_setting_mynum:
			// 账号安全设置界面跳转
			Intent MyAccountIntent = new Intent(TabSetting.this,
					MyAccountActivity.class);
			// The result for MYACCOUNT is handled in onActivityResult, where RESULT_OK logs the
			// user out.
			startActivityForResult(MyAccountIntent, MYACCOUNT);
			break;

		case R.id.rl_setting_mylocation:
			// 查看我的位置跳转
			String isTeacher = CommonDBO.isTeacher(currentUser);
			if (Boolean.parseBoolean(isTeacher) == true) {
				// For teachers, group data is loaded in the background first, and the map screen
				// opens from onPostExecute.
				new LoadGroupData().execute();// 教师信息显示
			} else {
				Intent mapIntent = new Intent(this, MyLocationActivity.class);
				// 2005 is sent both as the extra and as the request code. onActivityResult acts
				// only on MYACCOUNT, so this result causes nothing here.
				mapIntent.putExtra("location", 2005);
				startActivityForResult(mapIntent,
						2005);
			}
			break;
		case R.id.rl_setting_about:
			// 关于软件界面跳转
			Intent about = new Intent(TabSetting.this, SettingAbout.class);
			startActivity(about);
			break;
		case R.id.rl_setting_clearrecord:

			// 清除聊天记录
			if (pwClear != null) {
				// The popup is created lazily on the first tap. Later taps show or hide the same
				// instance, and its button listeners are attached only once, when it is created.
				if (pwClear.isShowing()) {
					pwClear.dismiss();
				} else {
					pwClear.showAtLocation((View) findViewById(R.id.rl_setting),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			} else {
				View pop_clear_view = LayoutInflater.from(TabSetting.this)
						.inflate(R.layout.popup_clear_record, null);

				// pwClear is still null at this point, and the returned window is kept for later
				// taps.
				pwClear = PopupWindowUtil.getPopupWindow(pwClear,
						pop_clear_view);
				pwClear.showAtLocation((View) findViewById(R.id.rl_setting),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				bt_setting_clear_record = (Button) pop_clear_view
						.findViewById(R.id.bt_setting_clear_record);
				bt_setting_clear_cancel = (Button) pop_clear_view
						.findViewById(R.id.bt_setting_clear_cancel);

				bt_setting_clear_record
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The popup closes before DeleteAsync shows the progress dialog.
								pwClear.dismiss();// 隐藏对话框
								// 清除聊天记录
								new DeleteAsync().execute();
							}
						});

				bt_setting_clear_cancel
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								pwClear.dismiss();// 取消对话框
							}

						});
			}
			break;
		case R.id.bt_setting_quit:
			// 退出登录
			if (pwExit != null) {
				if (pwExit.isShowing()) {
					pwExit.dismiss();
				} else {
					pwExit.showAtLocation((View) findViewById(R.id.rl_setting),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			} else {
				View pop_quit_view = LayoutInflater.from(TabSetting.this)
						.inflate(R.layout.popup_quit_login, null);

				// Built the same way as the clear-record popup: created once, then toggled on
				// later taps.
				pwExit = PopupWindowUtil.getPopupWindow(pwExit, pop_quit_view);
				pwExit.showAtLocation((View) findViewById(R.id.rl_setting),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				bt_setting_quit_ok = (Button) pop_quit_view
						.findViewById(R.id.bt_setting_quit_ok);
				bt_setting_quit_cancel = (Button) pop_quit_view
						.findViewById(R.id.bt_setting_quit_cancel);

				bt_setting_quit_ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Before LogOutAsync runs, push delivery is stopped and every notification
						// this app posted is cancelled.
						pwExit.dismiss();

						// 停止个推服务，不再接受推送消息
						MessageManager.getInstance().stopService(
								getApplicationContext());

						// 清除所有通知栏信息
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancelAll();

						// 将在线变为离线
						new LogOutAsync().execute();
					}
				});

				bt_setting_quit_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						pwExit.dismiss();// 取消对话框
					}
				});

			}

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Does the same logout steps as confirming in the quit popup, but only when the account
		// screen returns RESULT_OK.
		if (requestCode == MYACCOUNT && resultCode == RESULT_OK) {
			// 停止个推服务，不再接受推送消息
			MessageManager.getInstance().stopService(getApplicationContext());

			// 清除所有通知栏信息
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			new LogOutAsync().execute();
		}
	}

	private class DeleteAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread. It removes the received image folder and then the voice
			// folder under the SD directory, and then clears the message table, the session table
			// and this user's chat cache.
			String path = FileUtil.getSDDirectory() + File.separator
					+ FileUtil.REC_IMAGE;
			FileUtil.deleteFile(new File(path));
			path = FileUtil.getSDDirectory() + File.separator
					+ FileUtil.REC_VOICE;
			FileUtil.deleteFile(new File(path));
			// 清除数据库缓存
			TableMessage.getInstance().clear();
			TableSession.getInstance().clear();
			ChattingDB.clearCache(currentUser);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			handler.sendEmptyMessage(PROGRESS_HIDE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

	}

	/**
	 * The server logout runs in the background. On the UI thread afterwards, the cache is cleared,
	 * the login screen opens, and finish removes this tab from the back stack.
	 */
	private class LogOutAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			new Accent().userLogOut(currentUser);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			handler.sendEmptyMessage(PROGRESS_HIDE);
			// 清除了数据库缓存
			ChattingDB.clearCache(currentUser);

			Intent intent = new Intent(TabSetting.this, LoginChangNum.class);
			startActivity(intent);
			// Without finish, pressing Back on the login screen would return to the settings of a
			// user who has logged out.
			finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

	}

	/** 加载班级信息 */
	private class LoadGroupData extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			// When there is no group id, nothing is loaded, but onPostExecute still opens the map
			// screen.
			if (StringHelper.isText(teagroupid)) {
				new Accent().loadingGroupData(teagroupid);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is hidden before Tea_StuLocation starts.
			handler.sendEmptyMessage(PROGRESS_HIDE);

			// 启动地图显示页
			Intent teaLocation = new Intent(TabSetting.this,
					Tea_StuLocation.class);
			startActivity(teaLocation);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
	}

	/** 发送用户位置 */
	private class SendToServer extends AsyncTask<BDLocation, Void, Void> {

		@Override
		protected Void doInBackground(BDLocation... params) {
			BDLocation location = params[0];
			// Joins latitude and longitude with a comma. For example, 39.9 and 116.4 give
			// "39.9,116.4".
			String locData = location.getLatitude() + ","
					+ location.getLongitude();
			// Refills the static id from preferences in case it is empty when a fix arrives.
			if (StringHelper.isText(CommonDBO.currentId) == false) {
				CommonDBO.currentId = getSharedPreferences("sp_practice",
						MODE_PRIVATE).getString("current_id", "");
			}

			// This local variable hides the field, so the upload uses the CommonDBO id rather than
			// any id restored from saved state.
			String currentUser = CommonDBO.currentId;

			boolean check = new Accent().sendMyLocation(currentUser, locData,
					location.getAddrStr());
			// The toast shows only when sendMyLocation reports success. A failed upload is silent.
			if (check) {
				final String addrStr = location.getAddrStr();
				// 提示需在主线程中显示
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								"位置：\"" + addrStr + "\"已上传",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			return null;
		}

	}
}
