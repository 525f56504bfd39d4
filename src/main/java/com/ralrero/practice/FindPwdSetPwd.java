/*
 * Lets a user set a new password at the end of the recovery flow. The OK click checks the two
 * fields, then starts a ResetPWD task with the phone number taken from the launching intent. The
 * task posts PROGRESS_SHOW before it runs and calls Accent.resetPassWord off the main thread. It
 * then posts PROGRESS_HIDE, followed by MODI_SUCC or MODI_FAIL, to the handler. The handler shows
 * and dismisses the managed dialog built in onCreateDialog. On success it finishes the login and
 * earlier recovery screens held in CommonDBO.activityList, then finishes itself.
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

public class FindPwdSetPwd extends Activity {
	private Button bt_find_pwd_setpwd_back;
	private Button bt_find_pwd_setpwd_ok;
	private EditText et_find_pwd_setpwd_newpwd;
	private EditText et_find_pwd_setpwd_confirmpwd;
	private ImageView iv_find_pwd_setpwd_del;
	private ImageView iv_find_pwd_setpwd_confirmpwd_del;
	
	/**
	 * Result codes for the handler; they share one switch with PROGRESS_SHOW and PROGRESS_HIDE, so
	 * all four values must stay distinct.
	 */
	private final int MODI_SUCC = 2001;
	private final int MODI_FAIL = 2002;
	
	/**
	 * PROGRESS_DLG is the managed dialog id passed to showDialog and dismissDialog and matched in
	 * onCreateDialog, while PROGRESS_SHOW and PROGRESS_HIDE are handler message codes.
	 */
	private final int PROGRESS_DLG = 2000;
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_setpwd);
		
		bt_find_pwd_setpwd_back = (Button) findViewById(R.id.bt_find_pwd_setpwd_back);
		bt_find_pwd_setpwd_ok = (Button) findViewById(R.id.bt_find_pwd_setpwd_ok);
		et_find_pwd_setpwd_newpwd = (EditText) findViewById(R.id.et_find_pwd_setpwd_newpwd);
		et_find_pwd_setpwd_confirmpwd = (EditText) findViewById(R.id.et_find_pwd_setpwd_confirmpwd);
		iv_find_pwd_setpwd_del = (ImageView) findViewById(R.id.iv_find_pwd_setpwd_del);
		iv_find_pwd_setpwd_confirmpwd_del = (ImageView) findViewById(R.id.iv_find_pwd_setpwd_confirmpwd_del);
		
		EditTextUtil.setEditTextClear(et_find_pwd_setpwd_newpwd, iv_find_pwd_setpwd_del);
		EditTextUtil.setEditTextClear(et_find_pwd_setpwd_confirmpwd, iv_find_pwd_setpwd_confirmpwd_del);
		EditTextUtil.panOut(et_find_pwd_setpwd_newpwd);
		
		bt_find_pwd_setpwd_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		bt_find_pwd_setpwd_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Length and match checks run only when both fields hold text; otherwise the later
				// branches pick a prompt by which field is empty.
				if(StringHelper.isText(et_find_pwd_setpwd_newpwd.getText().toString())
						&& StringHelper.isText(et_find_pwd_setpwd_confirmpwd.getText().toString())) {
					
					// Length is measured after trim, so 6 to 16 characters pass; for example
					// "abc12" (5) is rejected here and "abc123" (6) goes on to the match check.
					if(et_find_pwd_setpwd_newpwd.getText().toString().trim().length() < 6) {
						Toast.makeText(getApplicationContext(), "密码位数太少，重新输入", Toast.LENGTH_SHORT).show();
					}else if(et_find_pwd_setpwd_newpwd.getText().toString().trim().length() > 16) {
						Toast.makeText(getApplicationContext(), "密码位数过多，重新输入", Toast.LENGTH_SHORT).show();
					}else if(et_find_pwd_setpwd_newpwd.getText().toString().trim().equals(
							et_find_pwd_setpwd_confirmpwd.getText().toString().trim())) {
						
						// The trimmed value is what gets sent, the same form that passed the
						// length and match checks.
						String password = et_find_pwd_setpwd_newpwd.getText().toString().trim();
						
						Intent it = getIntent();
						// The "phone" extra is the one FindPwdVerifyNum puts when it starts this
						// screen.
						String phone = it.getStringExtra("phone");
						
						// A new task is built per click because an AsyncTask instance can execute
						// only once.
						new ResetPWD().execute(phone, password);
					}else {
						Toast.makeText(getApplicationContext(), "两次输入有误，请重新输入", Toast.LENGTH_SHORT).show();
						// On a mismatch both fields are cleared, so the user retypes both.
						et_find_pwd_setpwd_newpwd.setText("");
						et_find_pwd_setpwd_confirmpwd.setText("");
					}
					
				}else if(!StringHelper.isText(et_find_pwd_setpwd_newpwd.getText().toString())
						&& !StringHelper.isText(et_find_pwd_setpwd_confirmpwd.getText().toString())){
					
					Toast.makeText(getApplicationContext(), "请输入密码！", Toast.LENGTH_SHORT).show();
					
				}else if(!StringHelper.isText(et_find_pwd_setpwd_newpwd.getText().toString())) {
					
					Toast.makeText(getApplicationContext(), "请再输入一次", Toast.LENGTH_SHORT).show();
					
				}else if(!StringHelper.isText(et_find_pwd_setpwd_confirmpwd.getText().toString())) {
					
					Toast.makeText(getApplicationContext(), "密码不能为空！", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
	}

	/**
	 * Messages are handled in the order they are sent, so the PROGRESS_HIDE posted before
	 * MODI_SUCC dismisses the dialog before the activity finishes.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MODI_SUCC:
				Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
				// Earlier screens are finished before this one, so they are gone when this screen
				// closes.
				closeFront();
				finish();
				break;

			case MODI_FAIL:
				Toast.makeText(getApplicationContext(), "连接服务器失败，请重试", Toast.LENGTH_SHORT).show();
				break;
				
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				// The PROGRESS_SHOW posted from onPreExecute is always queued ahead of this HIDE,
				// so the dialog exists when it is dismissed.
				dismissDialog(PROGRESS_DLG);
				break;
			}
		}

	};
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case PROGRESS_DLG:
			
			// Passing true makes the dialog an indeterminate spinner with no progress value.
			dialog = ProgressDialog.show(this, "", "请稍候...", true);

			break;
		}

		return dialog;

	}
	
	// Finish the earlier screens of the login / password recovery flow
	private void closeFront() {
		// Each entry is removed as it is finished, so a repeat call finds null and the checks skip
		// it; "login" is a plain key while the other two use class names.
		Activity activity = CommonDBO.activityList.remove("login");
		if (activity != null) {
			activity.finish();
		}
		Activity active = CommonDBO.activityList.remove(FindPwdPhoneActivity.class.getName());
		if (active != null) {
			active.finish();
		}
		Activity act = CommonDBO.activityList.remove(FindPwdVerifyNum.class.getName());
		if (act != null) {
			act.finish();
		}
		
	}
	
	
	/**
	 * params arrive as (phone, password) in that order, as passed from the OK handler.
	 */
	private class ResetPWD extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String number = params[0];
			String password = params[1];
			
			Accent accent = new Accent();
			// This call runs on the background thread; its boolean alone decides success or
			// failure.
			boolean isCheck = accent.resetPassWord(number, password);
			
			return isCheck;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result) {
				// HIDE is queued before the outcome message in both branches, so the dialog closes
				// before the toast and finish.
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(MODI_SUCC);
				
			}else {
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(MODI_FAIL);
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground starts, so SHOW is always
			// queued first.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

	}

}
