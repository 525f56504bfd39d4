/*
 * Shows one student's note in a WebView and lets the teacher page back and forth through that
 * student's notes. onCreate loads the starting note from the local database. onResume fills the
 * note list from the application cache, or from the database if the cache cannot be used. Paging
 * finds the current note with indexOf, swaps in its neighbour, updates currentNoteId and redraws,
 * and switches the arrow images at either end. The comment button opens Tea_stuNoteComment for the
 * note currently shown. On RESULT_OK the note is read again, and the list is re-read in the
 * onResume that follows. WebView load progress reaches the progress bar through a main-thread
 * Handler.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Intent;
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
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.StuNoteInfoList;

import java.util.ArrayList;

public class Tea_stuNoteContent extends Activity {

    private Button stu_note_detail_back, stu_note_detail_content_edit;
    private ImageView stu_note_detail_front, stu_note_detail_next;
    private TextView tv_stu_note_detail_title;
    /**
     * Also serves as the lookup key for indexOf in allNote, so paging depends on how
     * StuNoteInfo.equals matches list entries.
     */
    private StuNoteInfo currentNote;
    private ProgressBar pb_note_loading;
    private WebView wv_note_detail;
    private String currentNoteId;
    /**
     * Assigned only in onResume, which always runs before any arrow click, so the paging listeners
     * can use it without a check.
     */
    private ArrayList<StuNoteInfo> allNote;
    private String stu_userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.stu_note_detail);
        initView();

        // currentNoteId must be kept in step with currentNote, because showNote builds the URL
        // from this field.
        currentNoteId = getIntent().getStringExtra("noteid");
        stu_userid = getIntent().getStringExtra("stu_userid");

        currentNote = CommonDBO.getNoteDetail(currentNoteId);
        String title = currentNote.getTitle();
        tv_stu_note_detail_title.setText(title);// 设置标题
        showNote(currentNote);
        // 前翻页
        stu_note_detail_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At index 0 only a toast is shown and the note is left unchanged.
                if (allNote.indexOf(currentNote) == 0) {
                    Toast.makeText(getApplicationContext(), "当前已是第一篇", Toast.LENGTH_SHORT).show();
                } else {
                    // Steps back one position, for example from index 3 to index 2, then shows
                    // that note before refreshing the arrows.
                    currentNote = allNote.get(allNote.indexOf(currentNote) - 1);
                    currentNoteId = currentNote.getNoteId();
                    // 访问当前的网页
                    showNote(currentNote);
                    // Both arrow images are recomputed after every move, so leaving an end
                    // restores the active arrow on that side.
                    if (allNote.indexOf(currentNote) == 0) {
                        stu_note_detail_front.setImageResource(R.drawable.stu_note_no_left);
                    } else {
                        stu_note_detail_front.setImageResource(R.drawable.selector_btn_stu_note_detail_left);
                    }
                    if (allNote.indexOf(currentNote) == allNote.size() - 1) {
                        stu_note_detail_next.setImageResource(R.drawable.stu_note_no_right);
                    } else {
                        stu_note_detail_next.setImageResource(R.drawable.selector_btn_stu_note_detail_right);
                    }
                }
            }
        });
        // 后翻页
        stu_note_detail_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the last index, size minus one, only a toast is shown.
                if (allNote.indexOf(currentNote) == allNote.size() - 1) {
                    Toast.makeText(getApplicationContext(), "当前已是最后一篇", Toast.LENGTH_SHORT).show();
                } else {
                    // Prints the current note and every listed note to standard output; the
                    // display is not affected.
                    System.out.println(currentNote.toString());
                    for (int i = 0; i < allNote.size(); i++) {
                        System.out.println(allNote.get(i).toString());
                    }
                    // Steps forward one position, for example from index 2 to index 3, using the
                    // same lookup as the back arrow.
                    currentNote = allNote.get(allNote.indexOf(currentNote) + 1);
                    currentNoteId = currentNote.getNoteId();
                    showNote(currentNote);
                    if (allNote.indexOf(currentNote) == allNote.size() - 1) {
                        stu_note_detail_next.setImageResource(R.drawable.stu_note_no_right);
                    } else {
                        stu_note_detail_next.setImageResource(R.drawable.selector_btn_stu_note_detail_right);
                    }
                    if (allNote.indexOf(currentNote) == 0) {
                        stu_note_detail_front.setImageResource(R.drawable.stu_note_no_left);
                    } else {
                        stu_note_detail_front.setImageResource(R.drawable.selector_btn_stu_note_detail_left);
                    }
                }
            }
        });
    }

    /**
     * Message codes for the Handler below; they are local to this screen and separate from the
     * codes in the comment screen.
     */
    private final int PROGRESS_HIDE = 1000;
    private final int PROGRESS_FRESH = 2000;
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case PROGRESS_HIDE:
                    pb_note_loading.setVisibility(View.GONE);
                    break;
                case PROGRESS_FRESH:
                    // The progress value travels in the message's data Bundle under "progress", as
                    // placed there by onProgressChanged.
                    int progress = msg.getData().getInt("progress");
                    pb_note_loading.setProgress(progress);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void initView() {
        stu_note_detail_back = (Button) findViewById(R.id.stu_note_detail_back);
        tv_stu_note_detail_title = (TextView) findViewById(R.id.tv_stu_note_detail_title);
        stu_note_detail_front = (ImageView) findViewById(R.id.stu_note_detail_front);
        stu_note_detail_next = (ImageView) findViewById(R.id.stu_note_detail_next);
        stu_note_detail_content_edit = (Button) findViewById(R.id.stu_note_detail_content_edit);
        stu_note_detail_content_edit.setText("评论");
        wv_note_detail = (WebView) findViewById(R.id.wv_note_detail);
        wv_note_detail.getSettings().setLoadsImagesAutomatically(true);
        wv_note_detail.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden rather than filled; any lower value is forwarded to the
                // bar as a progress update.
                if (newProgress == 100) {
                    handler.sendEmptyMessage(PROGRESS_HIDE);
                } else {
                    Bundle data = new Bundle();
                    data.putInt("progress", newProgress);
                    Message msg = new Message();
                    msg.what = PROGRESS_FRESH;
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        stu_note_detail_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        stu_note_detail_content_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentIntent = new Intent(Tea_stuNoteContent.this,
                        Tea_stuNoteComment.class);
                // Passes the id of the note currently shown, which may differ from the one this
                // screen was opened with after paging.
                commentIntent.putExtra("noteid", currentNoteId);
                commentIntent.putExtra("stu_userid", stu_userid);
                startActivityForResult(commentIntent, EDIT_WEEKLY_REQUEST);
            }
        });
        pb_note_loading = (ProgressBar) findViewById(R.id.pb_note_loading);
    }

    @Override
    protected void onResume() {
        DBApplication application = DBApplication.getInstance();
        // 缓存获取allNote
        String keyFile = DBApplication.FLAG_STU_NOTELIST + stu_userid;
        // A false result means the cached object is usable; it is read back as a StuNoteInfoList
        // keyed by the student id from the intent.
        if (!application.isCacheDataFailure(keyFile)) {
            StuNoteInfoList stuNote = (StuNoteInfoList) application.readObject(keyFile);
            allNote = stuNote.getNoteList();
        } else {
            // The database fallback uses the note's own user id, not the stu_userid extra.
            allNote = CommonDBO.getStuNoteList(currentNote.getUserId());
        }
        // Only the end-of-list images are set here; the active images are the ones the arrows'
        // click handlers choose.
        if (allNote.indexOf(currentNote) == allNote.size() - 1) {
            stu_note_detail_next.setImageResource(R.drawable.stu_note_no_right);
        }
        if (allNote.indexOf(currentNote) == 0) {
            stu_note_detail_front.setImageResource(R.drawable.stu_note_no_left);
        }

        super.onResume();
    }

    private void showNote(StuNoteInfo currentNote) {
        // The URL uses the currentNoteId field, not the argument, so callers update that field
        // before calling.
        wv_note_detail.loadUrl(WebServiceDB.NoteUrl + currentNoteId);// 放置URL
        String title = currentNote.getTitle();
        tv_stu_note_detail_title.setText(title);// 设置标题
    }

    /**
     * Request code that links the comment screen's result back to onActivityResult.
     */
    static final int EDIT_WEEKLY_REQUEST = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == EDIT_WEEKLY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // 重新获取并显示当前页面的周报信息
                currentNote = CommonDBO.getNoteDetail(currentNoteId);
                showNote(currentNote);
            }
        }
    }
}
