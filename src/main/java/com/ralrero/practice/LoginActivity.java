/*
 * Handles the login screen: it validates the student number and password, runs the login off the
 * UI thread, and moves on to a welcome screen or the main screen. One click listener routes taps
 * to server settings, registration, the forgot-password popup or login. Progress and errors travel
 * as what codes through a single main-thread Handler, which shows or dismisses the managed dialog
 * and picks a toast. The isRegist flag decides whether onStop finishes this activity. The
 * isDestroy flag stops dialog dismissal once the activity has been destroyed.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

public class LoginActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		
		et_login_usernum = (EditText) findViewById(R.id.et_login_usernum);
		et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
		iv_login_usernum_del = (ImageView) findViewById(R.id.iv_login_usernum_del);
		iv_login_pwd_del = (ImageView) findViewById(R.id.iv_login_pwd_del);
		
		btn_login_loginbtn = (Button) findViewById(R.id.btn_login_loginbtn);//登录按钮
		tv_login_setip = (TextView) findViewById(R.id.tv_login_setip);
		tv_reg = (TextView) findViewById(R.id.tv_reg);
		tv_forgetpwd = (TextView) findViewById(R.id.tv_forgetpwd);
		
		//注册
		tv_reg.setOnClickListener(clicker);
		//找回密码
		tv_forgetpwd.setOnClickListener(clicker);
		//设置服务器ip
		tv_login_setip.setOnClickListener(clicker);
		
		//设置输入框输入删除提示
		EditTextUtil.setEditTextClear(et_login_usernum,iv_login_usernum_del);
		EditTextUtil.setEditTextClear(et_login_pwd, iv_login_pwd_del);
		
		//光标置于学号输入框末尾处
		EditTextUtil.panOut(et_login_usernum);
		
		//登录按钮
		btn_login_loginbtn.setOnClickListener(clicker);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving for registration or server settings keeps this screen on the back stack; any
		// other stop, including the move to the main screen after a successful login, finishes it.
		if (!isRegist) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		// Set before super so that Handler messages arriving late skip dismissDialog on a
		// destroyed activity.
		isDestroy = true;
		super.onDestroy();
	}

	/**
	 * 注册事件监听器
	 */
	private View.OnClickListener clicker = new View.OnClickListener() {
		public void onClick(View v) {
			// 获取窗口DecorView
			View view = LoginActivity.this.getWindow().peekDecorView();

			switch (v.getId()) {
			case R.id.tv_login_setip:// 设置服务器地址
				isRegist = true;
				Intent setServer = new Intent(LoginActivity.this,
						LoginSetServer.class);
				startActivity(setServer);
				break;
			case R.id.btn_login_loginbtn:// 登录
				// 先隐藏键盘
				if (view != null) { 
					InputMethodManager inputmanger = (InputMethodManager) LoginActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(),
							0);
				}
				// Reset so that a previous visit to registration or settings does not keep this
				// screen alive once login moves on and onStop runs.
				isRegist = false;
				login();
				break;
			case R.id.tv_forgetpwd:// 找回密码
				// 先隐藏键盘
				if (view != null) { 
					InputMethodManager inputmanger = (InputMethodManager) LoginActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(),
							0);
				}
				popForgetShow();
				break;
			case R.id.tv_reg:// 注册
				isRegist = true;
				Intent intent = new Intent(LoginActivity.this, RegActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 异步登录
	 */
	public class LoginAsync extends AsyncTask<String, Void, Boolean> {
		/**
		 * Created on the UI thread in onPreExecute, filled in on the background thread, then sent
		 * through handler, which delivers it on the main thread.
		 */
		private Message checkMsg;
		
		private UserInfo userCheck;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Goes through handler, which shows the managed dialog with id PROGRESS_DLG through
			// onCreateDialog.
			handler.sendEmptyMessage(PROGRESS_SHOW);
			checkMsg = new Message();
			checkMsg.what = 0;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			//new一个Accent对象，用来获得登录结果
			String userId = params[0];
			String passWord = params[1];
			try {
				// A null result means the server rejected the credentials, not that an exception
				// occurred; it is reported as MSG_LOGIN_FAIL.
				userCheck = new Accent().Login(userId,passWord);
				if(userCheck!=null){
					return true;
				}else {
					checkMsg.what = MSG_LOGIN_FAIL;
					handler.sendMessage(checkMsg);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				// A connect timeout gets its own code; every other exception, LoginStatusException
				// included, becomes MSG_LOGIN_EXCEPTION carrying the exception message under the
				// key "message".
				if(e1 instanceof ConnectTimeoutException){
					checkMsg.what = MSG_CONNECT_FAIL;
				}else if(e1 instanceof LoginStatusException){
					checkMsg.what = MSG_LOGIN_EXCEPTION;
					//handle the msg
					Bundle data = new Bundle();
					data.putString("message", e1.getMessage());
					checkMsg.setData(data);
				}else{
					checkMsg.what = MSG_LOGIN_EXCEPTION;
					//handle the msg
					Bundle data = new Bundle();
					data.putString("message", e1.getMessage());
					checkMsg.setData(data);
				}
				handler.sendMessage(checkMsg);
			}
			
			// Every failure path has already sent its message, so onPostExecute acts only on true.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if(result){
					// The returned flag chooses the next screen: true opens Welcome, false opens
					// MainActivity.
					boolean isFirstLogin = LoginDB.loginDataUpdate(LoginActivity.this, userCheck);
					if(isFirstLogin){
						Intent welcome = new Intent(LoginActivity.this,Welcome.class);
						startActivity(welcome);
					}else{
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
					}
				//dismiss the dialog
					handler.sendEmptyMessage(PROGRESS_HIDE);
			}
			
		}

	}

	public void login() {
		// Checks the raw text but passes trimmed values. For example, an empty number with a
		// filled password skips this branch and the both-empty branch, and shows "请输入学号".
		if (StringHelper.isText(et_login_usernum.getText().toString())
				&& StringHelper.isText(et_login_pwd.getText().toString())) {
			String usernum = et_login_usernum.getText().toString().trim();// 学号
			String password = et_login_pwd.getText().toString().trim();// 密码

			// 开启异步登录
			new LoginAsync().execute(new String[] { usernum, password });

		} else if (!StringHelper.isText(et_login_usernum.getText().toString())
				&& !StringHelper.isText(et_login_pwd.getText().toString())) {
			Toast.makeText(getApplicationContext(), "请输入学号和密码！", Toast.LENGTH_SHORT)
					.show();
		} else if (!StringHelper.isText(et_login_usernum.getText().toString())) {
			Toast.makeText(getApplicationContext(), "请输入学号", Toast.LENGTH_SHORT)
					.show();
		} else if (!StringHelper.isText(et_login_pwd.getText().toString())) {
			Toast.makeText(getApplicationContext(), "密码不能为空！",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void popForgetShow() {
		// 显示或隐藏找回密码弹出框
		if (popForgetPWD != null) {
			if (popForgetPWD.isShowing()) {
				popForgetPWD.dismiss();
			} else {
				popForgetPWD.showAtLocation((View) findViewById(R.id.rl_header),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		} else {
			// 加载弹出框的布局
			View pop_find_pwd = LayoutInflater.from(this).inflate(
					R.layout.popup_forget_pwd, null);

			// 创建弹出框
			popForgetPWD = PopupWindowUtil.getPopupWindow(popForgetPWD,
					pop_find_pwd);

			popForgetPWD.showAtLocation((View) findViewById(R.id.rl_header),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			bt_find_pwd = (Button) pop_find_pwd.findViewById(R.id.bt_find_pwd);
			bt_find_pwd_cancel = (Button) pop_find_pwd
					.findViewById(R.id.bt_find_pwd_cancel);
			
			// 绑定事件
			bt_find_pwd.setOnClickListener(new View.OnClickListener() {// 找回密码按钮

						@Override
						public void onClick(View v) {
							popForgetPWD.dismiss();
							// Stores this activity in the shared map under "login" before opening
							// the phone-based password recovery screen.
							CommonDBO.activityList.put("login", LoginActivity.this);
							Intent intent = new Intent(getApplicationContext(),FindPwdPhoneActivity.class);
							startActivity(intent);
						}
					});
			// 绑定取消事件
			bt_find_pwd_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popForgetPWD.dismiss();
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		// Only PROGRESS_DLG produces a dialog; any other id returns null.
		switch (id) {
		case PROGRESS_DLG: {
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;
		}
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * 定义更新UI界面的instance
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW:
				LoginActivity.this.showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				// dismissDialog is skipped once onDestroy has run.
				if (!isDestroy) {
					LoginActivity.this.dismissDialog(PROGRESS_DLG);
				}
				break;
			case MSG_LOGIN_FAIL:
				if (!isDestroy) {
					LoginActivity.this.dismissDialog(PROGRESS_DLG);
				}
				// Both failure codes first check the network state, so the toast tells "no
				// network" apart from "wrong credentials" or "server not responding".
				if (!NetWorkUtil.CheckNetworkState(LoginActivity.this)) {
					Toast
							.makeText(getApplicationContext(), "无法连接服务器，请检查网络",
									Toast.LENGTH_SHORT).show();
				} else{
					Toast
					.makeText(getApplicationContext(), "用户名密码错误或帐号未激活",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_CONNECT_FAIL:
				if (!isDestroy) {
					LoginActivity.this.dismissDialog(PROGRESS_DLG);
				}
				if (!NetWorkUtil.CheckNetworkState(LoginActivity.this)) {
					Toast
							.makeText(getApplicationContext(), "无法连接服务器，请检查网络",
									Toast.LENGTH_SHORT).show();
				} else{
					Toast
					.makeText(getApplicationContext(), "服务器无响应，请稍候重试",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_LOGIN_EXCEPTION:
				if (!isDestroy) {
					LoginActivity.this.dismissDialog(PROGRESS_DLG);
				}
				// Reads back the text that doInBackground stored under "message".
				Bundle data = msg.getData();
				String message = data.getString("message");
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
	};
	
	/**
	 * Message codes for handler plus the managed-dialog id; they only need to differ from each
	 * other.
	 */
	private final int PROGRESS_DLG = 2000;
	private final int PROGRESS_SHOW = 2001;
	private final int PROGRESS_HIDE = 2002;
	private final int MSG_LOGIN_FAIL = 2003;
	private final int MSG_CONNECT_FAIL = 2004;
	private final int MSG_LOGIN_EXCEPTION = 2005;
	
	// 忘记密码
	private TextView tv_forgetpwd;
	
	private TextView tv_login_setip;// 登陆界面设置服务器ip地址
	private TextView tv_reg;// 注册

	private Button bt_find_pwd;
	private Button bt_find_pwd_cancel;

	private PopupWindow popForgetPWD = null;
	private EditText et_login_usernum;// 学号输入框
	private EditText et_login_pwd;// 密码输入框
	
	private ImageView iv_login_usernum_del;// 学号删除按钮
	private ImageView iv_login_pwd_del;// 密码删除按钮
	
	private Button btn_login_loginbtn;// 登录按钮

	// 是否要进行注册，如果要注册，则不finish退出登录界面
	private boolean isRegist = false;
	private boolean isDestroy = false;
	
}
