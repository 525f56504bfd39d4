/*
 * Account screen that shows the current user's id, labelled 工号 for a teacher and 学号 otherwise,
 * together with their phone number. Its rows open the phone and password settings. The phone is
 * re-read on every onResume, so a number changed in SettingPhone appears on return. A password
 * change that returns RESULT_OK for UPDATEPASS is passed on to the caller, and this screen
 * finishes.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.util.StringHelper;

/**
 * 安全
 */
public class MyAccountActivity extends Activity{
	
	private TextView tv_setting_myaccount_label,tv_setting_myaccount_num,tv_setting_myaccount_phone;
	private RelativeLayout rl_setting_myaccount_phone,rl_setting_myaccount_pwd;
	private String currentUser;
	/**
	 * Request code for the password screen; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private static int UPDATEPASS =10002;
	private Button bt_settingmyaccount_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_myaccount);
		// An unset shared id is reloaded from the "current_id" preference, defaulting to an empty
		// string.
		if(!StringHelper.isText(CommonDBO.currentId)){
			CommonDBO.currentId = getSharedPreferences("sp_practice", Context.MODE_PRIVATE).getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;
		tv_setting_myaccount_label = (TextView) findViewById(R.id.tv_setting_myaccount_label);
		String isTeacher = CommonDBO.isTeacher(currentUser);
		// Boolean.parseBoolean is true only for "true" in any letter case; null or any other
		// string selects 学号.
		if(Boolean.parseBoolean(isTeacher)){
			tv_setting_myaccount_label.setText("工号");
		}else {
			tv_setting_myaccount_label.setText("学号");
		}
		rl_setting_myaccount_phone = (RelativeLayout) findViewById(R.id.rl_setting_myaccount_phone);
		rl_setting_myaccount_pwd = (RelativeLayout) findViewById(R.id.rl_setting_myaccount_pwd);
		tv_setting_myaccount_num = (TextView) findViewById(R.id.tv_setting_myaccount_num);
		tv_setting_myaccount_phone = (TextView) findViewById(R.id.tv_setting_myaccount_phone);
		bt_settingmyaccount_back = (Button) findViewById(R.id.bt_settingmyaccount_back);
		rl_setting_myaccount_phone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent phoneIntent = new Intent(MyAccountActivity.this,SettingPhone.class);
				startActivity(phoneIntent);
			}
		});
		rl_setting_myaccount_pwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent pwdIntent = new Intent(MyAccountActivity.this,SettingPassWord.class);
				startActivityForResult(pwdIntent, UPDATEPASS);
			}
		});

		bt_settingmyaccount_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The number shown is the user id itself.
		tv_setting_myaccount_num.setText(currentUser);
	}

	@Override
	protected void onResume() {
		// Read here rather than in onCreate so the number is refreshed each time the screen
		// returns to the foreground.
		String phone = CommonDBO.getUserPhone(currentUser);
		tv_setting_myaccount_phone.setText(phone);
		super.onResume();
	}

	/*
	 * 密码修改成功后，结束当前的Activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == UPDATEPASS && resultCode ==RESULT_OK){
			// RESULT_OK is forwarded, so an activity that started this one for a result receives
			// it too.
			setResult(RESULT_OK);
			finish();
		}
	}
}
