/*
 * Lets the signed-in user set a new password. The user id comes from CommonDBO.currentId, or from
 * the "sp_practice" preferences when that is blank. The save button is enabled only while the
 * first field has non-blank text. On save, both fields must be filled, 6 to 16 characters long
 * after trimming, and equal. The user's phone is then looked up and SettingPWD calls
 * Accent.resetPassWord off the UI thread. Showing and hiding the progress dialog and the toasts
 * all go through Handler messages, and the dialog itself comes from onCreateDialog under
 * PROGRESS_DLG.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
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
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;

public class SettingPassWord extends Activity {
	
	private ImageView iv_myaccount_pwd_del, iv_myaccount_pwd_confirm_del;
	private Button bt_setting_myaccount_pwd_back, bt_setting_myaccount_pwd_save;
	private EditText et_setting_myaccount_pwd, et_setting_myaccount_confirm_pwd;
	/**
	 * Read once in onCreate and used at save time to look up the phone number the reset is sent
	 * with.
	 */
	private String currentUser;
	
	// dlg
	private final int PROGRESS_DLG = 2000;
	
	// msg
	private final int PROGRESS_SHOW = 3000;
	/**
	 * These are msg.what codes for the handler, while PROGRESS_DLG is a dialog id passed to
	 * showDialog, so they are separate sets of numbers.
	 */
	private final int PROGRESS_HIDE = 4000;
	private final int MODI_SUCC = 2001;
	private final int CONN_FAIL = 2002;
	
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs on the UI thread
	 * and messages are handled in the order they were sent.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case PROGRESS_SHOW:
					// The first showDialog for this id builds the dialog through onCreateDialog,
					// and later calls reuse it.
					showDialog(PROGRESS_DLG);
					break;
					
				case PROGRESS_HIDE:
					dismissDialog(PROGRESS_DLG);
					break;
					
				case MODI_SUCC:
					Toast.makeText(getApplicationContext(), "修改密码成功,请使用新密码重新登录！", Toast.LENGTH_LONG).show();
					break;
				
				case CONN_FAIL:
					Toast.makeText(getApplicationContext(), "连接服务器失败，请重试", Toast.LENGTH_SHORT).show();
					break;
					
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_myaccount_pwd);

		// When the shared static id is blank, it is filled from preferences (default empty string)
		// and written back, so other code reading CommonDBO.currentId sees it too.
		if(!StringHelper.isText(CommonDBO.currentId)){
    		SharedPreferences sharedPreferences= getSharedPreferences("sp_practice", MODE_PRIVATE);
    		CommonDBO.currentId = sharedPreferences.getString("current_id", "");
    	}
		this.currentUser = CommonDBO.currentId;
		
		bt_setting_myaccount_pwd_back = (Button) findViewById(R.id.bt_setting_myaccount_pwd_back);
		bt_setting_myaccount_pwd_save = (Button) findViewById(R.id.bt_setting_myaccount_pwd_save);
		et_setting_myaccount_pwd = (EditText) findViewById(R.id.et_setting_myaccount_pwd);
		et_setting_myaccount_confirm_pwd = (EditText) findViewById(R.id.et_setting_myaccount_confirm_pwd);
		iv_myaccount_pwd_del = (ImageView) findViewById(R.id.iv_myaccount_pwd_del);
		iv_myaccount_pwd_confirm_del = (ImageView) findViewById(R.id.iv_myaccount_pwd_confirm_del);

		bt_setting_myaccount_pwd_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		et_setting_myaccount_pwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the first field decides whether the button is enabled; the confirm field is
				// checked on click.
				if(et_setting_myaccount_pwd.getText().toString().trim().length() > 0){
					bt_setting_myaccount_pwd_save.setEnabled(true);
					bt_setting_myaccount_pwd_save.setTextColor(getResources().getColor(R.color.col_btn_normal));
				}else{
					bt_setting_myaccount_pwd_save.setEnabled(false);
					bt_setting_myaccount_pwd_save.setTextColor(getResources().getColor(R.color.col_btn_disable));
				}
			}
		});
		bt_setting_myaccount_pwd_save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Both fields filled leads to the length and match checks; otherwise the branches
				// below pick a toast by which field is blank.
				if(StringHelper.isText(et_setting_myaccount_pwd.getText().toString()) && StringHelper.isText(et_setting_myaccount_confirm_pwd.getText().toString())){
					// Lengths are counted after trimming, so "  ab123 " counts as 5 and is
					// rejected as too short, and 17 characters are rejected as too long.
					if(et_setting_myaccount_pwd.getText().toString().trim().length()<6){
						Toast.makeText(getApplicationContext(), "密码位数太少，重新输入", Toast.LENGTH_SHORT).show();
					}else if(et_setting_myaccount_pwd.getText().toString().trim().length()>16){
						Toast.makeText(getApplicationContext(), "密码位数过多，重新输入", Toast.LENGTH_SHORT).show();
					}else{
						// Trimmed values are compared, so "abc123" and "abc123 " match.
						if(et_setting_myaccount_pwd.getText().toString().trim().equals(et_setting_myaccount_confirm_pwd.getText().toString().trim())){
							//修改密码
							String phone = CommonDBO.getUserPhone(currentUser);
							String newPassWord = et_setting_myaccount_pwd.getText().toString().trim();
							SettingPWD settingPassWord = new SettingPWD();
							// The phone and the new password reach doInBackground as params[0] and
							// params[1].
							settingPassWord.execute(phone, newPassWord);
							
						}else{
							Toast.makeText(getApplicationContext(), "两次输入有误，请重新输入", Toast.LENGTH_SHORT).show();
							// On a mismatch both fields are cleared so the user types both again.
							et_setting_myaccount_pwd.setText("");
							et_setting_myaccount_confirm_pwd.setText("");
						}
					}
				}else if(!StringHelper.isText(et_setting_myaccount_pwd.getText().toString()) && !StringHelper.isText(et_setting_myaccount_confirm_pwd.getText().toString())){
					Toast.makeText(getApplicationContext(), "请输入密码！", Toast.LENGTH_SHORT).show();
				}else if(!StringHelper.isText(et_setting_myaccount_pwd.getText().toString())){
					Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
				}else if(!StringHelper.isText(et_setting_myaccount_confirm_pwd.getText().toString())){
					Toast.makeText(getApplicationContext(), "请再输入一次", Toast.LENGTH_SHORT).show();
				}
			}
		});

		EditTextUtil.setEditTextClear(et_setting_myaccount_pwd, iv_myaccount_pwd_del);
		EditTextUtil.setEditTextClear(et_setting_myaccount_confirm_pwd,iv_myaccount_pwd_confirm_del);
		EditTextUtil.panOut(et_setting_myaccount_pwd);

	}
	
	/**
	 * Only PROGRESS_DLG produces a dialog; any other id returns null.
	 */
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
	 * The result is the boolean from Accent.resetPassWord; false takes the connection-failure
	 * branch.
	 */
	private class SettingPWD extends AsyncTask<String , Void, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			String phone = params[0];
			String password = params[1];
			Accent accent = new Accent();
			boolean isReset = accent.resetPassWord(phone, password);
			return isReset;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success it queues the toast and the hide message, sets RESULT_OK for the caller,
			// and then finishes.
			if(result){
				handler.sendEmptyMessage(MODI_SUCC);
				handler.sendEmptyMessage(PROGRESS_HIDE);
				setResult(RESULT_OK);
				finish();
			}else{
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(CONN_FAIL);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground and shows the dialog through the handler
			// queue.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}		
	}
}
