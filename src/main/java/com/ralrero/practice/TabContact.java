/*
 * Shows the current user's contacts (a new-friend header row, then the stars, groups and friends
 * that ContactAdapter lays out) with a name search, a letter index bar and long-press deletion.
 * The user id comes from CommonDBO.currentId, falling back to shared preferences, and is kept
 * across saved instance state. Each onResume starts GetContact to download the friend list; on
 * success it posts UI_REFRESH to uiHandler, which reloads and sorts friends from the local store,
 * rebuilds the letter index and refreshes the adapter. Deleting a friend and opening a group run
 * as AsyncTasks that show and hide a progress dialog through uiHandler messages. The letter
 * overlay is added to the WindowManager during initView and removed in onDestroy.
 */
package com.ralrero.practice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.adapter.ContactAdapter;
import com.ralrero.practice.adapter.ContactFriendAdapter;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.AlphaIndex;
import com.ralrero.practice.ui.AlphaIndex.OnTouchingLetterChangedListener;
import com.ralrero.practice.ui.BaseActivity;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.ContactDataUtil;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.LetterIndexUtil;
import com.ralrero.practice.util.PopupWindowUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class TabContact extends BaseActivity {

	private LayoutInflater flater;
	private ListView lv_contact, lv_contact_search;
	/**
	 * friends is the sorted full list shared by the adapter, the search filter and the letter
	 * index; searchData is the filtered subset shown by lv_contact_search, cleared and refilled in
	 * place rather than replaced.
	 */
	private ArrayList<UserInfo> friends, searchData;
	private String currentUser, searchKey;

	private EditText et_search;
	private ImageView iv_search_del;
	private ContactAdapter adapter;
	private ContactFriendAdapter searchAdapter;
	private RelativeLayout rl_contact_newfriend;
	private TextView tv_newfriend_count;// 新的朋友个数

	private int newCount;

	private final int UI_REFRESH = 2000;
	private ImageButton ib_contact_add;
	private AlphaIndex contactIndex;
	private Handler handler;
	/**
	 * Maps a first letter to the index in friends where that letter's run starts.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private WindowManager windowManager;
	/**
	 * Parallel to friends: only indices that start a new letter hold it, the rest stay null.
	 */
	private String[] sections;
	private FirstLetterHider firstLetterHider;
	private TextView firstLetter;

	/**
	 * PROGRESS_DLG is the dialog id used with showDialog and dismissDialog; the other three are
	 * uiHandler message codes.
	 */
	private final int PROGRESS_DLG = 2001, PROGRESS_SHOW = 2002,
			PROGRESS_HIDE = 2003, LOAD_FAIL = 2004;

	private PopupWindow popDelFriend = null;
	// 删除弹窗当前对应的好友及提示文字
	private UserInfo popDelUser;
	private TextView tv_popDelLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_contact);
		// When the static id holds no text, it is read back from "current_id" in the "sp_practice"
		// preferences, defaulting to an empty string.
		if (!StringHelper.isText(CommonDBO.currentId)) {
			SharedPreferences sp = getSharedPreferences("sp_practice",
					MODE_PRIVATE);
			CommonDBO.currentId = sp.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;

		// initView must run first: it creates the list views and flater, which initData hands to
		// both adapters.
		initView();
		initData();
	}

	private void initData() {
		searchData = new ArrayList<UserInfo>();
		searchAdapter = new ContactFriendAdapter(searchData, flater);
		lv_contact_search.setAdapter(searchAdapter);

		friends = ContactDataUtil.getMyFriend(currentUser);
		// Sorting is skipped for an empty list.
		if (friends.size() > 0)
			friends = FileUtil.sortName(friends);
		adapter = new ContactAdapter(friends, flater);
		lv_contact.setAdapter(adapter);
	}

	private void initView() {

		ib_contact_add = (ImageButton) findViewById(R.id.ib_contact_add);

		lv_contact = (ListView) findViewById(R.id.lv_contact);
		lv_contact_search = (ListView) findViewById(R.id.lv_contact_search);

		et_search = (EditText) findViewById(R.id.et_search);
		iv_search_del = (ImageView) findViewById(R.id.iv_search_del);
		EditTextUtil.setEditTextClear(et_search, iv_search_del);
		et_search.addTextChangedListener(watcher);

		// The new-friend row is a list header, so it takes position 0 of lv_contact and shifts
		// every adapter position by one.
		rl_contact_newfriend = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.contact_newfriend_row, null);
		tv_newfriend_count = (TextView) rl_contact_newfriend
				.findViewById(R.id.tv_newfriend_count);
		rl_contact_newfriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TabContact.this,
						ContactNewFriend.class);
				// The badge is hidden and the stored new-friend count cleared before
				// ContactNewFriend opens.
				tv_newfriend_count.setVisibility(View.GONE);
				CommonDBO.clearNewCount(currentUser);
				startActivity(intent);
			}
		});
		lv_contact.addHeaderView(rl_contact_newfriend);

		ib_contact_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent addFriendIntent = new Intent(TabContact.this,
						ContactAddFriend.class);
				startActivity(addFriendIntent);
			}
		});

		lv_contact.setOnItemClickListener(itemClick);
		lv_contact_search.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent infoIntent = new Intent(TabContact.this, ContactUserDetail.class);
				// Positions map straight into searchData because the search list has no header.
				infoIntent.putExtra(DBOperationDB.TABLE_USER_USERID, searchData.get(position).getUserId());
				startActivity(infoIntent);
			}
		});
		lv_contact.setOnItemLongClickListener(itemLongClick);

		contactIndex = (AlphaIndex) findViewById(R.id.contact_index);
		contactIndex
				.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// Letters no friend starts with are ignored, so touching them leaves the
						// list where it is.
						if (alphaIndexer.get(s) != null) {
							int position = alphaIndexer.get(s);
							// The list shows the header, the stars and the groups before the friends.
							lv_contact.setSelection(position + lv_contact.getHeaderViewsCount()
									+ adapter.getStarCount() + adapter.getGroupCount());
							// position is the friend index that starts this letter's run, which is
							// exactly where sections holds the letter.
							firstLetter.setText(sections[position]);
							firstLetter.setVisibility(View.VISIBLE);
							// Removing the pending hider before reposting restarts the 1.5 second
							// timer, so the overlay stays up while the finger keeps moving over
							// letters.
							handler.removeCallbacks(firstLetterHider);
							handler.postDelayed(firstLetterHider, 1500);
						}
					}
				});

		handler = new Handler();
		firstLetterHider = new FirstLetterHider();
		initFirstLetter();

		// Assigned at the end of initView, before initData passes it to the adapters.
		flater = LayoutInflater.from(getApplicationContext());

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

	@Override
	protected void onResume() {
		// The download runs on every resume; the filter below works on the current friends, before
		// the download replaces them.
		new GetContact().execute();

		searchKey = et_search.getText().toString().trim();
		// Re-applies the search text still in et_search with the same substring match on true
		// names as the watcher; String.contains is case-sensitive, so key "li" does not match
		// "Li".
		if (!StringHelper.isText(searchKey)) {
			lv_contact_search.setVisibility(View.GONE);
			lv_contact.setVisibility(View.VISIBLE);
		} else {
			searchData.clear();
			lv_contact_search.setVisibility(View.VISIBLE);
			lv_contact.setVisibility(View.GONE);

			for (int i = 0; i < friends.size(); i++) {
				String value = friends.get(i).getTrueName();
				if (value.contains(searchKey)) {
					searchData.add(friends.get(i));
				}
			}
		}
		// searchAdapter is built in initData during onCreate, before the first onResume.
		if (searchAdapter != null)
			searchAdapter.update(searchData);

		// The badge shows the count from the local store and is hidden when it is zero or less.
		newCount = CommonDBO.countNewFriend(currentUser);
		if (newCount > 0) {
			tv_newfriend_count.setVisibility(View.VISIBLE);
			tv_newfriend_count.setText(newCount + "");
		} else {
			tv_newfriend_count.setVisibility(View.GONE);
		}

		// Rebuilt on every resume from the current friends; UI_REFRESH rebuilds it again after a
		// download.
		initAlphaIndex();

		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the id set in onCreate with the one saved under "userId".
		currentUser = savedInstanceState.getString("userId");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("userId", currentUser);
	}

	private TextWatcher watcher = new TextWatcher() {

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
			String key = et_search.getText().toString().trim();
			if (!StringHelper.isText(key)) {
				searchData.clear();
				lv_contact.setVisibility(View.VISIBLE);
				lv_contact_search.setVisibility(View.GONE);
			} else {

				lv_contact.setVisibility(View.GONE);
				lv_contact_search.setVisibility(View.VISIBLE);

				searchData.clear();
				for (int i = 0; i < friends.size(); i++) {
					String value = friends.get(i).getTrueName();
					if (value.contains(key)) {
						searchData.add(friends.get(i));
					}
				}
			}
			searchAdapter.update(searchData);
		}
	};

	private OnItemClickListener itemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Subtracting one skips the header; adapter positions run stars, then groups, then
			// friends. With 2 stars and 3 groups, pos 2 to 4 are groups and pos 5 onward are
			// friends.
			int pos = position - 1;
			int starCount = adapter.getStarCount();
			int groupEnd = adapter.getStarCount() + adapter.getGroupCount();
			Intent infoIntent;
			if (pos >= starCount && pos < groupEnd) {
				ContactGroup group = (ContactGroup) adapter.getItem(pos);
				// Group data is fetched in the background before ContactGroupInfo opens.
				new GroupUserData().execute(group.getGroupId());
			} else {
				infoIntent = new Intent(TabContact.this, ContactUserDetail.class);
				UserInfo user = (UserInfo) adapter.getItem(pos);
				infoIntent.putExtra(DBOperationDB.TABLE_USER_USERID,
						user.getUserId());
				startActivity(infoIntent);
			}

		}
	};

	private OnItemLongClickListener itemLongClick = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The new-friend header row has no item behind it.
			if (position < lv_contact.getHeaderViewsCount())
				return false;
			// The header was excluded above, so pos is at least 0.
			int pos = position - 1;
			boolean sign = true;
			// Only lv_contact is handled; any other parent keeps sign true.
			switch (parent.getId()) {
			case R.id.lv_contact:
				int starCount = adapter.getStarCount();
				int groupEnd = adapter.getStarCount()
						+ adapter.getGroupCount();
				if (pos >= starCount && pos < groupEnd) {
					Intent chatGroupintent = new Intent(TabContact.this,
							ContactGroupInfo.class);
					ContactGroup group = (ContactGroup) adapter.getItem(pos);
					chatGroupintent.putExtra(DBOperationDB.TABLE_GROUP_ID,
							group.getGroupId());
					startActivity(chatGroupintent);
				} else {
					UserInfo user = (UserInfo) adapter.getItem(pos);
					// Long-pressing one's own entry returns false, leaving the event unconsumed.
					if (user.getUserId().equals(currentUser))
						sign = false;
					else {
						String friendId = user.getUserId();
						// The warning text depends on whether the friend is the current user's
						// student.
						boolean stu = CommonDBO.isMyStudent(currentUser,
								friendId);
						if (stu) {
							showPopWinWarn(user, "该好友为您指导的学生，删除后将同时从师生圈内移出。");
						} else {
							showPopWinWarn(user, "确定删除该好友？");
						}

					}
				}
				break;
			}
			// Returning true consumes the long press so no item click follows it.
			return sign;
		}
	};

	/**
	 * The popup is built once and reused; popDelUser is set on every call because the OK listener,
	 * attached only at first build, reads it. If the popup is already showing, this call only
	 * dismisses it and shows no new message.
	 */
	private void showPopWinWarn(final UserInfo user, String message) {
		popDelUser = user;
		if (popDelFriend != null) {
			if (popDelFriend.isShowing())
				popDelFriend.dismiss();
			else {
				// The label captured at first build receives the new message.
				tv_popDelLabel.setText(message);
				popDelFriend.showAtLocation((View) findViewById(R.id.rl_contact_header),
						Gravity.CENTER, 0, 0);
			}
		} else {
			View pop_view = LayoutInflater.from(this).inflate(
					R.layout.popup_normal, null);
			popDelFriend = PopupWindowUtil.getPopupWindow(popDelFriend,
					pop_view);

			popDelFriend.showAtLocation((View) findViewById(R.id.rl_contact_header),
					Gravity.CENTER, 0, 0);

			TextView tv_normal_label = (TextView) pop_view
					.findViewById(R.id.tv_normal_label);
			tv_normal_label.setText(message);
			tv_popDelLabel = tv_normal_label;

			Button bt_normal_ok = (Button) pop_view
					.findViewById(R.id.bt_normal_ok);
			bt_normal_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The current user's teachers are refused with a toast; any other friend is
					// deleted through DeleteFriend, and the popup closes either way.
					boolean isTeacher = CommonDBO.isMyTeacher(currentUser,
							popDelUser.getUserId());
					if (isTeacher)
						Toast.makeText(TabContact.this, "请勿删除导师", Toast.LENGTH_SHORT)
								.show();
					else
						new DeleteFriend(popDelUser.getUserId()).execute();
					popDelFriend.dismiss();
				}
			});
			Button bt_normal_cancel = (Button) pop_view
					.findViewById(R.id.bt_normal_cancel);
			bt_normal_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popDelFriend.dismiss();
				}
			});
		}

	}

	private void initFirstLetter() {
		// Inflated without a parent because it is added straight to the window.
		firstLetter = (TextView) LayoutInflater.from(this).inflate(
				R.layout.contact_overlay, null);
		firstLetter.setVisibility(View.INVISIBLE);

		// The overlay window takes no touches or focus, so the list and index bar keep receiving
		// input beneath it; it starts invisible.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		windowManager.addView(firstLetter, lp);
	}

	private void initAlphaIndex() {
		// friends must already be sorted by name so each letter forms one run; letters A, A, B, B,
		// B give alphaIndexer {A=0, B=2} and sections [A, null, B, null, null]. A letter
		// reappearing in a later run would be overwritten with the later index.
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[friends.size()];
		for (int i = 0; i < friends.size(); i++) {
			String currentStr = LetterIndexUtil.getAlpha(friends.get(i)
					.getTrueName());
			// The first friend is compared against an empty string.
			String previousStr = (i - 1) >= 0 ? LetterIndexUtil
					.getAlpha(friends.get(i - 1).getTrueName()) : "";
			if (!previousStr.equals(currentStr)) {
				alphaIndexer.put(currentStr, i);
				sections[i] = currentStr;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The popup is dismissed and dropped, and the overlay is removed from the window manager
		// it was added to in initFirstLetter.
		if (popDelFriend != null && popDelFriend.isShowing())
			popDelFriend.dismiss();
		popDelFriend = null;
		windowManager.removeView(firstLetter);
	}

	/**
	 * Built during construction on the main thread, so it uses that thread's looper and
	 * GetContact's messages from doInBackground are handled on the UI thread.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_REFRESH:
				// Reloads and re-sorts the friends from the local store, and rebuilds alphaIndexer on
				// the same list.
				friends = ContactDataUtil.getMyFriend(currentUser);
				friends = FileUtil.sortName(friends);
				initAlphaIndex();

				// Stars and friends are both refreshed from the same reloaded list; groups are
				// reloaded by the adapter itself.
				adapter.updateStars(friends);
				adapter.updateAllFriends(friends);
				adapter.updateGroup();
				adapter.notifyDataSetChanged();
				break;
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				// Pairs with the showDialog sent from a task's onPreExecute.
				dismissDialog(PROGRESS_DLG);
				break;
			case LOAD_FAIL:
				Toast.makeText(getApplicationContext(), "下载失败",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * Posted 1500 ms after the last letter touch to hide the overlay.
	 */
	private class FirstLetterHider implements Runnable {

		@Override
		public void run() {
			firstLetter.setVisibility(View.GONE);
		}

	}

	/**
	 * Deletes one friend on the server and, on success, in the local store, with the progress
	 * dialog shown meanwhile.
	 */
	private class DeleteFriend extends AsyncTask<String, String, Boolean> {

		private String friendId;

		public DeleteFriend(String friend) {
			friendId = friend;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			uiHandler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isDeleted;
			// When the current user is a teacher and is this friend's teacher, a successful server
			// deletion is followed by removing the friend from that teacher's group on the server
			// and, if that succeeds, from the local group and the student note. Otherwise only the
			// friendship is deleted.
			boolean isTeacher = CommonDBO.isUserTeacher(currentUser);
			boolean myTeacher = isTeacher
					&& CommonDBO.isMyTeacher(friendId, currentUser);

			if (isTeacher && myTeacher) {
				isDeleted = new Accent().DelFriend(currentUser, friendId);
				if (isDeleted) {
					String groupid = CommonDBO
							.myTeacherGroup(friendId, currentUser);
					boolean isDel = new Accent().DelUserInGroup(friendId,
							groupid);
					if (isDel) {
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
			// The local friend row is removed only when the server deletion succeeded, then
			// UI_REFRESH reloads the list; the progress dialog is hidden in both cases.
			if (result) {
				CommonDBO.deleteFriend(currentUser, friendId);
				uiHandler.sendEmptyMessage(UI_REFRESH);
			}
			uiHandler.sendEmptyMessage(PROGRESS_HIDE);
		}
	}

	private class GroupUserData extends AsyncTask<String, Void, Void> {

		private String groupId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			uiHandler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected Void doInBackground(String... params) {
			// Kept in a field so onPostExecute can pass it to ContactGroupInfo.
			groupId = params[0];
			new Accent().loadingGroupData(groupId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			uiHandler.sendEmptyMessage(PROGRESS_HIDE);

			// The group screen opens once loading returns, with the progress dialog already
			// dismissed.
			Intent chatGroupintent = new Intent(TabContact.this,
					ContactGroupInfo.class);
			chatGroupintent.putExtra(DBOperationDB.TABLE_GROUP_ID, groupId);
			startActivity(chatGroupintent);
		}

	}

	private class GetContact extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// The result is reported through uiHandler messages, which do the UI work on the main
			// thread.
			boolean isDown = new Accent().getFriendList(currentUser);
			if (isDown) {
				uiHandler.sendEmptyMessage(UI_REFRESH);
			} else {
				uiHandler.sendEmptyMessage(LOAD_FAIL);
			}
			return isDown;
		}

	}
}
