/*
 * Checks the verification code typed during password recovery against the code carried in the
 * launching intent's "number" extra. On a match it records itself in CommonDBO.activityList under
 * its class name and opens FindPwdSetPwd with the "phone" extra. That entry is the one
 * FindPwdSetPwd removes and finishes after a successful reset, which is why this screen stays open
 * beneath the next one. The dialog and handler follow the same show/hide message pattern as the
 * other screens.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;

public class FindPwdVerifyNum extends Activity {
	private Button bt_find_pwd_inputverify_back;
	private Button bt_verify_next;
	private EditText et_find_pwd_inputverify;
	private ImageView iv_find_pwd_inputverify_del;

	private final int PROGRESS_DLG = 2000;
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;

	/**
	 * Both values are refreshed on every click of the next button and not reused between clicks.
	 */
	private String verifyCode = null;
	private String inputCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd_inputverify);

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

				Intent intentSetPwd = getIntent();
				// The expected code is read from the "number" extra each time instead of being
				// cached.
				verifyCode = intentSetPwd.getStringExtra("number");
				String phone = intentSetPwd.getStringExtra("phone");
				// Input is trimmed first, so surrounding spaces neither count toward the length
				// nor break the comparison.
				inputCode = et_find_pwd_inputverify.getText().toString().trim();

				if (!StringHelper.isText(inputCode)) {
					Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
				} else if (inputCode.length() < 6) {
					Toast.makeText(getApplicationContext(), "请输入6位验证码", Toast.LENGTH_SHORT).show();
				} else if (inputCode.equals(verifyCode)) {

					// Registration happens before startActivity under the key that
					// FindPwdSetPwd.closeFront looks up.
					CommonDBO.activityList.put(FindPwdVerifyNum.class.getName(), FindPwdVerifyNum.this);
					Intent intent = new Intent(FindPwdVerifyNum.this, FindPwdSetPwd.class);
					intent.putExtra("phone", phone);
					startActivity(intent);

				} else {
					Toast.makeText(getApplicationContext(), "验证码输入错误，请重新输入", Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	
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

	private final int SETTING_FAIL = 2001;
	
	/**
	 * This switch maps SETTING_FAIL to a toast and the progress codes to showing or dismissing
	 * PROGRESS_DLG.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SETTING_FAIL:
				Toast.makeText(getApplicationContext(), "设置失败，请重试", Toast.LENGTH_SHORT).show();
				break;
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
