/*
 * Shows one friend's profile and lets the user message, star or delete that friend. onCreate reads
 * the friend id from the intent, loads that user's record and star state, and wires the header
 * buttons. onResume draws the fields each time the screen returns. The lazily built menu popup and
 * the student-deletion confirmation popup start the UpdateImportant and DelFriend background
 * tasks. Those tasks post PROGRESS_SHOW, PROGRESS_HIDE and MODI_FAIL to the handler, which shows
 * or hides the shared progress dialog and the failure toast.
 */
package com.ralrero.practice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.FaceConversionUtil;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.ContactDataUtil;
import com.ralrero.practice.util.PopupWindowUtil;
import com.ralrero.practice.util.StringHelper;

/*
 * 查看好友详细信息页面
 */
public class ContactUserDetail extends Activity {
	private Button bt_contact_userinfo_back; // 返回按钮
	private ImageButton bt_contact_userinfo_detail;// 更多
	private Button bt_contact_userinfo_btn;// 发消息按钮
	private ImageView iv_contact_userinfo;// 头像
	private TextView tv_contact_username;// 好友真实姓名
	private TextView tv_contact_usernum;// 好友学号或工号
	private TextView tv_contact_school;// 好友学校
	private TextView tv_contact_autograph;// 好友签名

	private RelativeLayout rl_userinfo_more;// 学号下面的条
	private TextView tv_contact_class;// 班级
	private TextView tv_contact_teacher;// 导师
	private TextView tv_contact_company;// 职务
	/**
	 * Loaded once in onCreate from friendId and read again on every onResume.
	 */
	private UserInfo userDetail;
	private String currentUser;
	private String friendId;

	/**
	 * Dialog id that onCreateDialog recognises; showDialog and dismissDialog in the handler both
	 * use it.
	 */
	private final int PROGRESS_DLG = 2000;// 进度条
	/**
	 * Built on the first tap of the more button; once it is non-null, popupContactShow has already
	 * assigned and wired the star, delete and cancel buttons.
	 */
	private PopupWindow popupWin = null;
	// 标星好友button
	private Button bt_contact_star;
	// 删除好友
	private Button bt_contact_delete;
	// 取消操作
	private Button bt_contact_cancel;
	// 星级好友
	private TextView tv_contact_star;
	// 是否标注
	private boolean isImportant = false;

