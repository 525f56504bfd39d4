/*
 * A screen where the user views and edits the server address and port used by the web-service
 * layer. onCreate fills both fields from sp_practice and falls back to the WebServiceDB defaults.
 * Tapping the back button saves the typed values to preferences, writes them into WebServiceDB's
 * static fields, calls initAll and closes the screen.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.util.EditTextUtil;

public class LoginSetServer extends Activity{
	private Button bt_login_set_back;
	private EditText et_loginset_ip;
	private ImageView iv_loginset_ip_del;
	private EditText et_loginset_port;
	private ImageView iv_loginset_port_del;
	//原有设置	
	private String serverIP;
	/**
	 * Hold the loaded values at first; the save handler replaces them with the typed ones.
	 */
	private String serverPort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_set_server);
		
		bt_login_set_back = (Button) findViewById(R.id.bt_login_set_back);
		et_loginset_ip	= (EditText) findViewById(R.id.et_loginset_ip);
		iv_loginset_ip_del	= (ImageView) findViewById(R.id.iv_loginset_ip_del);
		et_loginset_port	= (EditText) findViewById(R.id.et_loginset_port);
		iv_loginset_port_del	= (ImageView) findViewById(R.id.iv_loginset_port_del);
		
		bt_login_set_back.setOnClickListener(clicker);
		
		EditTextUtil.setEditTextClear(et_loginset_ip, iv_loginset_ip_del);
		EditTextUtil.setEditTextClear(et_loginset_port, iv_loginset_port_del);
		
		showDefault();
	}

	private void showDefault() {
		SharedPreferences sp = getSharedPreferences("sp_practice", MODE_PRIVATE);
		serverIP = sp.getString("server", WebServiceDB.DefaultServer);
		serverPort = sp.getString("port", WebServiceDB.DefaultPort);
		et_loginset_ip.setText(serverIP);
		et_loginset_port.setText(serverPort);		
	}
	
	/**
	 * Attached only to the back button, so leaving by that button always saves, even unchanged or
	 * empty text.
	 */
	private View.OnClickListener clicker = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
//			存储新参数保存并存储
			SharedPreferences sp = getSharedPreferences("sp_practice", MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			serverIP = et_loginset_ip.getText().toString();//新IP
			serverPort = et_loginset_port.getText().toString();//新Port
			
			edit.putString("server", serverIP);
			edit.putString("port", serverPort);
			// commit writes synchronously, so the new values are stored before WebServiceDB is
			// updated and the screen finishes.
			edit.commit();
			
			WebServiceDB.ServerIP = serverIP;
			WebServiceDB.ServerPort = serverPort;
			WebServiceDB.initAll(serverIP, serverPort);
			
			finish();
		}
	};
	
}
