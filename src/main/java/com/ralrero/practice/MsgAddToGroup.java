/*
 * Lets the user pick friends who are not yet in a group and add them to it. The picking happens in
 * a lettered list, and the adding runs as a background remote call whose successes are also
 * written to the local database. The group id comes from the intent, and onResume reloads the
 * candidates and rebuilds the letter index. Row taps toggle ids in choseIds, and the confirm
 * button joins them and starts AddToGroup. AddToGroup reports back only through uiHandler
 * messages, which drive the progress dialog and the toasts and finish with result 5006. A floating
 * overlay shows the touched index letter and hides it 1.5 seconds later.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.adapter.ContactFriendAdapter;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.StuNoteList;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.AlphaIndex;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.ContactDataUtil;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.LetterIndexUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 学生圈管理-班级、学生圈成员添加
 * 
 */
public class MsgAddToGroup extends Activity {

	private ListView lv_choose_contact;
	private ContactFriendAdapter adapter;
	private Button bt_choose_contact_start_chat;

	private ArrayList<UserInfo> myFriends = null;
	private AlphaIndex contactIndex;
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	/**
	 * Has one slot per friend position; only the first position of each letter group is filled and
	 * the rest stay null.
	 */
	private String[] sections;// 存放存在的汉语拼音首字母

	private Button bt_choose_contact_back;

	private Handler handler;

	private TextView firstLetter;
	private WindowManager windowManager;

	private FirstLetterHider firstLetterHider;
	private String groupId;
	private ArrayList<String> choseIds;// 存储选取的好友的Id

	private LayoutInflater flater;

	private ContactGroup groupInfo;
	private String isTeacher;// 我是否是老师
	private String currentUser;
	
	/**
	 * PROGRESS_DLG is the managed dialog id for showDialog and onCreateDialog; the other three are
	 * Message.what codes for uiHandler.
	 */
	private final int PROGRESS_DLG = 2000;
	private final int PROGRESS_SHOW = 2001;
	private final int ADDED_FAIL = 2002;
	private final int ADDED_SUCC = 2003;
	
