/*
 * Hosts the app's four tabs after login (message, contact, note and setting), with a bottom radio
 * group that switches between them. onCreate reloads the user id and server settings from
 * sp_practice when the statics are empty, picks the teacher or student note screen, and starts
 * GetContact to download the friend and group lists behind a progress dialog. The public static
 * type field carries a push-message kind; onResume reads it, jumps to the matching tab or shows
 * the offline popup, then clears it. Back sends the user to the home screen instead of closing
 * this activity.
 */
package com.ralrero.practice;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.igexin.slavesdk.MessageManager;
import com.ralrero.practice.db.ChattingDB;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.push.ChatInfoAccess;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.PopupWindowUtil;
import com.ralrero.practice.util.StringHelper;

public class MainActivity extends TabActivity {
	private TabHost mTabHost;
	private RadioGroup radioGroup;
	private RadioButton radio_contact;
	private RadioButton radio_note;
	private String currentUser; // 当前用户的id
	private String isTeacher;
	
	/**
	 * Cleared to null in onResume only when it matches one of the handled kinds; any other value
	 * is left in place.
	 */
	public static String type = null;
	
	private PopupWindow offlineWindow = null;

	/**
	 * Serves as the handler code and also as the dialog id passed to showDialog and
	 * onCreateDialog.
	 */
	private final int PROGRESS_SHOW = 2000;
	private final int PROGRESS_HIDE = 2001;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW: {
				showDialog(PROGRESS_SHOW);
			}
				break;

			case PROGRESS_HIDE: {
				// GetContact posts PROGRESS_SHOW in onPreExecute before it posts this HIDE, and
				// the handler processes messages in order, so the dialog exists when it is
				// dismissed.
				dismissDialog(PROGRESS_SHOW);
			}

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// When the static currentId has no text, it is reloaded from the id last saved in
		// preferences.
		if (!StringHelper.isText(CommonDBO.currentId)) {
			SharedPreferences sp = getSharedPreferences("sp_practice",
					Context.MODE_PRIVATE);
			CommonDBO.currentId = sp.getString("current_id", "");
		}
		// Other screens may have restored currentId already, so the server is checked on its own.
		if (WebServiceDB.ServerIP == null) {
			SharedPreferences sp = getSharedPreferences("sp_practice",
					Context.MODE_PRIVATE);
			String serverIp = sp.getString("server", WebServiceDB.DefaultServer);
			String serverPort = sp.getString("port", WebServiceDB.DefaultPort);
			WebServiceDB.initAll(serverIp, serverPort);
		}
		currentUser = CommonDBO.currentId;
		// isTeacher is a String. initTab passes it to Boolean.parseBoolean, so anything other than
		// "true" (any case), including null, selects the student note tab.
		isTeacher = CommonDBO.isTeacher(currentUser);

