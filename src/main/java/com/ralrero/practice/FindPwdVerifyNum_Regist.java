/*
 * Registration counterpart of the recovery code screen. It reuses the find_pwd_inputverify layout
 * and compares the entered code with the launching intent's "Message" extra. On a match it
 * forwards only the "university" extra to Reg_SecActivity. Before that screen starts, it records
 * itself in CommonDBO.activityList under its class name, the same way FindPwdVerifyNum does.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;

public class FindPwdVerifyNum_Regist extends Activity {
	
	private Button bt_find_pwd_inputverify_back;
	private Button bt_verify_next;
	private EditText et_find_pwd_inputverify;
	private ImageView iv_find_pwd_inputverify_del;
	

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
				
				// front is the intent that launched this screen; the expected code is read from it
				// on every click.
				Intent front = getIntent();
				String verifyCode = front.getStringExtra("Message");
				String inputCode = et_find_pwd_inputverify.getText().toString().trim();
				
				if(!StringHelper.isText(inputCode)) {
					Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
				}else if(inputCode.length() < 6) {
					Toast.makeText(getApplicationContext(), "请输入6位验证码", Toast.LENGTH_SHORT).show();
				}else if(inputCode.equals(verifyCode)) {
					Intent intent = new Intent(FindPwdVerifyNum_Regist.this, Reg_SecActivity.class);
					
					// Only "university" is passed on; the code and any other extras of front are
					// not forwarded.
					String university = front.getStringExtra("university");
					intent.putExtra("university", university);
					// Repeated matching clicks put the same instance under the same key, replacing
					// the earlier entry.
					CommonDBO.activityList.put(FindPwdVerifyNum_Regist.class.getName(), FindPwdVerifyNum_Regist.this);
					startActivity(intent);
				}else {
					Toast.makeText(getApplicationContext(), "验证码错误，请重新输入", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
}
