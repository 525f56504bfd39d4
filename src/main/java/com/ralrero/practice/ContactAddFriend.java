/*
 * Looks up a user by the typed student number or phone number. The find button starts
 * SearchFriend, whose result opens ContactUserDetail for someone already a friend of
 * CommonDBO.currentId and ContactFindDetail for anyone else. A toast is shown when nobody is
 * found. The progress dialog is shown and hidden through handler messages sent around the
 * background search.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;

public class ContactAddFriend extends Activity {
	private Button bt_contact_addfriend_back, bt_contact_addfriend_find;
	private EditText et_contact_addfriend_num;
	/**
	 * PROGRESS_DLG is a dialog id for showDialog; the other three are message codes for handler
	 * and must differ from each other.
	 */
	private final int PROGRESS_DLG = 2000; // 显示滚动条
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;
	private final int NO_THIS_MAN = 1001;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_add_friend);
		bt_contact_addfriend_back = (Button) findViewById(R.id.bt_contact_addfriend_back);
		bt_contact_addfriend_find = (Button) findViewById(R.id.bt_contact_addfriend_find);
		et_contact_addfriend_num = (EditText) findViewById(R.id.et_contact_add_num);
		
		EditTextUtil.panOut(et_contact_addfriend_num);

		bt_contact_addfriend_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_contact_addfriend_find.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = et_contact_addfriend_num.getText().toString().trim();
				if (!StringHelper.isText(number)) {
					Toast.makeText(getApplicationContext(), "学号/手机号不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				new SearchFriend().execute(number);

			}
		});

		findViewById(R.id.layout_contact_addfriend).setOnTouchListener(new View.OnTouchListener() {

			// Returning false leaves the touch unconsumed, so the layout's own touch handling
			// still runs after the keyboard is hidden.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EditTextUtil.hideInput(ContactAddFriend.this);
				return false;
			}
		});
	}

	/**
	 * Only PROGRESS_DLG produces a dialog; showDialog builds it here the first time and reuses it
	 * afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;

		default:
			break;
		}

		return dialog;
	}

	private class SearchFriend extends AsyncTask<String, Void, UserInfo> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The handler handles messages in the order they were sent, so this PROGRESS_SHOW is
			// handled before the PROGRESS_HIDE from onPostExecute, which dismissDialog needs.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected UserInfo doInBackground(String... params) {
			String number = params[0];
			Accent accent = new Accent();
			// Runs off the main thread; a null result means no user was found.
			return accent.searchFriend(number);
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			if (result != null) {
				boolean isExist = CommonDBO.isFriendExist(CommonDBO.currentId, result.getUserId());
				// The two screens take the id differently: ContactUserDetail under the key
				// DBOperationDB.TABLE_USER_USERID, and ContactFindDetail as userId inside a
				// bundle.
				if (isExist) {
					Intent detailIntent = new Intent(ContactAddFriend.this, ContactUserDetail.class);
					detailIntent.putExtra(DBOperationDB.TABLE_USER_USERID, result.getUserId());
					ContactAddFriend.this.startActivity(detailIntent);
				} else {
					Intent findIntent = new Intent(ContactAddFriend.this, ContactFindDetail.class);
					Bundle bundle = new Bundle();
					bundle.putString("userId", result.getUserId());
					findIntent.putExtras(bundle);
					ContactAddFriend.this.startActivity(findIntent);
				}
			} else {
				handler.sendEmptyMessage(NO_THIS_MAN);
			}

			// Sent in both outcomes, so the dialog is dismissed whether or not a user was found.
			handler.sendEmptyMessage(PROGRESS_HIDE);
		}
	}

	// 定义 handler代理
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NO_THIS_MAN:
				Toast.makeText(getApplicationContext(), "暂无此人，请查看学号或手机号是否正确", Toast.LENGTH_SHORT).show();
				break;
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				dismissDialog(PROGRESS_DLG);
				break;
			default:
				break;
			}
		}
	};
}