	// 删除学生
	private PopupWindow popDelStudent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_userinfo);

		// The static current id can be empty, so it is refilled from the "sp_practice"
		// preferences; if that key is missing too it becomes "".
		if (!StringHelper.isText(CommonDBO.currentId)) {
			CommonDBO.currentId = getSharedPreferences("sp_practice",
					Context.MODE_PRIVATE).getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;

		bt_contact_userinfo_back = (Button) findViewById(R.id.bt_contact_userinfo_back);
		bt_contact_userinfo_btn = (Button) findViewById(R.id.bt_contact_userinfo_btn);
		bt_contact_userinfo_detail = (ImageButton) findViewById(R.id.bt_contact_userinfo_detail);

		iv_contact_userinfo = (ImageView) findViewById(R.id.iv_contact_userinfo);

		tv_contact_username = (TextView) findViewById(R.id.tv_contact_username);
		tv_contact_usernum = (TextView) findViewById(R.id.tv_contact_usernum);
		tv_contact_school = (TextView) findViewById(R.id.tv_contact_school);
		tv_contact_autograph = (TextView) findViewById(R.id.tv_contact_autograph);
		tv_contact_star = (TextView) findViewById(R.id.tv_contact_star);

		rl_userinfo_more = (RelativeLayout) findViewById(R.id.rl_userinfo_more);
		tv_contact_teacher = (TextView) findViewById(R.id.tv_contact_teacher);
		tv_contact_class = (TextView) findViewById(R.id.tv_contact_class);
		tv_contact_company = (TextView) findViewById(R.id.tv_contact_company);

		// 从intent中获取用户id
		friendId = getIntent()
				.getStringExtra(DBOperationDB.TABLE_USER_USERID);
		// friendId comes from the intent extra keyed by the user-id column name and is the key for
		// every later lookup, toggle and delete on this screen.
		userDetail = CommonDBO.getUserInfo(friendId);

		// Seeds the local star flag that the menu label and the UpdateImportant toggle both read.
		isImportant = ContactDataUtil.isStarFriend(currentUser, friendId);

		bt_contact_userinfo_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_contact_userinfo_detail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A later tap toggles the existing popup instead of inflating it again, so the
				// listeners set in popupContactShow are attached only once.
				if (popupWin != null) {
					if (popupWin.isShowing()) {
						popupWin.dismiss();
					} else {
						// isImportant may have changed since the popup was last shown, so the star
						// label is recomputed before it is shown again.
						if (isImportant) {
							bt_contact_star.setText("取消星级好友");
						} else {
							bt_contact_star.setText("标为星级好友");
						}
						popupWin.showAtLocation(
								(View) findViewById(R.id.rl_contact_userinfo_header),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				} else {
					// 菜单块布局
					View pop_contact_detail = LayoutInflater.from(
							ContactUserDetail.this).inflate(
							R.layout.popup_contact_detail, null);
					popupWin = PopupWindowUtil.getPopupWindow(popupWin,
							pop_contact_detail);
					// 全部屏幕中位置
					popupWin.showAtLocation(
							(View) findViewById(R.id.rl_contact_userinfo_header),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					// The buttons are wired after the popup is shown; this is the only place
					// popupContactShow is called.
					popupContactShow(pop_contact_detail);
				}
			}

		});

		bt_contact_userinfo_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactUserDetail.this,
						ChattingActivity.class);
				// 加载表情信息
				new Runnable() {
					@Override
					public void run() {
						FaceConversionUtil.getInstace().getFileText(
								ContactUserDetail.this);
					}
				}.run();
				// The chat screen gets the friend id, a single-chat type and this class name as
				// the calling activity.
				intent.putExtra("contact", friendId);
				intent.putExtra("chatType", "single");
				intent.putExtra("activity", ContactUserDetail.class.getName());
				startActivity(intent);
				// This screen closes, so going back from the chat does not return here.
				finish();
			}
		});
	}

	/**
	 * Only PROGRESS_DLG produces a dialog; any other id returns null.
	 */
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

	@Override
	protected void onDestroy() {
		// Dropping the popup references means a recreated activity builds its popups again.
		popDelStudent = null;
		popupWin = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// getIsTeacher is a string, so only "true" in any case counts as a teacher; any other
		// value takes the student branch and shows the class, tutor and company row.
		if (Boolean.parseBoolean(userDetail.getIsTeacher())) {
			rl_userinfo_more.setVisibility(View.GONE);
			tv_contact_usernum.setText("工号：" + userDetail.getUserId());
		} else {
			rl_userinfo_more.setVisibility(View.VISIBLE);
			tv_contact_usernum.setText("学号：" + userDetail.getUserId());
			tv_contact_class.setText(userDetail.getClassName());
			tv_contact_teacher.setText(userDetail.getTeacherName());
			tv_contact_company.setText(userDetail.getCompany());
		}

		// On the user's own profile the more and message buttons are hidden, so no star or delete
		// actions can start for yourself.
		if (currentUser.equals(friendId)) {
			bt_contact_userinfo_detail.setVisibility(View.GONE);
			bt_contact_userinfo_btn.setVisibility(View.GONE);
		} else {
			bt_contact_userinfo_detail.setVisibility(View.VISIBLE);
			bt_contact_userinfo_btn.setVisibility(View.VISIBLE);
		}

		Accent.setImage(iv_contact_userinfo, userDetail.getSmallImage(),
				R.drawable.default_user_head);
		tv_contact_username.setText(userDetail.getTrueName());
		tv_contact_school.setText(userDetail.getSchoolName());
		tv_contact_autograph.setText(userDetail.getAutograph());
		// The star badge is read again from ContactDataUtil on each resume rather than from
		// isImportant.
		if (ContactDataUtil.isStarFriend(currentUser, friendId)) {
			tv_contact_star.setVisibility(View.VISIBLE);
		} else {
			tv_contact_star.setVisibility(View.GONE);
		}
		super.onResume();
	}

	/**
	 * Finds the three menu buttons in the inflated popup and attaches their actions; the star
	 * button is also stored in a field so the refresh branch in onCreate can relabel it.
	 */
	private void popupContactShow(View popWinView) {
		bt_contact_star = (Button) popWinView.findViewById(R.id.bt_contact_star);
		bt_contact_delete = (Button) popWinView
				.findViewById(R.id.bt_contact_delete);
		bt_contact_cancel = (Button) popWinView
				.findViewById(R.id.bt_contact_cancel);

		if (isImportant) {
			bt_contact_star.setText("取消星级好友");
		} else {
			bt_contact_star.setText("标为星级好友");
		}

		bt_contact_star.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWin.dismiss();
				// The flag is flipped before the request; UpdateImportant receives the new value
				// and restores the old one if the server call fails.
				isImportant = !isImportant;
				new UpdateImportant().execute(isImportant);
			}
		});

		bt_contact_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting your own teacher is refused with a toast; a student of yours needs
				// confirmation first; any other friend is deleted at once.
				if (CommonDBO.isMyTeacher(currentUser, friendId)) {
					Toast.makeText(ContactUserDetail.this, "请勿删除导师",
							Toast.LENGTH_SHORT).show();
				} else {
					// 删除好友的时候在本地及服务器删除
					if (CommonDBO.isMyStudent(currentUser, friendId)) {
						showPopWin(friendId);
					} else {
						new DelFriend().execute(friendId);
					}
				}
				// The menu is dismissed in all three branches, including after the refusal toast.
				popupWin.dismiss();
			}
		});

		bt_contact_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWin.dismiss();
			}
		});
	}

	/**
	 * Lazily builds the centred confirmation popup, like popupWin: the first call inflates and
	 * wires it, later calls toggle it.
	 */
	private void showPopWin(final String friendId) {
		if (popDelStudent != null) {
			if (popDelStudent.isShowing()) {
				popDelStudent.dismiss();
			} else {
				popDelStudent.showAtLocation(
						(View) findViewById(R.id.rl_contact_userinfo_header),
						Gravity.CENTER, 0, 0);
			}
		} else {
			View pop_view = LayoutInflater.from(ContactUserDetail.this).inflate(
					R.layout.popup_normal, null);
			popDelStudent = PopupWindowUtil
					.getPopupWindow(popDelStudent, pop_view);
			popDelStudent.showAtLocation(
					(View) findViewById(R.id.rl_contact_userinfo_header),
					Gravity.CENTER, 0, 0);

			TextView tv_normal_label = (TextView) pop_view
					.findViewById(R.id.tv_normal_label);
			tv_normal_label.setText("该好友为您指导的学生，删除后将同时从师生圈内移出。");

			Button bt_normal_ok = (Button) pop_view
					.findViewById(R.id.bt_normal_ok);
			bt_normal_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The parameter friendId captured here is the same id passed in from the
					// delete button.
					new DelFriend().execute(friendId);
					popDelStudent.dismiss();
				}
			});

			Button bt_normal_cancel = (Button) pop_view
					.findViewById(R.id.bt_normal_cancel);
			bt_normal_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popDelStudent.dismiss();
				}
			});
		}
	}

	/**
	 * Handler message codes; the tasks send these from their callbacks so that dialogs and toasts
	 * are handled in one place.
	 */
	private final int MODI_FAIL = 1001;
	private final int PROGRESS_SHOW = 1002;
	private final int PROGRESS_HIDE = 1003;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MODI_FAIL:
				Toast.makeText(getApplicationContext(), "修改失败，请重试",
						Toast.LENGTH_SHORT).show();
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

	// 删除好友
	private class DelFriend extends AsyncTask<String, Void, Boolean> {
		/**
		 * This field shadows the activity's friendId and is set from params[0] in doInBackground.
		 */
		private String friendId;

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isDeleted = false;
			friendId = params[0];
			// Only when the current user is a teacher and this friend's teacher is the current
			// user is the friend also removed from the teacher group on the server; the local
			// group entry and student note are cleared only if that removal succeeds.
			if (CommonDBO.isUserTeacher(currentUser)
					&& CommonDBO.isMyTeacher(friendId, currentUser)) {
				isDeleted = new Accent().DelFriend(currentUser, friendId);
				if (isDeleted) {
					String groupid = CommonDBO.myTeacherGroup(friendId,
							currentUser);
					boolean isDel = new Accent().DelUserInGroup(friendId,
							groupid);
					if (isDel) {
						// 本地删除师生圈列表
						CommonDBO.deleteFromGroup(groupid, friendId);
						CommonDBO.deleteStuNote(currentUser, friendId);
					}
				}
			} else {
				isDeleted = new Accent().DelFriend(currentUser, friendId);
			}
			return isDeleted;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The progress dialog is hidden on both outcomes; on failure the screen stays open and
			// no message is shown.
			handler.sendEmptyMessage(PROGRESS_HIDE);
			if (result) {
				// 本地删除好友
				CommonDBO.deleteFriend(currentUser, friendId);
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
	}

	private class UpdateImportant extends AsyncTask<Boolean, Void, Boolean> {
		/**
		 * Holds the value that was sent, so onPostExecute can write it locally or revert
		 * isImportant to its opposite.
		 */
		private boolean important;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			important = params[0];
			boolean isSubmit = new Accent().updateIsImportant(currentUser,
					friendId, important);
			return isSubmit;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// After the server accepts the change, the friends row for this user and friend
				// pair is updated in the local database, and the badge changes only if that update
				// succeeds.
				DBBaseOperation dbs = new DBBaseOperation(
						DBOperationDB.DBNAME);
				// 单引号转义，防止SQL注入
				String updateSql = "update friends"
						+ " set " + DBOperationDB.TABLE_FRIEND_ISIMPORTANT
						+ " = '" + important + "' where "
						+ DBOperationDB.TABLE_FRIEND_USER + " = '"
						+ String.valueOf(currentUser).replace("'", "''") + "' and "
						+ DBOperationDB.TABLE_FRIEND_FRIID + " = '"
						+ String.valueOf(friendId).replace("'", "''")
						+ "'";
				boolean isUpdate = dbs.update(updateSql);
				dbs.closeDb();
				if (isUpdate) {
					if (important) {
						tv_contact_star.setVisibility(View.VISIBLE);
					} else {
						tv_contact_star.setVisibility(View.GONE);
					}
				}
			} else {
				// The flag flipped before the request goes back to the stored state.
				isImportant = !important;
				handler.sendEmptyMessage(MODI_FAIL);
			}
			// Sent after either branch, so the progress dialog shown in onPreExecute is always
			// dismissed.
			handler.sendEmptyMessage(PROGRESS_HIDE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
	}
}
