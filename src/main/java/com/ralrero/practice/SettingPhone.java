/*
 * Takes a new phone number and starts its verification. The save button is enabled only while
 * Method.isPhoneNumberValid accepts the trimmed text. On save, SendPhoneAsync sends the number
 * with WebServiceDB.Flag_InputPhone through Accent.sendPhoneNumber. The returned map leads to a
 * connection toast, a toast with the server's message, or SetPhoneVerifyNum with the server's
 * message and the phone. Before that screen opens, this activity is registered in
 * CommonDBO.activityList, and the progress dialog is shown and hidden through handler messages.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.Method;
import com.ralrero.practice.util.StringHelper;

import java.util.HashMap;

public class SettingPhone extends Activity {
	private Button bt_setting_myaccount_phone_back, bt_setting_myaccount_phone_save;
	private EditText et_myaccount_phone;
	private ImageView iv_myaccount_phone_del;
	
	// dlg
	private final int PROGRESS_DLG = 2000;
	
	// msg
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;
	/**
	 * The MESSAGE code carries its toast text in the message Bundle under "message".
	 */
	private final int MESSAGE = 2001;
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case PROGRESS_SHOW:
					showDialog(PROGRESS_DLG);
					break;
				case PROGRESS_HIDE:
					dismissDialog(PROGRESS_DLG);
					break;
				case MESSAGE:
					// The text is put there in SendPhoneAsync.onPostExecute from the server's
					// "message" field.
					String message = msg.getData().getString("message");
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_myaccount_phone);
		bt_setting_myaccount_phone_back = (Button) findViewById(R.id.bt_setting_myaccount_phone_back);
		bt_setting_myaccount_phone_save = (Button) findViewById(R.id.bt_setting_myaccount_phone_save);
		et_myaccount_phone = (EditText) findViewById(R.id.et_myaccount_phone);
		iv_myaccount_phone_del = (ImageView) findViewById(R.id.iv_myaccount_phone_del);
		bt_setting_myaccount_phone_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		et_myaccount_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Validity is checked again after every edit, and the result alone sets whether
				// save is enabled and its text colour.
				if(Method.isPhoneNumberValid(et_myaccount_phone.getText().toString().trim())){
					bt_setting_myaccount_phone_save.setEnabled(true);
					bt_setting_myaccount_phone_save.setTextColor(getResources().getColor(R.color.col_btn_normal));
				}else{
					bt_setting_myaccount_phone_save.setEnabled(false);
					bt_setting_myaccount_phone_save.setTextColor(getResources().getColor(R.color.col_btn_disable));
				}
			}
		});
		bt_setting_myaccount_phone_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phoneNumber = et_myaccount_phone.getText().toString().trim();
				// At click time only blankness is checked; validity is left to the enabled state
				// of the button.
				if(!StringHelper.isText(phoneNumber)){
					Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
				}else{
					SendPhoneAsync asyncTask = new SendPhoneAsync();
					asyncTask.execute(phoneNumber);
				}
			}
		});

		EditTextUtil.setEditTextClear(et_myaccount_phone, iv_myaccount_phone_del);
		EditTextUtil.panOut(et_myaccount_phone);

	}
	
	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	//显示弹出框
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dlg = null;
		switch(id){
			case PROGRESS_DLG:
				dlg = ProgressDialog.show(this, "", "请稍候...", true);
				break;
		}
		return dlg;
	}

	/**
	 * The phone field keeps the number from doInBackground so that onPostExecute can pass it on to
	 * the verification screen.
	 */
	private class SendPhoneAsync extends AsyncTask<String, Void, HashMap<String, String>>{
		private String phone;
		
		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			phone = params[0];
			Accent accent = new Accent();
			HashMap<String, String> messageBack = accent.sendPhoneNumber(phone, WebServiceDB.Flag_InputPhone);
			return messageBack;
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			// Only the exact string "false" counts as a rejection, and any other isCheck value
			// takes the verification path. On rejection the server's "message" is shown as a
			// toast.
			// sendPhoneNumber gives an empty map when the server can't be reached
			if (result.isEmpty()) {
				handler.sendEmptyMessage(PROGRESS_HIDE);
				// This toast is shown directly, since onPostExecute already runs on the UI thread.
				Toast.makeText(getApplicationContext(), "无法连接服务器，请检查网络", Toast.LENGTH_SHORT).show();
			} else if(result.get("isCheck").equals("false")){
				handler.sendEmptyMessage(PROGRESS_HIDE);
				Bundle data = new Bundle();
				data.putString("message", result.get("message"));
				// Sent after PROGRESS_HIDE, so the handler closes the dialog before it shows the
				// server's text.
				Message msg = new Message();
				msg.what = MESSAGE;
				msg.setData(data);
				handler.sendMessage(msg);
			}else{
				Intent intent = new Intent(SettingPhone.this,SetPhoneVerifyNum.class);
				// The server's "message" value goes out under the extra name "number", next to the
				// phone the user typed.
				intent.putExtra("number", result.get("message"));
				intent.putExtra("phone", phone);
				// The activity is stored under its class name in the shared map, which
				// SplashActivity.onCreate creates anew.
				CommonDBO.activityList.put(SettingPhone.class.getName(), SettingPhone.this);
				handler.sendEmptyMessage(PROGRESS_HIDE);
				startActivity(intent);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground and queues the show-dialog message.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
	}

}
