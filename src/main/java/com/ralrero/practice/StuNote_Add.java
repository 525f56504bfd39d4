/*
 * Lets a student write a new weekly note or edit an existing one. The "message" intent extra picks
 * the mode: 2004 opens the note whose id is passed, and any other value creates a note. Submitting
 * needs at least 20 trimmed characters. Edits are merged back into the image-flag map and sent by
 * UpdateNote; new notes are built into an AddWeekPara and sent by AddNoteAsync. Each background
 * task reports to the UI only through the shared handler, which shows and hides the progress
 * dialog, shows failure toasts and fills the editor once a fetched note arrives. On success the
 * result is RESULT_OK and the screen finishes.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBApplication;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.AddWeekPara;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

import java.util.HashMap;

/**
 * 学生的新建周记界面
 *
 */
public class StuNote_Add extends Activity {
	private Button stu_note_detail_add_back;
	private Button  stu_note_detail_content_add;
	private TextView stu_note_detail_title;
	private EditText et_stu_note_add_content;
	private UserInfo user;
	private StuNoteInfo currentNote;
	/**
	 * Built by StringHelper.replaceImg from the stored note. Its "content" entry is the text shown
	 * for editing; on submit that entry is overwritten and StringHelper.returnNote rebuilds the
	 * full note from the map. Set only in edit mode.
	 */
	private HashMap<String, String> noteImgFlag;//保存周记内容和图片标示的hashmap
	private String teacherId;//老师Id
	private String currentNoteId;
	private TextView tv_note_add_count ;//计数器textview
	/**
	 * Dialog id given to showDialog and dismissDialog; onCreateDialog builds a dialog only for
	 * this id.
	 */
	private final int PROGRESS_DLG=2000;//显示progress对话框
	private final int PROGRESS_SHOW=2001;//显示的消息
	private final int PROGRESS_HIDE=2002;//隐藏的消息
	private final int FRESH_NOTE_CONTENT=2003;//刷新详情内容
	/**
	 * The "message" extra, 0 when absent. It is compared with EDIT_FAIL (2004), which is the value
	 * StuNote_Detail sends to open edit mode.
	 */
	private int request;//请求时的标示
	private String currentUser;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stu_note_detail_add);
		// When the static current id is empty, it falls back to the id saved under "current_id" in
		// private preferences, or "" if none was saved.
		if(!StringHelper.isText(CommonDBO.currentId)){
			SharedPreferences sp=getSharedPreferences("sp_practice", Activity.MODE_PRIVATE);
			CommonDBO.currentId=sp.getString("current_id", "");
		}
		currentUser=CommonDBO.currentId;
		stu_note_detail_add_back=(Button) findViewById(R.id.stu_note_detail_add_back);
		stu_note_detail_content_add=(Button) findViewById(R.id.stu_note_detail_content_add);
		stu_note_detail_title=(TextView) findViewById(R.id.stu_note_detail_title);
		et_stu_note_add_content=(EditText) findViewById(R.id.et_stu_note_add_content);
		tv_note_add_count=(TextView) findViewById(R.id.tv_note_add_count);
		stu_note_detail_title.setText("创建新周记");
		et_stu_note_add_content.addTextChangedListener(watcher);
		// Starts from the raw length; after any change the watcher shows the trimmed length
		// instead.
		tv_note_add_count.setText(et_stu_note_add_content.getText().length()+"");
		stu_note_detail_add_back.setOnClickListener(clicker);
		stu_note_detail_content_add.setOnClickListener(clicker);
		// Only the edit path reads this field, for the teacher id; the create path reads the user
		// again.
		user=CommonDBO.getUserInfo(currentUser);
		request=getIntent().getIntExtra("message", 0);
		if(request==EDIT_FAIL){
			currentNoteId=getIntent().getStringExtra(DBOperationDB.TABLE_NOTE_NOTEID);
			currentNote=CommonDBO.getNoteDetail(currentNoteId);
			String content=currentNote.getContent();
			// A cached note with text is shown at once. A blank one is fetched in the background
			// and shown through FRESH_NOTE_CONTENT; if that fails, the blank note is edited.
			if(StringHelper.isText(content)){
				noteImgFlag=StringHelper.replaceImg(content,true);
				stu_note_detail_title.setText(currentNote.getTitle());
				et_stu_note_add_content.setText(noteImgFlag.get("content"));
			}else{
				// The map is built from the blank content as well, so it exists on submit even if
				// the fetch fails and the user edits the blank note.
				noteImgFlag=StringHelper.replaceImg(content,true);
				//当内容为空时，去网络获取
				new GetFreshNote().execute(currentNoteId);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		 // Any id other than PROGRESS_DLG returns null; the progress dialog is indeterminate and
		 // has an empty title.
		 Dialog dialog = null;
		switch (id){
		case PROGRESS_DLG:
		       dialog = ProgressDialog.show(StuNote_Add.this, "",  
		                "请稍候...",true);  
		       break;
		}
		return dialog;
	}
	
	private View.OnClickListener clicker=new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.stu_note_detail_add_back:
				StuNote_Add.this.finish();
				break;
			case R.id.stu_note_detail_content_add:
				// Trimmed before the check: for example, 19 letters plus surrounding spaces give
				// 19, which is under 20 and only shows the toast.
				String content=et_stu_note_add_content.getText().toString().trim();
				if(content.length()<20){
					Toast.makeText(getApplicationContext(), "字数太少，请输入", Toast.LENGTH_SHORT).show();
				}else{
					if(request==EDIT_FAIL){
						noteImgFlag.put("content", content);
						//重组周记内容
						content=StringHelper.returnNote(noteImgFlag);
						// Stored in a field because UpdateNote reads it on its background thread.
						teacherId=user.getTeacherId();
						//修改周记时开启子线程，onPostExecute方法中，handler发送消息关闭dialog
						new UpdateNote().execute(content);
					}else{
						// This local shadows the field and is loaded again from CommonDBO at click
						// time.
						UserInfo user=CommonDBO.getUserInfo(currentUser);
						String uNumber=user.getuNumber();
						String teaId=user.getTeacherId();
						AddWeekPara addInfo=new AddWeekPara(currentUser, uNumber, teaId);
						addInfo.setContent(content);
						addInfo.setSysId(user.getSysId());
						addInfo.setUserName(user.getTrueName());
						//创建周记是开启子线程，onPostExecute方法中，handler发送消息关闭dialog
						new AddNoteAsync().execute(addInfo);
					}
				}
				
				break;

			default:
				break;
			}
		}
	};
	
	private TextWatcher watcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Trimmed length drives both the counter and the submit button: input of only spaces
			// gives 0 and disables it. While the length stays above 500, a toast is shown on each
			// change.
			int length=et_stu_note_add_content.getText().toString().trim().length();
			tv_note_add_count.setText(length+"");
			if(length>0){
				stu_note_detail_content_add.setTextColor(getResources().getColor(R.color.col_btn_normal));
				stu_note_detail_content_add.setEnabled(true);
			}else{
				stu_note_detail_content_add.setTextColor(getResources().getColor(R.color.col_btn_disable));
				stu_note_detail_content_add.setEnabled(false);
			}
			if(length>500){
				Toast.makeText(getApplicationContext(), "超出字数(500)将无法输入", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * 提交修改后的周记内容
	 *
	 */
	private class UpdateNote extends AsyncTask<String, Void, String>{
		
		/**
		 * Rebuilt note text passed to execute. It is kept here so onPostExecute can write it to
		 * the database and to the cached list.
		 */
		private String content;
		private String title;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected String doInBackground(String... params) {
			content=params[0];
			// Title comes from the local note row, not from the editor.
			StuNoteInfo info=CommonDBO.getNoteDetail(currentNoteId);
			title=info.getTitle();
			Accent accent=new Accent();
			String userName=CommonDBO.getUserName(currentUser);
			// Returns the string "false" on failure; any other value is treated as the note's new
			// last-modified time.
			String backTime=accent.updateWeekly(currentUser, teacherId, currentNoteId, content, userName,title);
			return backTime;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is hidden before the toast on failure, and before finishing on success.
			if(result.equals("false")){
				//发送隐藏dialog的消息
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(EDIT_FAIL);
			}else{
				// Updates the local row first, then the cached list entry, whose score is reset to
				// "0".
				CommonDBO.updateNote(content, result, currentNoteId);
				//发送隐藏dialog的消息
				handler.sendEmptyMessage(PROGRESS_HIDE);
				// Same cache key that StuNote_Detail reads in onResume, so its list shows the
				// edit.
				String flagList=DBApplication.FLAG_MY_NOTELIST+currentUser;
				DBApplication application=DBApplication.getInstance();
				StuNoteInfo addInfo=new StuNoteInfo();
				addInfo.setContent(content);
				addInfo.setLastTime(result);
				addInfo.setNoteId(currentNoteId);
				addInfo.setScore("0");
				addInfo.setTitle(title);
				addInfo.setUserId(currentUser);
				application.updateList(flagList, addInfo);
				// RESULT_OK makes StuNote_Detail read the note again and redisplay it.
				StuNote_Add.this.setResult(Activity.RESULT_OK);
				StuNote_Add.this.finish();
			}
		}
		
	}
	
	/**
	 * 获取新周记的笔记主要内容
	 *
	 */
	private class GetFreshNote extends AsyncTask<String, Void, StuNoteInfo>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected StuNoteInfo doInBackground(String... params) {
			String noteId=params[0];
			Accent accent=new Accent();
			// A null result means the fetch failed and is reported as GETDATA_FAIL.
			StuNoteInfo noteInfo=accent.getWeekly(currentUser, noteId);
			return noteInfo;
		}

		@Override
		protected void onPostExecute(StuNoteInfo result) {
			super.onPostExecute(result);
			if(result!=null){
				// Saved to the local database so later getNoteDetail calls, such as UpdateNote's
				// title lookup, see the fetched note.
				DBBaseOperation dbs=new DBBaseOperation(DBOperationDB.DBNAME);
				dbs.updateNote(result);
				dbs.closeDb();
				// Must be assigned before FRESH_NOTE_CONTENT is sent, because the handler reads
				// currentNote to fill the screen.
				currentNote=result;
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(FRESH_NOTE_CONTENT);
			}else{
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(GETDATA_FAIL);
			}
		}
		
	}
	
	private class AddNoteAsync extends AsyncTask<AddWeekPara, Void, HashMap<String, String>>{
		/**
		 * Captured from the parameter on the background thread and read later in onPostExecute.
		 */
		private String content;
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//发送显示dialog的消息
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}

		@Override
		protected HashMap<String, String> doInBackground(AddWeekPara... params) {
			AddWeekPara info=params[0];
			content=info.getContent();
			Accent accent=new Accent();
			// Expected to hold note id, title and last-time entries keyed by DBOperationDB column
			// names, or to be null on failure.
			HashMap<String, String> noteInfo=accent.AddWeekly(info);
			return noteInfo;
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			if(result!=null){
				String time=result.get(DBOperationDB.TABLE_NOTE_LASTTIME);
				String title=result.get(DBOperationDB.TABLE_NOTE_TITLE);
				// Server time is used for both time fields, and the score starts at "0".
				StuNoteInfo stuNote=new StuNoteInfo(currentUser, result.get(DBOperationDB.TABLE_NOTE_NOTEID), title, content, "0", time, time);
				stuNote.setUnReadCount(0);
				//将新创建的周记放入预消息列表
				CommonDBO.insertNotePush(stuNote, "msg_addComments");
				//发送隐藏dialog的消息
				handler.sendEmptyMessage(PROGRESS_HIDE);
				StuNote_Add.this.setResult(Activity.RESULT_OK);
				StuNote_Add.this.finish();
			}else{
				//发送隐藏dialog的消息
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(ADDED_FAIL);
			}
		}
		
	}
	
	/**
	 * Doubles as the request value that selects edit mode and as the handler message for a failed
	 * edit.
	 */
	private final int EDIT_FAIL=2004;
	private final int ADDED_FAIL=2005;
	private final int GETDATA_FAIL=2006;
	
	/**
	 * Every task sends PROGRESS_SHOW in onPreExecute and exactly one PROGRESS_HIDE in
	 * onPostExecute; keep them paired, since dismissDialog on a dialog that was never shown
	 * throws.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			//dialog显示的操作
			case PROGRESS_SHOW:
				StuNote_Add.this.showDialog(PROGRESS_DLG);
				break;
			//dialog消失的操作
			case PROGRESS_HIDE:
				StuNote_Add.this.dismissDialog(PROGRESS_DLG);
				break;
			case EDIT_FAIL:
				Toast.makeText(getApplicationContext(), "编辑失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case ADDED_FAIL:
				Toast.makeText(getApplicationContext(), "添加失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case GETDATA_FAIL:
				Toast.makeText(getApplicationContext(), "获取失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			// Fills the screen the same way onCreate does for a cached note with text.
			case FRESH_NOTE_CONTENT:
				String content=currentNote.getContent();
				noteImgFlag=StringHelper.replaceImg(content,true);
				stu_note_detail_title.setText(currentNote.getTitle());
				et_stu_note_add_content.setText(noteImgFlag.get("content"));
				break;
			default:
				break;
			}
		}
		
	};
	
	

	@Override
	protected void onResume() {
		// The submit button starts disabled on every resume; the watcher enables it again on the
		// next text change.
		stu_note_detail_content_add.setTextColor(getResources().getColor(R.color.col_btn_disable));
		stu_note_detail_content_add.setEnabled(false);
		super.onResume();
	}
	
	
}
