/*
 * Lets the current user edit their signature and save it both remotely and in the local user_info
 * table. onCreate resolves the user id, falling back to the "sp_practice" preferences when the
 * shared id is empty, then fills the field with the stored signature and keeps a counter of the
 * remaining characters out of 30. Saving trims the text and starts EditSign. EditSign calls
 * Accent.setAutograph off the UI thread and, only if that succeeds, writes the same text into the
 * local table and closes the screen. The progress dialog and the failure toast are driven only
 * through handler messages, so the task callbacks just post codes.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;

/**
 * 修改签名
 * 
 */
public class UserInfoEdSign extends Activity {

	private Button bt_setting_userinfo_sign_back;
	private Button bt_setting_userinfo_sign_save;
	private EditText et_sign;
	private TextView tv_sign_count;

	/**
	 * PROGRESS_DLG is the dialog id passed to showDialog and onCreateDialog, while PROGRESS_SHOW,
	 * PROGRESS_HIDE and EDIT_FAIL are handler message codes, so the three message codes must stay
	 * distinct.
	 */
	private final int PROGRESS_DLG = 2000;
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;
	private final int EDIT_FAIL = 2001;
	/**
	 * Set once in onCreate and used by initView, the remote call and the local SQL update, so all
	 * three act on the same user.
	 */
	private String currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_userinfo_sign);
		// When the shared id is empty, it is reloaded from preferences; if nothing was stored it
		// becomes "" and later lookups use that.
		if (!StringHelper.isText(CommonDBO.currentId)) {
			SharedPreferences sp = getSharedPreferences("sp_practice",
					Context.MODE_PRIVATE);
			CommonDBO.currentId = sp.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;
		// Must run after currentUser is assigned, because initView loads that user's stored
		// signature.
		initView();
		bt_setting_userinfo_sign_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_setting_userinfo_sign_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed before saving, so leading and trailing blanks are never sent
				// or stored.
				String autoGraph=et_sign.getText().toString().trim();
				new EditSign().execute(autoGraph);
			}
		});
		et_sign.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Uses the same formula as initView: 30 minus the trimmed length, so "  hi " shows
				// 28.
				int length = et_sign.getText().toString().trim().length();
				tv_sign_count.setText(30 - length + "");
				// Save is enabled only for non-blank text, so a signature made only of spaces
				// cannot be submitted from here.
				if (length > 0) {
					bt_setting_userinfo_sign_save.setEnabled(true);
					bt_setting_userinfo_sign_save
							.setTextColor(getResources().getColor(
									R.color.col_sign_enable));
				} else {
					bt_setting_userinfo_sign_save.setEnabled(false);
					bt_setting_userinfo_sign_save
							.setTextColor(getResources().getColor(
									R.color.col_sign_disable));
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS_DLG produces a dialog; any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;
		}
		return dialog;
	}

	private void initView() {
		bt_setting_userinfo_sign_back = (Button) findViewById(R.id.bt_setting_userinfo_sign_back);
		bt_setting_userinfo_sign_save = (Button) findViewById(R.id.bt_setting_userinfo_sign_save);
		et_sign = (EditText) findViewById(R.id.et_sign);
		tv_sign_count = (TextView) findViewById(R.id.tv_sign_count);

		// The field is prefilled only when the stored signature has text; otherwise it stays
		// empty.
		String autograph = CommonDBO.getUserInfo(currentUser).getAutograph();
		if (StringHelper.isText(autograph)) {
			et_sign.setText(autograph);
		}
		EditTextUtil.panOut(et_sign);
		// Sets the counter before any edit, because afterTextChanged fires only on later changes.
		int length = et_sign.getText().toString().trim().length();
		tv_sign_count.setText(30 - length + "");
	}

	private class EditSign extends AsyncTask<String, Void, Boolean> {
		/**
		 * Kept by doInBackground so onPostExecute writes exactly the text that was sent remotely.
		 */
		private String autoGraph;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The local row is changed only after the remote save returned true, so a remote
			// failure leaves the local signature untouched.
			if (result) {
				DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
				// escape quotes so the signature stays inside the SQL string literal
				boolean isCheck = dbs
						.update("update user_info set autograph='" + autoGraph.replace("'", "''")
								+ "' where userid=" + currentUser);
				// The database is closed before branching, so it is released on both outcomes.
				dbs.closeDb();
				if (isCheck) {
					handler.sendEmptyMessage(PROGRESS_HIDE);
					UserInfoEdSign.this.finish();
				} else {
					handler.sendEmptyMessage(PROGRESS_HIDE);
					// The handler handles messages in order, so the spinner is dismissed before
					// the failure toast appears.
					handler.sendEmptyMessage(EDIT_FAIL);
				}
			} else {
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(EDIT_FAIL);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This show is posted before doInBackground starts, so it is queued ahead of the
			// PROGRESS_HIDE sent from onPostExecute, and dismissDialog never runs for a dialog not
			// yet shown.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			this.autoGraph=params[0];
			// Runs on a worker thread; its boolean alone picks the branch in onPostExecute.
			boolean isCheck = new Accent().setAutograph(currentUser, autoGraph);
			return isCheck;
		}

	}

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch dialogs and toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW:
				UserInfoEdSign.this.showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				UserInfoEdSign.this.dismissDialog(PROGRESS_DLG);
				break;
			case EDIT_FAIL:
				Toast.makeText(getApplicationContext(), "设置失败，请重试",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
