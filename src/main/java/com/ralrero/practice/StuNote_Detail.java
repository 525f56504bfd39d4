/*
 * Shows one of the current user's weekly notes: its title in a text view and its body as a web
 * page loaded from WebServiceDB.NoteUrl plus the note id. Left and right arrows step through the
 * user's note list, which onResume reads from the application cache or, when that fails, from the
 * local database. Edit opens StuNote_Add in edit mode when the score is blank or below 6, and a
 * RESULT_OK reply reloads the note. WebView load progress goes through the handler to update and
 * then hide the progress bar.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBApplication;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.StuNoteInfoList;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

/**
 * 学生的周记详情界面
 *
 */
public class StuNote_Detail extends Activity {
	private Button stu_note_detail_back;//返回按钮
	private Button stu_note_detail_content_edit;//编辑按钮
	private TextView tv_stu_note_detail_title;//标题
	private ImageView stu_note_detail_front;//上一条
	private ImageView stu_note_detail_next;//下一条
	private WebView wv_note_detail;//内容显示区
	private ProgressBar pb_note_loading;//网页加载进度条
	private StuNoteInfo currentNote;//当前笔记
	/**
	 * Loaded in onResume, which runs before any arrow can be clicked.
	 */
	private ArrayList<StuNoteInfo> allNote;//笔记列表
	private String currentNoteId;//当前笔记id
	/**
	 * Starts from the "score" extra and is then taken from each note the arrows move to; blank
	 * means not yet scored.
	 */
	private String noteScore;//笔记的分数
	private final int INTENT_REQUEST_DETAIL=101;//intent请求值
	private final int PROGRESS_HIDE=1000;//隐藏
	private final int PROGRESS_FRESH=2000;//刷新
	private String currentUser;//当前用户id
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stu_note_detail);
		if(!StringHelper.isText(CommonDBO.currentId)){
			SharedPreferences sp=getSharedPreferences("sp_practice", Activity.MODE_PRIVATE);
			CommonDBO.currentId=sp.getString("current_id", "");
		}
		currentUser=CommonDBO.currentId;
		initView();
		currentNoteId=getIntent().getStringExtra("noteid");
		noteScore=getIntent().getStringExtra("score");
		// The note is read from the local database using the "noteid" extra.
		currentNote=CommonDBO.getNoteDetail(currentNoteId);
		String title=currentNote.getTitle();
		tv_stu_note_detail_title.setText(title);
		showNote(currentNote);
		//编辑按钮的单击事件，分数未达到6分时才可编辑
		stu_note_detail_content_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For example "5.5" opens the editor, "6" shows the already-passed toast, and a
				// blank score opens the editor.
				if(!StringHelper.isText(noteScore)||Float.parseFloat(noteScore)<6){
					Intent intent=new Intent(StuNote_Detail.this, StuNote_Add.class);
					// 2004 equals StuNote_Add's EDIT_FAIL constant, which selects its edit mode.
					intent.putExtra("message", 2004);
					intent.putExtra(DBOperationDB.TABLE_NOTE_NOTEID, currentNoteId);
					StuNote_Detail.this.startActivityForResult(intent, INTENT_REQUEST_DETAIL);
				}else{
					Toast.makeText(getApplicationContext(), "当前周记已合格，不须再编辑", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//上一条
		stu_note_detail_front.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The position is found with List.indexOf, so it depends on StuNoteInfo equality.
				int index=allNote.indexOf(currentNote);
				if(index==0){
					Toast.makeText(getApplicationContext(), "当前已是第一篇", Toast.LENGTH_SHORT).show();
				}else{
					currentNote=allNote.get(index-1);
					currentNoteId=currentNote.getNoteId();
					noteScore=currentNote.getScore();
					showNote(currentNote);
					// After a move both arrows are redrawn: left is greyed at the first note,
					// right at the last.
					if(allNote.indexOf(currentNote)==0){
						stu_note_detail_front.setImageResource(R.drawable.stu_note_no_left);
					}else{
						stu_note_detail_front.setImageResource(R.drawable.selector_btn_stu_note_detail_left);
					}
					if(allNote.indexOf(currentNote)==allNote.size()-1){
						stu_note_detail_next.setImageResource(R.drawable.stu_note_no_right);
					}else{
						stu_note_detail_next.setImageResource(R.drawable.selector_btn_stu_note_detail_right);
					}
				}
			}
		});
		
		//下一条
		stu_note_detail_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int index=allNote.indexOf(currentNote);
				if(index==allNote.size()-1){
					Toast.makeText(getApplicationContext(), "当前已是最后一篇", Toast.LENGTH_SHORT).show();
				}else{
					currentNote=allNote.get(index+1);
					currentNoteId=currentNote.getNoteId();
					noteScore=currentNote.getScore();
					showNote(currentNote);
					if(allNote.indexOf(currentNote)==allNote.size()-1){
						stu_note_detail_next.setImageResource(R.drawable.stu_note_no_right);
					}else{
						stu_note_detail_next.setImageResource(R.drawable.selector_btn_stu_note_detail_right);
					}
					if(allNote.indexOf(currentNote)==0){
						stu_note_detail_front.setImageResource(R.drawable.stu_note_no_left);
					}else{
						stu_note_detail_front.setImageResource(R.drawable.selector_btn_stu_note_detail_left);
					}
				}
			}
		});

	}

	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// PROGRESS_FRESH carries the percentage under the "progress" key, and PROGRESS_HIDE
			// removes the bar.
			switch (msg.what) {
			case PROGRESS_HIDE:
				pb_note_loading.setVisibility(View.GONE);
				break;
			case PROGRESS_FRESH:
				Bundle data=msg.getData();
				int progress=data.getInt("progress");
				pb_note_loading.setProgress(progress);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		stu_note_detail_back=(Button) findViewById(R.id.stu_note_detail_back);
		stu_note_detail_content_edit=(Button) findViewById(R.id.stu_note_detail_content_edit);
		tv_stu_note_detail_title=(TextView) findViewById(R.id.tv_stu_note_detail_title);
		stu_note_detail_front=(ImageView) findViewById(R.id.stu_note_detail_front);
		stu_note_detail_next=(ImageView) findViewById(R.id.stu_note_detail_next);
		stu_note_detail_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StuNote_Detail.this.finish();
			}
		});
		wv_note_detail=(WebView) findViewById(R.id.wv_note_detail);
		wv_note_detail.getSettings().setLoadsImagesAutomatically(true);
		wv_note_detail.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value, for example 40, is posted with the
				// percentage in a Bundle.
				if(newProgress==100){
					handler.sendEmptyMessage(PROGRESS_HIDE);
				}else{
					Bundle data=new Bundle();
					data.putInt("progress", newProgress);
					Message msg=new Message();
					msg.what=PROGRESS_FRESH;
					msg.setData(data);
					handler.sendMessage(msg);
				}
				super.onProgressChanged(view, newProgress);
			}
			
		});
		pb_note_loading=(ProgressBar) findViewById(R.id.pb_note_loading);
	}
	
	
	@Override
	protected void onResume() {
		DBApplication application=DBApplication.getInstance();
		String keyFile=DBApplication.FLAG_MY_NOTELIST+currentUser;
		// StuNote_Add updates this same cache key after an edit, and onResume runs again on
		// return, so the list is read fresh.
		if(!application.isCacheDataFailure(keyFile)){
			allNote=((StuNoteInfoList)application.readObject(keyFile)).getNoteList();
		}else{
			allNote=CommonDBO.getStuNoteList(currentUser);
		}
		// Arrows are only greyed here; the navigation handlers switch them back to their normal
		// images.
		if(allNote.indexOf(currentNote)==allNote.size()-1){
			stu_note_detail_next.setImageResource(R.drawable.stu_note_no_right);
		}
		if(allNote.indexOf(currentNote)==0){
			stu_note_detail_front.setImageResource(R.drawable.stu_note_no_left);
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case INTENT_REQUEST_DETAIL:
			if(resultCode==Activity.RESULT_OK){
			//当前的周记被修改后，需要重新获取数据
				currentNote=CommonDBO.getNoteDetail(currentNoteId);
				showNote(currentNote);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 重新获取数据，刷新内容
	 * @param currentNote
	 */
	private void showNote(StuNoteInfo currentNote) {
		String title=currentNote.getTitle();
		tv_stu_note_detail_title.setText(title);
		// The title comes from the note object, while the body is always loaded from the server by
		// note id.
		wv_note_detail.loadUrl(WebServiceDB.NoteUrl+currentNote.getNoteId());
	}

}