	/**
	 * Built while the activity is constructed on the main thread, so AddToGroup can post to it
	 * from its worker thread and all UI work still runs on the main thread.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case ADDED_FAIL:
				dismissDialog(PROGRESS_DLG);
				Toast.makeText(getApplicationContext(), "添加失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case ADDED_SUCC:
				dismissDialog(PROGRESS_DLG);
				Bundle bundle = msg.getData();
				// The value lists failed ids, each followed by a comma, e.g. "u1,u2,"; cutting at
				// the last comma gives "u1,u2" for the toast, and an all-success run sends an
				// empty string.
				String addFail = bundle.getString("userId").trim();
				if(StringHelper.isText(addFail)){
					String users = addFail.substring(0, addFail.lastIndexOf(","));
					Toast.makeText(getApplicationContext(), "添加失败："+users, Toast.LENGTH_SHORT).show();
				}
				//添加成功或部分失败
				setResult(5006, getIntent());
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.message_choose_contact);
		// The static current id may hold no text here, so it is read back from the "sp_practice"
		// preferences under "current_id", defaulting to "".
		if(!StringHelper.isText(CommonDBO.currentId)){
			SharedPreferences sharedPreferences = this.getSharedPreferences(
					"sp_practice", MODE_PRIVATE);
			CommonDBO.currentId = sharedPreferences.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;
		lv_choose_contact = (ListView) findViewById(R.id.lv_choose_contact);
		bt_choose_contact_start_chat = (Button) findViewById(R.id.bt_choose_contact_start_chat);
		bt_choose_contact_back = (Button) findViewById(R.id.bt_choose_contact_back);
		
		// Must run before the row listener can fire, because row clicks read groupInfo and
		// choseIds.
		initInfo();
		bt_choose_contact_back.setOnClickListener(clicker);
		bt_choose_contact_start_chat.setOnClickListener(clicker);

		lv_choose_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = lv_choose_contact.getItemAtPosition(position);
				if (obj != null) {

					UserInfo uiChosed = (UserInfo) obj;
					ImageView iv_choose_contact = (ImageView) view.findViewById(R.id.iv_choose_contact);
					
					// A chosen row is unchosen and its id dropped; an unchosen row is chosen only
					// if it passes the teacher check below.
					if (uiChosed.isChoose()) {
						iv_choose_contact.setVisibility(View.VISIBLE);
						iv_choose_contact.setBackgroundResource(R.drawable.cellnotselected);
						uiChosed.setChoose(false);

						if (choseIds.contains(uiChosed.getUserId())) {
							// 移除取消选取的好友Id
							choseIds.remove(uiChosed.getUserId());
						}
					} else {

						String teacherId = uiChosed.getTeacherId();
						String createId = groupInfo.getCreateId();
						// A friend whose teacher id has text and differs from the group creator is
						// refused; e.g. teacherId "t2" with createId "t1" gives the toast and no
						// selection, while an empty teacherId passes.
						if (StringHelper.isText(teacherId) && !teacherId.equals(createId)) {
							Toast.makeText(getApplicationContext(),
									"该学生已添加过其他师生圈，请核实", Toast.LENGTH_SHORT).show();
						} else {
							iv_choose_contact.setVisibility(View.VISIBLE);
							iv_choose_contact.setBackgroundResource(R.drawable.cellblueselected);
							uiChosed.setChoose(true);

							// 添加选取的好友Id
							choseIds.add(uiChosed.getUserId());
						}
					}
				}
				// The confirm button stays clickable only while at least one id is chosen.
				if (choseIds.size() > 0) {
					bt_choose_contact_start_chat
							.setTextColor(getResources().getColor(R.color.col_btn_normal));
					bt_choose_contact_start_chat.setClickable(true);
				} else {
					bt_choose_contact_start_chat
							.setTextColor(getResources().getColor(R.color.col_btn_disable));
					bt_choose_contact_start_chat.setClickable(false);
				}
			}
		});
		contactIndex = (AlphaIndex) this.findViewById(R.id.choose_contact_index);
		contactIndex
				.setOnTouchingLetterChangedListener(new AlphaIndex.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// Letters with no friends have no entry and are ignored; for present
						// letters the position is a group start, so sections[position] is filled.
						if (alphaIndexer.get(s) != null) {
							int position = alphaIndexer.get(s);
							lv_choose_contact.setSelection(position);
							firstLetter.setText(sections[position]);
							firstLetter.setVisibility(View.VISIBLE);
							// 防止重复开启线程
							handler.removeCallbacks(firstLetterHider);
							handler.postDelayed(firstLetterHider, 1500);
						}
					}
				});
		// Both are assigned before onCreate returns, so they exist before any index touch can
		// reach the listener above.
		handler = new Handler();
		firstLetterHider = new FirstLetterHider();

		// Adds the overlay to the window; onDestroy removes it again.
		initFirstLetter();
	}
	
	/**
	 * 
	 * 初始化相关信息
	 * 
	 */
	private void initInfo() {
		// The caller passes the group id under the extra "message".
		groupId = getIntent().getStringExtra("message");
		choseIds = new ArrayList<String>();
		isTeacher = CommonDBO.isTeacher(currentUser);
		groupInfo = CommonDBO.getGroupInfo(groupId);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch(id){
		case PROGRESS_DLG:
			// ProgressDialog.show already shows the dialog; the activity then manages it by id,
			// and any other id returns null.
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		// Each resume starts with the button disabled and reloads friends not yet in the group.
		bt_choose_contact_start_chat
				.setTextColor(getResources().getColor(R.color.col_btn_disable));
		bt_choose_contact_start_chat.setClickable(false);
		myFriends = ContactDataUtil.getUnAddedFri(currentUser, groupId);// 获取尚未添加至当前分组的好友列表
		if (adapter != null) {
			adapter.update(FileUtil.sortName(myFriends));
		} else {
			flater = LayoutInflater.from(getApplicationContext());
			adapter = new ContactFriendAdapter(myFriends, flater);
			adapter.setChooseMode(true);
			lv_choose_contact.setAdapter(adapter);
		}
		// The index is built on the list the adapter shows (sorted in place by it).
		initAlphaIndex();
		super.onResume();
	}

	/**
	 * 
	 * 初始化第一个字母,滚动的时候出现
	 * 
	 */
	private void initFirstLetter() {
		firstLetter = (TextView) LayoutInflater.from(this).inflate(
				R.layout.contact_overlay, null);
		firstLetter.setVisibility(View.INVISIBLE);

		// Not focusable and not touchable, so the overlay never takes touches or key focus from
		// the list below it.
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		windowManager.addView(firstLetter, lp);// 加入自定义Toast
	}

	/**
	 * 
	 * 构造字母索引，用手指触摸右边的拼音快速定位
	 * 
	 */
	private void initAlphaIndex() {
		// myFriends is the adapter's list. Example: letters A, A, B give {A:0, B:2} and sections
		// [A, null, B].
		alphaIndexer = new HashMap<String, Integer>();
		// Rebuilt from scratch on each resume so that positions match the freshly loaded list.
		sections = new String[myFriends.size()];

		for (int i = 0; i < myFriends.size(); i++) {
			// 当前汉语拼音首字母
			String currentStr = LetterIndexUtil.getAlpha(myFriends.get(i)
					.getTrueName());

			// 上一个汉语拼音首字母，如果不存在为空字符串
			String previousStr = (i - 1) >= 0 ? LetterIndexUtil
					.getAlpha(myFriends.get(i - 1).getTrueName()) : "";
			// A group starts where the letter differs from the previous row; if a letter
			// reappeared later, put would move its entry to that later position.
			if (!previousStr.equals(currentStr)) {
				alphaIndexer.put(currentStr, i);
				sections[i] = currentStr;
			}
		}
	}

	/**
	 * 
	 * 隐藏首字母提示
	 * 
	 */
	private class FirstLetterHider implements Runnable {
		@Override
		public void run() {
			// Uses GONE rather than the INVISIBLE set at creation; both keep the overlay from
			// drawing.
			firstLetter.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the addView in initFirstLetter; the overlay is attached to the window manager,
		// not to the activity layout.
		windowManager.removeView(firstLetter);
	}

	private View.OnClickListener clicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_choose_contact_back:// 点击左上角图标，返回上一个页面
				// Clearing the adapter means a later onResume of this instance would build a new
				// one instead of updating.
				adapter = null;
				finish();
				break;
			case R.id.bt_choose_contact_start_chat:// 将选取的好友添加至当前群
				if (choseIds.size() > 0) {
					StringBuilder builder = new StringBuilder();
					// Joins ids with no trailing comma, e.g. ["a","b","c"] gives "a,b,c".
					for (int i = 0; i < choseIds.size(); i++) {
						builder.append(choseIds.get(i));
						if (i < choseIds.size() - 1)
							builder.append(",");
					}
					String userId = builder.toString();
					// The parameter order, joined user ids then group id, is what doInBackground
					// reads as params[0] and params[1].
					new AddToGroup().execute(new String[]{userId, groupId});
				}
				break;
			}
		}
	};
	
	
	
	
	
	/**
	 * 
	 * 异步将选取的好友添加至当前群
	 * 
	 */
	private class AddToGroup extends
			AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String userId = params[0];
			String groupId = params[1];
			// Each returned map is read for "result", "userId" and "weekly"; a null or empty list
			// is reported as ADDED_FAIL.
			ArrayList<HashMap<String, String>> result = new Accent().AddUserToGroup(userId, groupId);
			if (result != null && result.size() > 0) {
				StringBuilder addFail = new StringBuilder();
				for (int i = 0; i < result.size(); i++) {
					String isCheck = result.get(i).get("result");
					// parseBoolean is true only for "true" in any case, so a null or other value
					// counts the user as failed.
					if (Boolean.parseBoolean(isCheck)) {
						String addedUser = result.get(i).get("userId");
						String weekly = result.get(i).get("weekly");
						// For each success: update the student's teacher with the current user's
						// id and name, insert a (groupId, userId) relation row, and add a note row
						// when the current user is a teacher; then close the database.
						DBBaseOperation dbs = new DBBaseOperation(
								DBOperationDB.DBNAME);
						String insert = "insert into relation values(?,?)";
						UserInfo curUser = CommonDBO.getUserInfo(currentUser);
						CommonDBO.updateMyTeacher(addedUser, curUser.getUserId(), curUser.getTrueName());// 更新班级成员至学生个人信息
						// The weekly value must be a decimal integer string, which parseInt
						// requires.
						int weeklyCount = Integer.parseInt(weekly);// 班级的周清数
						dbs.insert(insert, new Object[] { groupId, addedUser });

						// isTeacher is stored as text, so only "true" in any case enables the note
						// row.
						if (Boolean.parseBoolean(isTeacher)) {
							StuNoteList noteList = new StuNoteList();
							noteList.setStudentId(addedUser);
							noteList.setSubmitCount("0");
							noteList.setTeacherId(currentUser);
							noteList.setWeeklyCount("" + weeklyCount);
							dbs.updateNoteInfo(noteList);// 个人将自身不存在的周清笔记添加至相关提交表
						}
						dbs.closeDb();
					} else {
						String addUser = result.get(i).get("userId");
						addFail.append(addUser);
						addFail.append(",");
					}
				}
				// ADDED_SUCC is sent even if every user failed; the handler then lists them all
				// from addFail.
				Message addSucc = new Message();
				addSucc.what = ADDED_SUCC;
				Bundle data = new Bundle();
				data.putString("userId", addFail.toString());
				addSucc.setData(data);
				uiHandler.sendMessage(addSucc);
			} else {
				uiHandler.sendEmptyMessage(ADDED_FAIL);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the main thread, and the dialog is still shown through
			// uiHandler like every other state change.
			uiHandler.sendEmptyMessage(PROGRESS_SHOW);
			super.onPreExecute();
		}
	}
}
