/*
 * Entry screen with login and register buttons. onCreate reads the "sp_practice" preferences, sets
 * up WebServiceDB with the stored server and port or the defaults, and replaces
 * CommonDBO.activityList with a new empty map. Login opens LoginActivity when no current_id is
 * saved, and LoginChangNum otherwise. onStart records a missing mobile or wifi connection in
 * isNetConnected. The warning popup is then shown from onWindowFocusChanged, once the window has
 * focus, and the flag is set back to true.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.util.PopupWindowUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.HashMap;

/**
 * （登录与注册界面）
 * 此Activity通过成员变量测试当前网络，若没有网络，会弹出网络提示
 */
public class SplashActivity extends Activity {

	private Button bt_login, bt_reg;
	/**
	 * The same preferences file from which SettingPassWord reads current_id.
	 */
	private SharedPreferences configSP;

	// popup
	private PopupWindow popNetState = null;

	// 设置当前网络是否异常，默认初始为有网络
	private boolean isNetConnected = true;

	// savedInstanceState 是bundle的实例 他封装了非常多的东西
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		bt_login = (Button) findViewById(R.id.bt_login);
		bt_reg = (Button) findViewById(R.id.bt_reg);

		configSP = getSharedPreferences("sp_practice", MODE_PRIVATE);  //MODE_PRIVATE只有当前程序可读可写  MODE_WORLD_READABLE所有应用可读也就是相当于公开给其他应用
		// The server set in LoginSetServer, else the defaults.
		WebServiceDB.initAll(configSP.getString("server", WebServiceDB.DefaultServer),
				configSP.getString("port", WebServiceDB.DefaultPort));
		
		//login button
		bt_login.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				//如果从来没有登陆过那么点击登陆后是进入登录页面
				//如果不是第一次登陆，那么点击后进入LoginChangNum页面
				String lastLogin = configSP.getString("current_id", "");
				// current_id defaults to an empty string, so a user who never logged in goes to
				// LoginActivity.
				if(!StringHelper.isText(lastLogin)){
					Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(SplashActivity.this, LoginChangNum.class);
					startActivity(intent);
				}
			}
		});
		// reg button  注册 这个按钮
		bt_reg.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent intent = new Intent(SplashActivity.this, RegActivity.class);
				startActivity(intent);			
			}
		});
		
		// A new empty map is made each time this screen is created, so entries added earlier, such
		// as the one from SettingPhone, are dropped.
		CommonDBO.activityList = new HashMap<>();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only ever set to false here; it goes back to true in onWindowFocusChanged after the
		// popup is shown.
		if(!CheckNetworkState()){
			isNetConnected = false;
		}
	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed so its window is not left attached after the activity is gone.
		if (popNetState != null)
			popNetState.dismiss();
		popNetState = null;
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes happen on both gain and loss; the flag limits the popup to one showing
		// after each onStart that finds no network.
		if(!isNetConnected){
			// popup
			netStatePop();

			isNetConnected = true;
		}
	}

	/**
	 * description: 读取网络状态，移动网络或wifi已连接或正在连接时返回true
	 * @return  bool
	 */
	private boolean CheckNetworkState(){
		// The result stays false unless a network is connected or connecting; for example, mobile
		// null and wifi CONNECTING gives true.
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// 设备可能没有移动网络或wifi，此时对应的NetworkInfo为null
		NetworkInfo gprsInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State gprs = gprsInfo != null ? gprsInfo.getState() : null; // 移动网络
		NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null; // wifi
		// Mobile is checked first, and wifi is only looked at when mobile is neither connected nor
		// connecting.
		if(gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING){
			flag = true;
		} else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
			flag = true;
		return flag;
	}

	//显示网络异常弹出框
	private void netStatePop(){
		// A popup that already exists is toggled: dismissed if it is showing, or shown again
		// centred in the splash layout.
		if(popNetState != null){
			if(popNetState.isShowing()){
				popNetState.dismiss();
			} else {
				popNetState.showAtLocation((View) findViewById(R.id.rl_splash_layout), Gravity.CENTER, 0, 0);
			}
		} else {
			// popup info
			View pop_view = LayoutInflater.from(this).inflate(R.layout.popup_normal_ok, null);
			popNetState = PopupWindowUtil.getPopupWindow(popNetState, pop_view);
			popNetState.showAtLocation((View) findViewById(R.id.bt_login), Gravity.CENTER, 0, 0);

			Button popup_netstate_ok = (Button) pop_view.findViewById(R.id.bt_normal_ok);
			TextView tv_normal_label = (TextView) pop_view.findViewById(R.id.tv_normal_label);

			// The label is set after the popup is shown, from a string resource.
			tv_normal_label.setText(getResources().getString(R.string.txt_netstate_label));

			popup_netstate_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The OK button only dismisses the popup, and popNetState is kept so a later
					// call can show it again.
					popNetState.dismiss();
				}
			});
		}
	}
}
