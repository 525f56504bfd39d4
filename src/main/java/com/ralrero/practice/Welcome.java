/*
 * Runs once after login: resolves the current user id (static field, else the "current_id"
 * preference) and starts LoadingData. LoadingData asks CommonDBO for the role, loads the general
 * data through Accent, and for students also fetches the class list by the user's uNumber. It then
 * always opens MainActivity.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 首次登录的欢迎界面：初始化用户应用数据后进入主界面
 */
public class Welcome extends Activity {
	private String currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		if (!StringHelper.isText(CommonDBO.currentId)) {
			SharedPreferences sp = getSharedPreferences("sp_practice", MODE_PRIVATE);
			CommonDBO.currentId = sp.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;

		new LoadingData().execute();
	}

	/**
	 * 加载好友、群组、周记列表等数据，学生另加载班级列表
	 */
	private class LoadingData extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The role is kept as text; anything parseBoolean does not read as true is treated as
			// a student.
			String isTeacher = CommonDBO.isTeacher(currentUser);
			new Accent().loadingData(currentUser, isTeacher);
			if (!Boolean.parseBoolean(isTeacher)) {
				try {
					new Accent().getClassList(currentUser,
							CommonDBO.getUserInfo(currentUser).getuNumber());
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 失败时也进入主界面，主界面会再次获取好友和群组
			Intent intent = new Intent(Welcome.this, MainActivity.class);
			startActivity(intent);
			// Finishing removes this screen, so Back from the main screen does not return to it.
			finish();
		}
	}
}
