/*
 * Runs the first registration step: the user picks a school, enters a phone number and toggles
 * agreement to the user terms, and Next checks all three before asking the server. Picking a
 * school goes through LoadSchool, which fills the local school list if it is empty and then opens
 * Reg_ChooseSchool; onActivityResult stores the result. CheckUpAsync sends the phone and school
 * number; on success it saves the phone to preferences and opens the verification screen. Both
 * tasks show and hide one progress dialog through the handler, and the activity registers itself
 * in CommonDBO.activityList.
 */
package com.ralrero.practice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.Method;

import java.util.HashMap;

/**
 * 注册第一步：选择学校，输入手机号，获取验证码
 */
public class RegActivity extends Activity {
	private Button bt_reg_back, bt_choose_school, bt_reg_next;
	private EditText et_reg_input_phone;
	private ImageView iv_reg_input_phone_del, iv_reg_unchoosed, iv_reg_choosed;
	private TextView tv_reg_privacy;

	private String schoolName;
	/**
	 * Also serves as the has-a-school flag: the Next check treats "0" as no school picked until
	 * onActivityResult stores the chosen number.
	 */
	private String schoolNum = "0";// "0"为未选择学校
	/**
	 * Starts true, so the agreed icon shows first; each tap on either icon flips it.
	 */
	private boolean isAgree = true;// 是否同意用户协议

	private final int REQUEST_SCHOOL = 1001;

	// 进度条
	private final int PROGRESS_DLG = 2000;
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);

		bt_reg_back = (Button) findViewById(R.id.bt_reg_back);
		bt_choose_school = (Button) findViewById(R.id.bt_choose_school);
		bt_reg_next = (Button) findViewById(R.id.bt_reg_next);
		et_reg_input_phone = (EditText) findViewById(R.id.et_reg_input_phone);
		iv_reg_input_phone_del = (ImageView) findViewById(R.id.iv_reg_input_phone_del);
		iv_reg_unchoosed = (ImageView) findViewById(R.id.iv_reg_unchoosed);
		iv_reg_choosed = (ImageView) findViewById(R.id.iv_reg_choosed);
		tv_reg_privacy = (TextView) findViewById(R.id.tv_reg_privacy);

		EditTextUtil.setEditTextClear(et_reg_input_phone, iv_reg_input_phone_del);
		showAgree();

		bt_reg_back.setOnClickListener(clicker);
		bt_choose_school.setOnClickListener(clicker);
		bt_reg_next.setOnClickListener(clicker);
		iv_reg_unchoosed.setOnClickListener(clicker);
		iv_reg_choosed.setOnClickListener(clicker);
		tv_reg_privacy.setOnClickListener(clicker);

		// 激活成功后由Reg_SecActivity关闭
		CommonDBO.activityList.put(RegActivity.class.getName(), this);
	}

	private void showAgree() {
		// Exactly one of the two icons is visible, and both are wired to the same toggle.
		iv_reg_choosed.setVisibility(isAgree ? View.VISIBLE : View.GONE);
		iv_reg_unchoosed.setVisibility(isAgree ? View.GONE : View.VISIBLE);
	}

	private View.OnClickListener clicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_reg_back:
				finish();
				break;
			case R.id.bt_choose_school:// 选择学校
				new LoadSchool().execute();
				break;
			case R.id.iv_reg_unchoosed:
			case R.id.iv_reg_choosed:// 同意或取消同意用户协议
				isAgree = !isAgree;
				showAgree();
				break;
			case R.id.tv_reg_privacy:// 查看用户协议
				startActivity(new Intent(RegActivity.this, PrivacyPolicy.class));
				break;
			case R.id.bt_reg_next:
				String phone = et_reg_input_phone.getText().toString().trim();
				// Checks run in the order school, phone, agreement, and only the first failure is
				// reported; the trimmed phone goes to CheckUpAsync only when all three pass.
				if ("0".equals(schoolNum)) {
					Toast.makeText(getApplicationContext(), "请选择学校", Toast.LENGTH_SHORT).show();
				} else if (!Method.isPhoneNumberValid(phone)) {
					Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				} else if (!isAgree) {
					Toast.makeText(getApplicationContext(), "请阅读并同意用户协议", Toast.LENGTH_SHORT).show();
				} else {
					new CheckUpAsync().execute(phone);
				}
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 硬件返回键返回时data为null
		if (requestCode == REQUEST_SCHOOL && resultCode == Reg_ChooseSchool.RESULT_REGIST
				&& data != null) {
			// Both extras come from Reg_ChooseSchool; schoolNum then replaces "0".
			schoolName = data.getStringExtra("schoolName");
			schoolNum = data.getStringExtra("schoolNum");
			bt_choose_school.setText(schoolName);
		}
	}

	/**
	 * 本地无学校列表时先从服务器获取，再打开学校选择页
	 */
	private class LoadSchool extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The server list is fetched only when CommonDBO.isSchoolCount() is false, and
			// onPostExecute opens the chooser either way.
			if (!CommonDBO.isSchoolCount()) {
				new Accent().getSchoolList();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			handler.sendEmptyMessage(PROGRESS_HIDE);
			Intent intent = new Intent(RegActivity.this, Reg_ChooseSchool.class);
			startActivityForResult(intent, REQUEST_SCHOOL);
		}
	}

	/**
	 * 检查手机号是否可激活，可激活时服务器返回验证码
	 */
	private class CheckUpAsync extends AsyncTask<String, Void, HashMap<String, String>> {
		/**
		 * Kept from doInBackground so onPostExecute saves the same number that was checked.
		 */
		private String phone;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			phone = params[0];
			// schoolNum is read here on the background thread. onPostExecute reads the "isCheckUp"
			// and "Message" keys of this map and treats null as no server reply.
			return new Accent().checkUpActivated(phone, schoolNum);
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			handler.sendEmptyMessage(PROGRESS_HIDE);
			if (result == null) {
				Toast.makeText(getApplicationContext(), "无法连接服务器，请检查网络", Toast.LENGTH_SHORT).show();
			} else if ("true".equals(result.get("isCheckUp"))) {
				// 保存手机号，激活时使用
				SharedPreferences.Editor edit = getSharedPreferences("sp_practice", MODE_PRIVATE).edit();
				edit.putString("phone", phone);
				edit.commit();
				// On success the server's "Message" and the chosen school name are passed to the
				// verification screen.
				Intent intent = new Intent(RegActivity.this, FindPwdVerifyNum_Regist.class);
				intent.putExtra("Message", result.get("Message"));
				intent.putExtra("university", schoolName);
				startActivity(intent);
			} else {
				// Any other reply shows the server's Message as the reason.
				Toast.makeText(getApplicationContext(), result.get("Message"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Called by showDialog the first time PROGRESS_DLG is shown; the activity keeps this
		// dialog and reuses it, and dismissDialog only hides it.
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
			// The tasks post PROGRESS_SHOW and PROGRESS_HIDE here instead of touching the dialog
			// directly; this Handler is created with the activity, so the messages run on the UI
			// thread.
			switch (msg.what) {
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				dismissDialog(PROGRESS_DLG);
				break;
			}
		}
	};
}
