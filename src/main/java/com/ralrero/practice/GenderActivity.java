/*
 * Lets the signed-in user choose a gender. Tapping a row marks it at once and starts SetSexAsync.
 * That task sends the flag through Accent.setSex and, on success, writes it into the local
 * user_info table and closes the screen. The user id comes from CommonDBO.currentId and is
 * reloaded from the "sp_practice" preferences when it has no text; the same id keys both the
 * server call and the local update. onResume marks the row that matches the sex of the UserInfo
 * loaded at the end of onCreate.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

public class GenderActivity extends Activity {
	private RelativeLayout rl_male;
	private RelativeLayout rl_female;
	
	private ImageView iv_choose_male;
	private ImageView iv_choose_female;
	
	private Button bt_setting_userinfo_gender_back;
	
	private final int PROGRESS_DLG = 2000;
	
	private final int MODI_FAIL = 2001;
	
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;
	
	private String currentUser = null;
	private UserInfo user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_userinfo_gender);
		
		// When no id is held, the stored "current_id" is used, defaulting to an empty string if
		// that key is absent.
		if (!StringHelper.isText(CommonDBO.currentId)) {
			SharedPreferences sp = getSharedPreferences(
					"sp_practice", MODE_PRIVATE);
			CommonDBO.currentId = sp.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;
		
		initView();
		
		rl_male.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The check mark moves before the server answers; on failure it stays on the new
				// choice even though nothing was stored locally.
				iv_choose_male.setVisibility(View.VISIBLE);
				iv_choose_female.setVisibility(View.INVISIBLE);
				
				// Every tap starts its own task, so quick repeated taps can run several updates.
				new SetSexAsync().execute(WebServiceDB.Flag_Male);
				
			}
		});
		
		rl_female.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_choose_male.setVisibility(View.INVISIBLE);
				iv_choose_female.setVisibility(View.VISIBLE);
				
				new SetSexAsync().execute(WebServiceDB.Flag_Female);
			}
		});
		
		bt_setting_userinfo_gender_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Loaded after the listeners are set up; onResume always follows onCreate, so user is
		// assigned by the time it is read.
		user = CommonDBO.getUserInfo(currentUser);
	}
	
	private void initView() {
		rl_male = (RelativeLayout) findViewById(R.id.rl_male);
		rl_female = (RelativeLayout) findViewById(R.id.rl_female);
		
		iv_choose_male = (ImageView) findViewById(R.id.iv_choose_male);
		iv_choose_female = (ImageView) findViewById(R.id.iv_choose_female);
		
		bt_setting_userinfo_gender_back = (Button) findViewById(R.id.bt_setting_userinfo_gender_back);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		String sex = user.getSex();
		// Any value other than Flag_Female, Flag_Male included, marks the male row.
		if(sex.equals(WebServiceDB.Flag_Female)) {
			iv_choose_male.setVisibility(View.INVISIBLE);
			iv_choose_female.setVisibility(View.VISIBLE);
		}else {
			iv_choose_male.setVisibility(View.VISIBLE);
			iv_choose_female.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;

		}

		return dialog;

	}

	/**
	 * Dialog visibility is driven only by messages, matching PROGRESS_SHOW from onPreExecute with
	 * PROGRESS_HIDE from onPostExecute.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MODI_FAIL:
				Toast.makeText(getApplicationContext(), "更改失败，请重试", Toast.LENGTH_SHORT).show();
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
	
	private class SetSexAsync extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Kept on the task so that onPostExecute can reuse the flag that doInBackground sent in
		 * the local update.
		 */
		private String sex;
		
		@Override
		protected Boolean doInBackground(String... params) {
			sex = params[0];
			
			Accent accent = new Accent();
			boolean isCheck = accent.setSex(currentUser, sex);
			
			return isCheck;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				// Server accepted the change, mirror it in the local database
				DBBaseOperation dbs = new DBBaseOperation(
						DBOperationDB.DBNAME);
				// The local row is changed only after the server reports success, and the update's
				// boolean decides whether the screen closes.
				boolean isCheck = dbs.update("update user_info set sex='" + sex + "' where userid='"
						+ currentUser + "'");
				dbs.closeDb();
				
				// HIDE is sent whatever the local update returned; if that update fails, the
				// screen stays open with no toast.
				handler.sendEmptyMessage(PROGRESS_HIDE);
				
				if(isCheck) {
					finish();
				}
			} else {
				// On server failure the dialog is hidden first, then the retry toast is shown.
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(MODI_FAIL);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread before the background call, so the dialog is
			// requested before any work starts.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
		
	}
}
