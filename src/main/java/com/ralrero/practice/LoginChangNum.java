/*
 * A login screen for the account id saved under current_id in the sp_practice preferences, where
 * only the password is typed and the stored id is what gets sent. Every tap on the screen goes
 * through one shared click listener, which either opens another screen or starts LoginAsync.
 * LoginAsync runs the login request off the UI thread and reports each failure to handler as a
 * Message code; handler closes the progress dialog and shows a toast. On success it updates local
 * login data and opens Welcome or MainActivity. onStop finishes the activity unless isRegist is
 * set, which the register and server-settings taps set and the login tap clears.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.LoginDB;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.LoginStatusException;
import com.ralrero.practice.util.NetWorkUtil;
import com.ralrero.practice.util.PopupWindowUtil;
import com.ralrero.practice.util.StringHelper;

import org.apache.http.conn.ConnectTimeoutException;

public class LoginChangNum extends Activity{
	//control stated
	private EditText et_changenum_pwd;
	private ImageView iv_changenum_pwd_del;
	private EditText et_changnum_usernum;
	private Button bt_login_changnum;
	private TextView tv_changenum_reg;
	private TextView tv_changenum_forgetpwd;
	private Button btn_changnum_login;
	private TextView tv_changnum_setip;
	
	/**
	 * Dialog id given to showDialog and dismissDialog; onCreateDialog builds the progress dialog
	 * for it.
	 */
	private final int PROGRESS_DLG = 2000;
	/**
	 * Handler codes: LoginAsync posts SHOW before the request starts, and posts HIDE only after a
	 * successful login.
	 */
	private final int PROGRESS_SHOW = 2001;
	private final int PROGRESS_HIDE = 2002;
	
	/**
	 * Failure codes sent from LoginAsync.doInBackground; each handler case for them also closes
	 * the progress dialog, so a failed login sends no separate HIDE.
	 */
	private final int MSG_LOGIN_FAIL = 2003;
	private final int MSG_CONNECT_FAIL = 2004;
	private final int MSG_LOGIN_EXCEPTION = 2005;
	
	//输入框
	private String  usernum;
	/**
	 * Built on the first forgot-password tap and reused by later taps; onDestroy drops the
	 * reference.
	 */
	private PopupWindow popForgetPWD = null;
	private Button bt_find_pwd;
	private Button bt_find_pwd_cancel;
	
	/**
	 * When true, onStop keeps this activity alive under the register or server-settings screen;
	 * the login tap sets it back to false.
	 */
	private boolean isRegist = false;
	/**
	 * Set in onDestroy so that handler messages arriving after destruction skip dismissDialog.
	 */
	private boolean isDestroy = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_changnum);

		et_changenum_pwd =	(EditText) findViewById(R.id.et_changenum_pwd);
		iv_changenum_pwd_del =	(ImageView) findViewById(R.id.iv_changenum_pwd_del);
		et_changnum_usernum	=	(EditText) findViewById(R.id.et_changnum_usernum);
		bt_login_changnum	= (Button) findViewById(R.id.bt_login_changnum);
		tv_changenum_reg	=	(TextView) findViewById(R.id.tv_changenum_reg);
		tv_changenum_forgetpwd	=	(TextView) findViewById(R.id.tv_changenum_forgetpwd);
		btn_changnum_login	= (Button) findViewById(R.id.btn_changnum_login);
		tv_changnum_setip	= (TextView) findViewById(R.id.tv_changnum_setip);
		
		// login() sends this stored usernum, read once here, not whatever is later typed into
		// et_changnum_usernum; with nothing saved it is the empty string.
		SharedPreferences sp = getSharedPreferences("sp_practice", Context.MODE_PRIVATE);
		usernum = sp.getString("current_id", "");
		et_changnum_usernum.setText(usernum);	
		
		//传进密码框和清除图标
		EditTextUtil.setEditTextClear(et_changenum_pwd,iv_changenum_pwd_del);
		EditTextUtil.panOut(et_changenum_pwd);
		//事件绑定
		bt_login_changnum.setOnClickListener(clicker);
		tv_changenum_reg.setOnClickListener(clicker);
		tv_changenum_forgetpwd.setOnClickListener(clicker);
		btn_changnum_login.setOnClickListener(clicker);
		tv_changnum_setip.setOnClickListener(clicker);

	}
	
	@Override
	protected void onDestroy() {
		isDestroy = true;
		popForgetPWD = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Once another screen covers this one, finishing removes it from the back stack unless
	 * isRegist asked to keep it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(!isRegist){
			finish();
		}
	}

	/**
	 * Created on the main thread while the activity is built, so doInBackground can post messages
	 * here to touch dialogs and toasts safely on the UI thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			case PROGRESS_SHOW: {
				showDialog(PROGRESS_DLG);
			}
				break;

			case PROGRESS_HIDE: {
				if(!isDestroy){
					dismissDialog(PROGRESS_DLG);
				}
			}
				break;
			case MSG_LOGIN_FAIL: {
				if(!isDestroy){
					dismissDialog(PROGRESS_DLG);
				}
				// Both failure codes check connectivity first, so an offline device gets the
				// network toast instead of the more specific reason.
				if (!NetWorkUtil.CheckNetworkState(LoginChangNum.this)) {
					Toast.makeText(getApplicationContext(), "无法连接服务器，请检查网络", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(getApplicationContext(), "用户名密码错误或帐号未激活", Toast.LENGTH_SHORT).show();
				}
			}
				break;
			
			case MSG_CONNECT_FAIL: {
				if(!isDestroy){
					dismissDialog(PROGRESS_DLG);
				}
				if (!NetWorkUtil.CheckNetworkState(LoginChangNum.this)) {
					Toast.makeText(getApplicationContext(), "无法连接服务器，请检查网络", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(getApplicationContext(), "服务器无响应，请稍候重试", Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case MSG_LOGIN_EXCEPTION: {
				if(!isDestroy){
					dismissDialog(PROGRESS_DLG);
				}
				// The text is e.getMessage() put into the Bundle by doInBackground, and it may be
				// null.
				String message = msg.getData().getString("message");
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
				break;

			default:
				break;
			}
			
		}
	};
	
	//事件监听
	private android.view.View.OnClickListener clicker = new android.view.View.OnClickListener() {	
		
		@Override
		public void onClick(View v) {
			// peekDecorView can return null before the window is set up, which is why the keyboard
			// is hidden only when view is non-null.
			View view = getWindow().peekDecorView();
			switch (v.getId()) {
//			返回键
			case R.id.bt_login_changnum:{			
				Intent login = new Intent(LoginChangNum.this,LoginActivity.class);
				startActivity(login);
				finish();
			}
				break;
//			服务器设置
			case R.id.tv_changnum_setip:{	
				isRegist = true;
				Intent set = new Intent(LoginChangNum.this,LoginSetServer.class);
				startActivity(set);	
			}
				break;
//			登陆键
			case R.id.btn_changnum_login:{
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				// With isRegist false, the screen opened after a successful login makes onStop
				// finish this activity.
				isRegist = false;
				login();
			}
				break;
//			忘记密码键
			case R.id.tv_changenum_forgetpwd:{
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				popForgetShow();
			}
				break;
//	注册键
			case R.id.tv_changenum_reg:{
				isRegist = true;
				Intent reg = new Intent(LoginChangNum.this,RegActivity.class);
				startActivity(reg);
			}
				break;
			
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Toggles the forgot-password popup, so a tap while it is showing dismisses it. The first call
	 * inflates the layout, builds the window through PopupWindowUtil and wires both buttons. Later
	 * calls only show or hide that same window.
	 */
	private void popForgetShow(){
		if (popForgetPWD != null) {
			if (popForgetPWD.isShowing()) {
				popForgetPWD.dismiss();
			} else {
				popForgetPWD.showAtLocation((View) findViewById(R.id.rl_login_changnum), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		} else {
			View pop_find_pwd = LayoutInflater.from(this).inflate(R.layout.popup_forget_pwd, null); 
			popForgetPWD = PopupWindowUtil.getPopupWindow(popForgetPWD, pop_find_pwd);
			popForgetPWD.showAtLocation((View) findViewById(R.id.rl_login_changnum),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			bt_find_pwd = (Button) pop_find_pwd.findViewById(R.id.bt_find_pwd);
			bt_find_pwd_cancel = (Button) pop_find_pwd.findViewById(R.id.bt_find_pwd_cancel);
			
			bt_find_pwd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popForgetPWD.dismiss();
					// Puts this activity into the shared activityList under the key "login" before
					// the phone-based recovery screen opens.
					CommonDBO.activityList.put("login", LoginChangNum.this);
					Intent intent = new Intent(getApplicationContext(), FindPwdPhoneActivity.class);
					startActivity(intent);
				}
			});
			
			bt_find_pwd_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popForgetPWD.dismiss();
				}
			});
		}
	
	}

	//登陆执行
	public void login() {
		if (!StringHelper.isText(et_changenum_pwd.getText().toString())) {
			Toast.makeText(getApplicationContext(), "密码不能为空！", Toast.LENGTH_SHORT).show();
		} else {
			// Emptiness is checked on the untrimmed text, but the trimmed text is what LoginAsync
			// receives; params[0] is usernum and params[1] is this password.
			String password = et_changenum_pwd.getText().toString().trim();		
			// 开始登陆	
			new LoginAsync().execute(usernum, password);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than PROGRESS_DLG return null.
		ProgressDialog dialog = null;
		switch (id) {
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...",
					true);
			break;
		default:
			break;
		}
		return dialog;
	}


	/*
	 * 登陆
	 */
	public class LoginAsync extends AsyncTask<String, Void, Boolean>{

		/**
		 * checkMsg is created for each task in onPreExecute and sent at most once. Its what stays
		 * 0 when the login succeeds.
		 */
		private Message checkMsg;
		private UserInfo userCheck;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
			checkMsg = new Message();
			checkMsg.what = 0;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			String userId = params[0];
			String passWord = params[1];
			try {
				// A null UserInfo without an exception counts as wrong credentials or an inactive
				// account and is reported as MSG_LOGIN_FAIL.
				userCheck = new Accent().Login(userId,passWord);
				if (userCheck != null) {
					return true;
				} 
				checkMsg.what = MSG_LOGIN_FAIL;
				handler.sendMessage(checkMsg);
			} catch (Exception e) {
				e.printStackTrace();
				//捕捉超时
				if (e instanceof ConnectTimeoutException) {
					// A connect timeout becomes MSG_CONNECT_FAIL with no Bundle. Every other
					// exception, LoginStatusException included, becomes MSG_LOGIN_EXCEPTION and
					// carries e.getMessage() for the toast.
					checkMsg.what = MSG_CONNECT_FAIL;
				}else if (e instanceof LoginStatusException) {//捕捉自定义异常
					checkMsg.what = MSG_LOGIN_EXCEPTION;
					Bundle data = new Bundle();
					data.putString("message", e.getMessage());
					checkMsg.setData(data);
				}else {//捕捉其他所有异常
					checkMsg.what = MSG_LOGIN_EXCEPTION;
					Bundle data = new Bundle();
					data.putString("message", e.getMessage());
					checkMsg.setData(data);
				}
				
				handler.sendMessage(checkMsg);
			}
			// Reached on every failure path, after the handler has already been sent its code;
			// onPostExecute then does nothing for false.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Stores the returned user locally. A true result opens Welcome and false opens
				// MainActivity.
				boolean isFirstLogin = LoginDB.loginDataUpdate(LoginChangNum.this, userCheck);
				if (isFirstLogin) {
					Intent welcome = new Intent(LoginChangNum.this,Welcome.class);	
					startActivity(welcome);
				}else {
					Intent intent = new Intent(LoginChangNum.this,MainActivity.class);	
					startActivity(intent);
				}
				// Success is the only path that hides the dialog here; the failure cases close it
				// in their own handler branches.
				handler.sendEmptyMessage(PROGRESS_HIDE);
			}
		}
	}
	
	
}
