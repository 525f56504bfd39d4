/*
 * First step of password recovery: takes a phone number, sends it to the server with the
 * find-password flag on a background task, and either shows the reason for rejection or opens
 * FindPwdVerifyNum. The handler serialises progress-dialog and toast requests coming from the
 * task's callbacks, and SendPhone posts PROGRESS_SHOW before the request and PROGRESS_HIDE on
 * every outcome.
 */
package com.ralrero.practice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.HashMap;

public class FindPwdPhoneActivity extends Activity {
	private Button bt_find_pwd_inputphone_back;// 返回按钮
	private Button bt_find_pwd_inputphone_next;// 下一步按钮
	private EditText et_find_pwd_inputphone;// 输入手机号
	private ImageView iv_find_pwd_inputphone_del;// 清除手机号

	/**
	 * PROGRESS_DLG is the dialog id, while PROGRESS_SHOW, PROGRESS_HIDE and MSG_TOAST are handler
	 * message codes.
	 */
	private final int PROGRESS_DLG = 2000;// 进度条
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;
	private final int MSG_TOAST = 2001;// 显示message

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_inputphone);

		bt_find_pwd_inputphone_back = (Button) findViewById(R.id.bt_find_pwd_inputphone_back);
		bt_find_pwd_inputphone_next = (Button) findViewById(R.id.bt_find_pwd_inputphone_next);
		et_find_pwd_inputphone = (EditText) findViewById(R.id.et_find_pwd_inputphone);
		iv_find_pwd_inputphone_del = (ImageView) findViewById(R.id.iv_find_pwd_inputphone_del);
		EditTextUtil.setEditTextClear(et_find_pwd_inputphone,
				iv_find_pwd_inputphone_del);
		// The clear icon is attached to the phone field so it can empty the input.
		EditTextUtil.panOut(et_find_pwd_inputphone);

		bt_find_pwd_inputphone_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_find_pwd_inputphone_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = et_find_pwd_inputphone.getText().toString()
						.trim();
				// The input is trimmed first, so whitespace alone counts as empty and no request
				// is sent.
				if (!StringHelper.isText(phoneNumber)) {
					Toast.makeText(getApplicationContext(), "请输入手机号",
							Toast.LENGTH_SHORT).show();
					return;
				}
				new SendPhone().execute(phoneNumber);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;
		}
		return dialog;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				dismissDialog(PROGRESS_DLG);
				break;
			case MSG_TOAST:
				// MSG_TOAST carries its text in the message bundle under "message".
				String message = msg.getData().getString("message");
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * Returns the server's reply map; its result, isCheck and message keys choose the next step in
	 * onPostExecute.
	 */
	private class SendPhone extends AsyncTask<String, Void, HashMap<String, String>> {
		private String phone;
		private HashMap<String, String> messageBack;
		
		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			phone = params[0];
			messageBack = new Accent().sendPhoneNumber(phone, WebServiceDB.Flag_FindPwdPhone);
			return messageBack;
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			// sendPhoneNumber gives an empty map when the server can't be reached
			if (messageBack.isEmpty()) {
				handler.sendEmptyMessage(PROGRESS_HIDE);
				Toast.makeText(getApplicationContext(), "无法连接服务器，请检查网络", Toast.LENGTH_SHORT).show();
			} else if (messageBack.get("result").equals("2")) {
				Message msg = new Message();
				msg.what = MSG_TOAST;
				Bundle data = new Bundle();
				data.putString("message", "对不起，该用户尚未激活！");
				msg.setData(data);
				handler.sendMessage(msg);
				handler.sendEmptyMessage(PROGRESS_HIDE);
			} else if (messageBack.get("result").equals("3")) {
				Message msg = new Message();
				msg.what = MSG_TOAST;
				Bundle data = new Bundle();
				data.putString("message", "对不起，该用户尚未注册！");
				msg.setData(data);
				handler.sendMessage(msg);
				handler.sendEmptyMessage(PROGRESS_HIDE);
			} else if (messageBack.get("isCheck").equals("false")) {
				Message msg = new Message();
				msg.what = MSG_TOAST;
				Bundle data = new Bundle();
				data.putString("message", messageBack.get("message"));
				msg.setData(data);
				handler.sendMessage(msg);
				handler.sendEmptyMessage(PROGRESS_HIDE);
			} else {
				// Registers this activity in CommonDBO.activityList under its class name before
				// moving on to verification.
				CommonDBO.activityList.put(FindPwdPhoneActivity.class.getName(),
						FindPwdPhoneActivity.this);
				Intent intent = new Intent(FindPwdPhoneActivity.this,
						FindPwdVerifyNum.class);
				// The verification screen receives the server's message value as "number" and the
				// phone that was sent as "phone".
				intent.putExtra("number", messageBack.get("message"));
				intent.putExtra("phone", phone);
				// The dialog is hidden before startActivity and this screen is not finished, so
				// back returns here.
				handler.sendEmptyMessage(PROGRESS_HIDE);
				startActivity(intent);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
	}
}
