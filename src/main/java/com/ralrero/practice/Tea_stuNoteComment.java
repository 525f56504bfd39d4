/*
 * Lets a teacher score and comment on one student note, then saves the result to the server and to
 * local storage. The rating bar is shown and sent as twice its star value, and the save button is
 * enabled only while the comment box holds text. On save, an AsyncTask looks up the note's owner
 * and title, uploads the comment, and on success writes the new grade into the local note table
 * and into the cached note list for the student. It then returns RESULT_OK to its caller and
 * finishes. On failure it hides the progress dialog and shows a toast, leaving the screen open for
 * another try.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBApplication;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.CommentInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

import java.util.HashMap;

public class Tea_stuNoteComment extends Activity {

	private Button bt_testunote_comment_back, bt_testunote_comment_save;
	private RatingBar rb_testunote_comment;
	private EditText et_testunote_comment;
	private TextView tv_testunote_comment_score, tv_testunote_count;
	private String currentNoteId;
	private String score;
	private String stu_userid;// 从上个列表传递过来

	/**
	 * PROGRESS_DLG is the dialog id passed to showDialog and onCreateDialog; the other three are
	 * Handler message codes.
	 */
	private final int PROGRESS_DLG = 2000;
	private final int PROGRESS_SHOW = 3000;
	private final int PROGRESS_HIDE = 4000;
	private final int UPLOAD_FAIL = 2001;

	/**
	 * Built during construction on the main thread, so this Handler is bound to the main looper
	 * and every message it handles runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				dismissDialog(PROGRESS_DLG);
				break;
			case UPLOAD_FAIL:
				Toast.makeText(getApplicationContext(), "上传失败，请重试",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.teacher_stunote_comment);
		bt_testunote_comment_back = (Button) findViewById(R.id.bt_testunote_comment_back);
		bt_testunote_comment_save = (Button) findViewById(R.id.bt_testunote_comment_save);
		rb_testunote_comment = (RatingBar) findViewById(R.id.rb_testunote_comment);
		tv_testunote_comment_score = (TextView) findViewById(R.id.tv_testunote_comment_score);
		et_testunote_comment = (EditText) findViewById(R.id.et_testunote_comment);
		tv_testunote_count = (TextView) findViewById(R.id.tv_testunote_count);

		rb_testunote_comment.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The label shows the score out of ten, so 3.5 stars reads "7.0".
				tv_testunote_comment_score.setText(2 * rating + "");
			}
		});

		bt_testunote_comment_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		et_testunote_comment.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				int length = et_testunote_comment.getText().toString().length();
				// Counts down from 30 as text is typed, so 12 characters show 18; this method only
				// displays the number and does not cap the text.
				int num = 30 - length;
				tv_testunote_count.setText(num + "");

				if (length > 0) {
					bt_testunote_comment_save
							.setTextColor(getResources().getColor(
									R.color.col_btn_normal));
					bt_testunote_comment_save.setEnabled(true);
				} else {
					bt_testunote_comment_save
							.setTextColor(getResources().getColor(
									R.color.col_btn_disable));
					bt_testunote_comment_save.setEnabled(false);
				}
			}
		});

		bt_testunote_comment_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String comment = et_testunote_comment.getText().toString()
						.trim();
				// The grade is truncated to an int after doubling, so 3.5 stars is sent as "7"
				// while the label shows "7.0".
				String grade = String
						.valueOf((int) (2 * rb_testunote_comment.getRating()));
				// currentNoteId is assigned later in onCreate, but that happens before any click
				// can reach this listener.
				new AddNoteComment().execute(new String[] { comment, grade,
						currentNoteId });
			}
		});

		// Both extras come from the note detail screen, which passes "noteid" and "stu_userid".
		currentNoteId = getIntent().getStringExtra("noteid");
		stu_userid = getIntent().getStringExtra("stu_userid");
		DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
		// Reads the stored score for this note from the local note table so that onResume can
		// preset the rating bar.
		score = dbs.select("select * from note where " + DBOperationDB.TABLE_NOTE_NOTEID
				+ " = " + currentNoteId).get(DBOperationDB.TABLE_NOTE_SCORE);
		dbs.closeDb();
	}

	@Override
	protected void onResume() {
		// Only a non-empty, positive stored score presets the bar, halved back to stars, so "8"
		// becomes 4 stars; otherwise the bar keeps its current rating.
		if (StringHelper.isText(score)) {
			if (Float.parseFloat(score) > 0) {
				Float fScore = Float.parseFloat(score);
				rb_testunote_comment.setRating(fScore / 2);
			}
		}
		tv_testunote_comment_score.setText((2 * rb_testunote_comment
				.getRating()) + "");
		// As the text watcher does: a comment typed before the screen was left can still be saved.
		boolean hasText = et_testunote_comment.getText().toString().length() > 0;
		bt_testunote_comment_save.setEnabled(hasText);
		bt_testunote_comment_save.setTextColor(getResources().getColor(
				hasText ? R.color.col_btn_normal : R.color.col_btn_disable));
		super.onResume();
	}

	/**
	 * Only PROGRESS_DLG produces a dialog, an indeterminate ProgressDialog created and shown at
	 * once; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		switch (id) {
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(Tea_stuNoteComment.this, "", "请稍候...",
					true);
			break;
		default:
			break;
		}

		return dialog;
	}

	/**
	 * 提交评论任务
	 */
	private class AddNoteComment extends AsyncTask<String, Void, CommentInfo> {
		/**
		 * Kept as fields so that onPostExecute can reuse the values that doInBackground received.
		 */
		private String comment, grade, noteId;

		@Override
		protected CommentInfo doInBackground(String... params) {
			comment = params[0];
			grade = params[1];
			noteId = params[2];
			// 根据 noteid 获取studentid和 title
			HashMap<String, String> dMap = CommonDBO.noteInfo(noteId);
			String student = dMap.get(DBOperationDB.TABLE_NOTE_USERID);
			String title = dMap.get(DBOperationDB.TABLE_NOTE_TITLE);
			CommentInfo info = new CommentInfo(student, noteId, comment, grade,
					title);
			// The upload runs on the background thread; a null result is treated as failure in
			// onPostExecute.
			CommentInfo backInfo = new Accent().AddWeeklyComment(info);
			return backInfo;
		}

		@Override
		protected void onPostExecute(CommentInfo result) {
			super.onPostExecute(result);
			if (result != null) {
				// The note id and text typed here overwrite those fields on the returned object;
				// beyond that, the result is only checked for null.
				result.setNoteId(noteId);
				result.setContent(comment);
				// 更新本地数据库 —— 更新笔记的分数
				DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
				// The grade is stored as a quoted string, matching the string score that onCreate
				// later reads back.
				String sqlUpdate = "update note set "
						+ DBOperationDB.TABLE_NOTE_SCORE + " = '" + grade
						+ "' where " + DBOperationDB.TABLE_NOTE_NOTEID + " = "
						+ noteId;
				dbs.update(sqlUpdate);
				dbs.closeDb();
				// This key is the same one Tea_stuNoteContent uses to read its cached note list,
				// so the new score appears there when that screen resumes.
				String fileKey = DBApplication.FLAG_STU_NOTELIST + stu_userid;
				DBApplication.getInstance()
						.resetScore(fileKey, noteId, grade);
				// RESULT_OK makes the calling screen reload and redisplay the note.
				setResult(RESULT_OK);
				finish();
			} else {
				// Hides the progress dialog first, then reports the failure, so the user can press
				// save again.
				handler.sendEmptyMessage(PROGRESS_HIDE);
				handler.sendEmptyMessage(UPLOAD_FAIL);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread and queues the dialog before the background work
			// starts.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
	}
}
