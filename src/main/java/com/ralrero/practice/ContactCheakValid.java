/*
 * Shows the stored profile of the user named by the "friend" intent extra and lets the current
 * user accept that user's friend request. onCreate reads the profile from CommonDBO once and fills
 * the shared contact_userinfo layout, with the action button first labelled "通过验证". Clicking it
 * runs CheckValid, which calls Accent.updateIsValidate off the UI thread. On a result of "1" or
 * "2" it records the check locally with CommonDBO.updateCheck and relabels the button "发消息". The
 * button text is the only state that separates the two click modes, so the next click opens
 * ChattingActivity instead of sending the acceptance again.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.FaceConversionUtil;
import com.ralrero.practice.util.Accent;

public class ContactCheakValid extends Activity {
    private Button bt_contact_userinfo_back;
    private Button bt_contact_userinfo_btn;
    private ImageView iv_contact_userinfo;
    private TextView tv_contact_username;
    private TextView tv_contact_usernum;
    private TextView tv_contact_school;
    private TextView tv_contact_teacher;
    private TextView tv_contact_class;
    private TextView tv_contact_company;
    private TextView tv_contact_autograph;
    private String friendId;
    private UserInfo userDetail;

    /**
     * Dialog id used by showDialog and dismissDialog; onCreateDialog builds the dialog for it.
     */
    private final int PROGRESS_DLG = 2000;

    /**
     * The Activity calls this the first time showDialog is used with an id, then reuses the
     * returned dialog on later calls; any id other than PROGRESS_DLG yields null. The final true
     * makes the spinner indeterminate.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog proDlg = null;
        switch (id) {
            case PROGRESS_DLG:
                proDlg = ProgressDialog.show(this, "", "请稍候...", true);
                break;
        }
        return proDlg;
    }

    /**
     * Message codes for the handler below; they only need to differ from each other.
     */
    private final int PROGRESS_SHOW = 3000;
    private final int PROGRESS_HIDE = 4000;

    /**
     * Dialog changes go through this handler so the AsyncTask callbacks queue them instead of
     * acting directly; messages run in send order, so the SHOW from onPreExecute is handled before
     * the HIDE from onPostExecute.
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
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_userinfo);

        bt_contact_userinfo_back = (Button) findViewById(R.id.bt_contact_userinfo_back);
        bt_contact_userinfo_btn = (Button) findViewById(R.id.bt_contact_userinfo_btn);
        iv_contact_userinfo = (ImageView) findViewById(R.id.iv_contact_userinfo);
        tv_contact_username = (TextView) findViewById(R.id.tv_contact_username);
        tv_contact_usernum = (TextView) findViewById(R.id.tv_contact_usernum);
        tv_contact_school = (TextView) findViewById(R.id.tv_contact_school);
        tv_contact_autograph = (TextView) findViewById(R.id.tv_contact_autograph);
        tv_contact_teacher = (TextView) findViewById(R.id.tv_contact_teacher);
        tv_contact_class = (TextView) findViewById(R.id.tv_contact_class);
        tv_contact_company = (TextView) findViewById(R.id.tv_contact_company);
        // The listener below compares the label with "发消息" to choose its mode, so this first label
        // must differ from it.
        bt_contact_userinfo_btn.setText("通过验证");

        //获取用户详情
        friendId = getIntent().getStringExtra("friend");
        //读数据库
        userDetail = CommonDBO.getUserInfo(friendId);
        // The profile fields are copied into the views only here, once per creation, not refreshed
        // on resume.
        Accent.setImage(iv_contact_userinfo, userDetail.getSmallImage(), R.drawable.default_user_head);
        tv_contact_username.setText(userDetail.getTrueName());
        tv_contact_usernum.setText("学号：" + userDetail.getUserId());
        tv_contact_school.setText(userDetail.getSchoolName());
        tv_contact_autograph.setText(userDetail.getAutograph());
        tv_contact_teacher.setText(userDetail.getTeacherName());
        tv_contact_class.setText(userDetail.getClassName());
        tv_contact_company.setText(userDetail.getCompany());

        //后退
        bt_contact_userinfo_back.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });
        //确认验证好友
        bt_contact_userinfo_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Once accepted, the button reads "发消息" and opens the chat, as in ContactUserDetail.
                if (bt_contact_userinfo_btn.getText().toString().equals("发消息")) {
                    FaceConversionUtil.getInstace().getFileText(ContactCheakValid.this);
                    // The extras carry the friend id as "contact", the chat type "single", and the
                    // class name of ContactUserDetail, not of this class, as "activity".
                    Intent intent = new Intent(ContactCheakValid.this, ChattingActivity.class);
                    intent.putExtra("contact", friendId);
                    intent.putExtra("chatType", "single");
                    intent.putExtra("activity", ContactUserDetail.class.getName());
                    startActivity(intent);
                    // Finishing after the start removes this screen from the back stack, so Back
                    // from the chat skips the accept page.
                    finish();
                    return;
                }
                // Every other label, including the first "通过验证", sends the acceptance; a failed
                // attempt leaves the label as is, so the user can tap again.
                new CheckValid().execute();
            }
        });
    }
    //确认验证
    private class CheckValid extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            handler.sendEmptyMessage(PROGRESS_SHOW);
        }
        @Override
        protected String doInBackground(String... params) {
            Accent acc = new Accent();
            // Runs on a worker thread and sends the profile's getUserId() value, not the friendId
            // extra.
            String validFlag = acc.updateIsValidate(CommonDBO.currentId, userDetail.getUserId(), true);
            return validFlag;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Both "1" and "2" count as success; the local update runs only after that, and the
            // button is relabelled only if updateCheck returns true.
            if (result.equals("1") || result.equals("2")) {
                boolean isCheck = CommonDBO.updateCheck(CommonDBO.currentId, userDetail.getUserId());
                if (isCheck) {
                    bt_contact_userinfo_btn.setText("发消息");
                }
            }
            // HIDE is sent on every path, so the dialog shown in onPreExecute is always dismissed.
            handler.sendEmptyMessage(PROGRESS_HIDE);
        }
    }

}
