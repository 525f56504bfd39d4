/*
 * Second registration step: the user enters and confirms a password, which is sent with the phone
 * number stored in the "sp_practice" preferences to Accent.Activated on a background thread. On
 * success the returned user is saved through CommonDBO and marked logged in with the current time.
 * Its id is stored as current_id in both preferences and CommonDBO.currentId, and the app moves to
 * Welcome while closing the earlier registration screens. Progress and failure are signalled
 * through mHandler messages that show or dismiss the managed PROGRESS_DLG dialog.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.TableLogin;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;
import com.ralrero.practice.util.TimeRender;

/**
 * 注册第二步，去激活
 * 
 */
public class Reg_SecActivity extends Activity {

	// 页面元素绑定
	private Button bt_reg_second_back, bt_reg_second_login;// 返回 登陆按钮
	private ImageView iv_reg_second_apwd_del, iv_reg_second_pwd_del;// 清除输入按钮
	private EditText et_reg_second_pwd, et_reg_second_apwd;// 密码 密码确认

	private final int MSG_REG_FAIL = 2001;

	
	// 进度条
	private final int PROGRESS_DLG = 2000;
	/**
	 * PROGRESS_DLG is a dialog id for showDialog, while PROGRESS_SHOW, PROGRESS_HIDE and
	 * MSG_REG_FAIL are message codes handled by mHandler.
	 */
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;

	private Context mContext = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_second);

		initView();
		bt_reg_second_back.setOnClickListener(clicker);
		bt_reg_second_login.setOnClickListener(clicker);

	}

	/**
	 * 关闭之前的界面
	 */
	private void closeFront() {
		// Earlier screens are looked up by class name in CommonDBO.activityList. A missing entry
		// comes back null and is skipped, so this works whichever of the two screens led here.
		Activity reg = CommonDBO.activityList.get(RegActivity.class.getName());
		if (reg != null) {
			reg.finish();
		}
		Activity findpwd = CommonDBO.activityList
				.get(FindPwdVerifyNum_Regist.class.getName());
		if (findpwd != null) {
			findpwd.finish();
		}
	}

	/**
	 * 初始化页面绑定
	 */
	private void initView() {
		bt_reg_second_back = (Button) findViewById(R.id.bt_reg_second_back);
		bt_reg_second_login = (Button) findViewById(R.id.bt_reg_second_login);
		iv_reg_second_apwd_del = (ImageView) findViewById(R.id.iv_reg_second_apwd_del);
		iv_reg_second_pwd_del = (ImageView) findViewById(R.id.iv_reg_second_pwd_del);

		et_reg_second_pwd = (EditText) findViewById(R.id.et_reg_second_pwd);
		et_reg_second_apwd = (EditText) findViewById(R.id.et_reg_second_apwd);

		EditTextUtil.setEditTextClear(et_reg_second_pwd,
				iv_reg_second_pwd_del);
		EditTextUtil.setEditTextClear(et_reg_second_apwd,
				iv_reg_second_apwd_del);
		EditTextUtil.panOut(et_reg_second_pwd);
	}

	/**
	 * 点击监听器
	 */
	private View.OnClickListener clicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_reg_second_back://返回界面
				finish();
				break;

			case R.id.bt_reg_second_login:// 点击“激活”按钮
				// 检查密码正确性
				String password = et_reg_second_pwd.getText().toString().trim();
				String apassword = et_reg_second_apwd.getText().toString()
						.trim();
				// The checks run in this order, so a blank password is reported by the length
				// test. The two entries are compared only once the trimmed password is 6 to 16
				// characters long.
				if (password.length() < 6) {
					Toast.makeText(mContext, "密码位数太少，重新输入", Toast.LENGTH_SHORT)
							.show();
				} else if (password.length() > 16) {
					Toast.makeText(mContext, "密码位数过多，重新输入", Toast.LENGTH_SHORT)
							.show();
				} else if (!StringHelper.isText(password)) {
					Toast.makeText(mContext, "请输入密码", Toast.LENGTH_SHORT).show();
				} else if (!StringHelper.isText(apassword)) {
					Toast.makeText(mContext, "请确认密码", Toast.LENGTH_SHORT).show();
				} else if (!password.equals(apassword)) {
					Toast.makeText(mContext, "密码输入不一致，请检查", Toast.LENGTH_SHORT)
							.show();
				} else {
					// 调用激活函数，向服务器发送密码
					SharedPreferences sp = getSharedPreferences("sp_practice",MODE_PRIVATE);
					// Reads the phone saved earlier under "phone"; execute hands it and the
					// password to doInBackground as params[0] and params[1].
					String userPhone = sp.getString("phone", ""); // 获取电话号码
					new RegistAsync().execute(userPhone, password);
				}
				break;
			}
		}
	};

	private class RegistAsync extends AsyncTask<String, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(String... params) {
			// Only the network call runs here, off the main thread; all UI and storage updates
			// wait for onPostExecute.
			String phone = params[0];
			String password = params[1];
			Accent mAccent = new Accent();
			UserInfo userResult = mAccent.Activated(phone, password);
			return userResult;
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			// A null UserInfo from Activated counts as failure.
			if (result != null) {
				CommonDBO.updateUser(result);
				// Records the login with the user id and the time string from
				// TimeRender.getStrDate().
				TableLogin.getInstance().isLogin(result.getUserId(),
						TimeRender.getStrDate());
				mHandler.sendEmptyMessage(PROGRESS_HIDE);
				Intent intent = new Intent(Reg_SecActivity.this,
						Welcome.class);
				SharedPreferences sp = getSharedPreferences("sp_practice",MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("current_id", result.getUserId());
				// commit writes synchronously, so current_id is stored before the next screen
				// starts.
				edit.commit();
				// Set in memory as well, for code that reads the current id from CommonDBO rather
				// than from preferences.
				CommonDBO.currentId = result.getUserId();
				startActivity(intent);
				// Welcome is started first, then the earlier registration screens and this one are
				// finished.
				closeFront();
				finish();
				
				mHandler.sendEmptyMessage(PROGRESS_HIDE);
			} else {
				mHandler.sendEmptyMessage(MSG_REG_FAIL);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Sent as a message rather than calling showDialog directly, so the dialog opens when
			// the main looper handles it.
			mHandler.sendEmptyMessage(PROGRESS_SHOW);
		}
	}


	/**
	 * 进度条
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS_DLG is created, as an indeterminate ProgressDialog; any other id returns
		// null.
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;
		}
		return dialog;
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
			case MSG_REG_FAIL:// 注册失败提示 "激活失败"
				// On failure the dialog is dismissed here, because onPostExecute sends only
				// MSG_REG_FAIL on that path.
				dismissDialog(PROGRESS_DLG);
				Toast.makeText(mContext, "激活失败", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};
}