		initTab();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		new GetContact().execute();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only currentUser is restored here, and onCreate has already set it from
		// CommonDBO.currentId before this runs.
		currentUser = savedInstanceState.getString("userId");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("userId", currentUser);
	}

	private void initTab() {

		mTabHost = getTabHost();

		// The tab tags are also the keys used by setCurrentTabByTag in the radio listener and in
		// onResume.
		mTabHost.addTab(mTabHost
				.newTabSpec("message")
				.setIndicator(getString(R.string.txt_message))
				.setContent(new Intent(this, TabMessage.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("contact")
				.setIndicator(getString(R.string.txt_contact))
				.setContent(new Intent(this, TabContact.class)));
		TabHost.TabSpec tabSpecNote = mTabHost.newTabSpec("note");
		tabSpecNote.setIndicator(getString(R.string.txt_note));
		if (Boolean.parseBoolean(isTeacher)) {
			Intent teacherIntent = new Intent(this, TabTeacherNote.class);
			tabSpecNote.setContent(teacherIntent);
		} else {
			Intent stuIntent = new Intent(this, TabStuNote.class);
			tabSpecNote.setContent(stuIntent);
		}
		mTabHost.addTab(tabSpecNote);
		mTabHost.addTab(mTabHost
				.newTabSpec("setting")
				.setIndicator(getString(R.string.txt_setting))
				.setContent(new Intent(this, TabSetting.class)));

		//获取按钮
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);

		radio_contact = (RadioButton) findViewById(R.id.radio_contact);
		radio_note = (RadioButton) findViewById(R.id.radio_note);
		mTabHost.setCurrentTabByTag("message");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dlg = null;
		switch (id) {
		case PROGRESS_SHOW: {
			dlg = ProgressDialog.show(this, "", "请稍候...", true);
		}

			break;

		default:
			break;
		}
		return dlg;
	}

	// 对按钮进行按钮监听
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radio_message:
				mTabHost.setCurrentTabByTag("message");
				break;
			case R.id.radio_contact:
				mTabHost.setCurrentTabByTag("contact");
				break;
			case R.id.radio_note:
				mTabHost.setCurrentTabByTag("note");
				break;
			case R.id.radio_setting:
				mTabHost.setCurrentTabByTag("setting");
				break;
			}
		}

	};
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key starts the home screen and is not passed to super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            //返回主界面
            Intent i= new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return false;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	protected void onDestroy() {
		// Dismisses the popup before the activity's window goes away.
		if (offlineWindow != null)
			offlineWindow.dismiss();
		offlineWindow = null;
		super.onDestroy();
	}
	
	private class GetContact extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// The group list is fetched only when the friend list download succeeded.
			// onPostExecute only hides the dialog and does not use the result.
			boolean isDown = new Accent().getFriendList(currentUser);
			if (isDown) {
				isDown = new Accent().getGroupList(currentUser);
			}
			return isDown;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handler.sendEmptyMessage(PROGRESS_HIDE);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

	}
	
	/**
	 * Offline popup built once on first use, then toggled: it is shown when hidden and dismissed
	 * when showing.
	 */
	private void showPopWin(){
		if (offlineWindow != null) {
			if (offlineWindow.isShowing()) {
				offlineWindow.dismiss();
			} else {
				offlineWindow.showAtLocation((View) findViewById(R.id.layout_bottom), Gravity.TOP, 100, 0);
			}
		} else {
			View pop_view = LayoutInflater.from(this).inflate(R.layout.popup_offline, null);
			offlineWindow = PopupWindowUtil.getPopupWindow(offlineWindow, pop_view);
			offlineWindow.showAtLocation((View) findViewById(R.id.layout_bottom), Gravity.TOP, 100, 0);
			
			Button popup_offline = (Button) pop_view.findViewById(R.id.bt_normal_ok);
			popup_offline.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Logout sequence: clear this user's chat cache, stop the push service, cancel
					// all of this app's notifications, then open the login screen and finish.
					ChattingDB.clearCache(currentUser);
					MessageManager.getInstance().stopService(getApplicationContext());
					
					
					NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					
					manager.cancelAll();
					
					Intent intent = new Intent(MainActivity.this,LoginChangNum.class);
					startActivity(intent);
					MainActivity.this.finish();
					
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (type != null) {
			// Comment and weekly kinds go to the note tab, friend, validation and group kinds go
			// to the contact tab, and the offline kind opens the logout popup. setChecked also
			// fires checkedChangeListener, which selects the same tab again and keeps the bar in
			// step with it.
			if (ChatInfoAccess.MSG_TYPE_ADDCOMMENTS.equals(type) || ChatInfoAccess.MSG_TYPE_EDITWEEKLY.equals(type) || ChatInfoAccess.MSG_TYPE_ADDWEEKLY.equals(type)) {
				mTabHost.setCurrentTabByTag("note");
				radio_note.setChecked(true);
				type = null;
			}else if (ChatInfoAccess.MSG_TYPE_ADDFRIEND.equals(type) || ChatInfoAccess.MSG_TYPE_PASSVALIDATE.equals(type) || ChatInfoAccess.MSG_TYPE_ADDGROUP.equals(type) || ChatInfoAccess.MSG_TYPE_DELGROUP.equals(type)) {
				mTabHost.setCurrentTabByTag("contact");
				radio_contact.setChecked(true);
				type = null;
			}else if (ChatInfoAccess.MSG_TYPE_ADDGROUP.equals(type)) {
				mTabHost.setCurrentTabByTag("contact");
				radio_contact.setChecked(true);
				type = null;
			} else if (ChatInfoAccess.MSG_TYPE_OFFLINE.equals(type)) {
				showPopWin();
				type = null;
			}
		}
	}
	
}
