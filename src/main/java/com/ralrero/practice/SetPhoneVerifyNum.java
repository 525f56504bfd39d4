/*
 * Checks the code typed by the user against the code passed in the starting Intent's "number"
 * extra. If they match, it sends the new phone from the "phone" extra to Accent.setPhone for
 * CommonDBO.currentId on a background thread. On success the phone is also stored locally,
 * MyAccountActivity is opened, and the SettingPhone screen and this one are closed. On failure the
 * progress dialog is hidden and a toast asks the user to retry.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;

public class SetPhoneVerifyNum extends Activity{

	// 页面元素的声明
	private Button bt_find_pwd_inputverify_back, bt_verify_next;
	private EditText et_find_pwd_inputverify;
	private ImageView iv_find_pwd_inputverify_del;
	
	// 进度条显示
	private final int PROGRESS_DLG = 2000;
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;
	
	/**
	 * Read from the Intent again on every click rather than once in onCreate.
	 */
	private String verifyCode = null;
	private String inputCode = null;
	
	// 失败消息
	private final int SETTING_FAIL = 2001;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_inputverify);
		
		//初始化页面元素
		bt_find_pwd_inputverify_back = (Button) findViewById(R.id.bt_find_pwd_inputverify_back);
		bt_verify_next = (Button) findViewById(R.id.bt_verify_next);
		et_find_pwd_inputverify = (EditText) findViewById(R.id.et_find_pwd_inputverify);
		iv_find_pwd_inputverify_del = (ImageView) findViewById(R.id.iv_find_pwd_inputverify_del);
		EditTextUtil.setEditTextClear(et_find_pwd_inputverify, iv_find_pwd_inputverify_del);
		EditTextUtil.panOut(et_find_pwd_inputverify);
		
		bt_find_pwd_inputverify_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_verify_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 取到上一页的值，验证通过后将新的电话号码发送给服务器
				Intent intentPhone = getIntent();
				// 取得传过来的验证码
				verifyCode = intentPhone.getStringExtra("number");
				String phone = intentPhone.getStringExtra("phone");
				inputCode = et_find_pwd_inputverify.getText().toString().trim();
				// Checked in order: empty, shorter than 6, then exact match. A code longer than 6
				// passes the length test and is judged only by equals.
				if (!StringHelper.isText(inputCode)) {
					Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (inputCode.length() < 6) {
					Toast.makeText(getApplicationContext(), "请输入6位验证码", Toast.LENGTH_SHORT).show();
				}else if(inputCode.equals(verifyCode)){
					// The new phone reaches doInBackground as params[0].
					new SetPhone().execute(phone);
				} else {
					Toast.makeText(getApplicationContext(), "验证码输入错误，请重新输入", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only PROGRESS_DLG yields a dialog, an indeterminate ProgressDialog; any other id returns
		// null.
		switch (id) {
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;
		}
		return dialog;
	}

	private class SetPhone extends AsyncTask<String, Void, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the main thread.
		 */
		private String phone;

		@Override
		protected Boolean doInBackground(String... params) {
			// 向服务器提交新的电话号码
			phone = params[0];
			Accent mAccent = new Accent();
			// The server's answer alone decides success; nothing local changes until onPostExecute
			// sees true.
			boolean isCheck = mAccent.setPhone(CommonDBO.currentId, phone);
			return isCheck;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Unboxes the Boolean returned by doInBackground.
			if (result) {
				// 本地保存新号码，新开的MyAccountActivity显示它
				CommonDBO.updatePhone(CommonDBO.currentId, phone);
				Intent intent = new Intent(SetPhoneVerifyNum.this, MyAccountActivity.class);
				startActivity(intent);
				// The earlier phone-entry screen is finished if it is still registered in
				// activityList, so going back from MyAccountActivity does not return to it.
				Activity activity = CommonDBO.activityList.get(SettingPhone.class.getName());
				if (activity != null) {
					activity.finish();
				}
				mHandler.sendEmptyMessage(PROGRESS_HIDE);
				finish();
			} else {
				// Hide is queued before the failure message, so the dialog closes before the toast
				// appears.
				mHandler.sendEmptyMessage(PROGRESS_HIDE);
				mHandler.sendEmptyMessage(SETTING_FAIL);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.sendEmptyMessage(PROGRESS_SHOW);
		}

	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW: // 进度条显示
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE: // 进度条隐藏
				dismissDialog(PROGRESS_DLG);
				break;
			case SETTING_FAIL: // 设置失败提示
				Toast.makeText(getApplicationContext(), "设置失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
