/*
 * Shows the profile of the user whose id comes in the "userId" extra and lets the current user
 * send a friend request with a verification message. onCreate loads the profile from CommonDBO and
 * wires the buttons, while onResume copies the profile into the views each time the screen
 * returns. Tapping "加入通讯录" opens a popup for the message; Send stores it in descrip and starts
 * AddFriend, which calls Accent.addFriend on a worker thread. On a result of "1" or "2" it writes
 * the user and a friend record locally and relabels the button "发消息". Toasts and the progress
 * dialog are driven through the handler's message codes.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.domain.FriendInfo;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.PopupWindowUtil;

/**
 * 显示用户的详细信息，
 * 然后给出加入通讯录的按钮，单击加入通讯录然后弹出填写验证消息的窗口
 */
public class ContactFindDetail extends Activity {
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
    private UserInfo friendInfo;

    private final int PROGRESS_DLG = 2000;

    /**
     * The Activity calls this the first time showDialog is used with an id and reuses the dialog
     * afterwards; ids other than PROGRESS_DLG yield null.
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

    private final int PROGRESS_SHOW = 3000;
    private final int PROGRESS_HIDE = 4000;

    /**
     * Besides showing and hiding the progress dialog, this handler shows the toast for each
     * outcome of the request.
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
                // SEND_SUC and SEND_FAIL are final ints with constant initializers, so they are
                // valid case labels even though they are declared further down.
                case SEND_SUC:
                    Toast.makeText(getApplicationContext(), "发送成功，等待对方验证", Toast.LENGTH_SHORT).show();
                    break;
                case SEND_FAIL:
                    Toast.makeText(getApplicationContext(), "发送失败，请重试", Toast.LENGTH_SHORT).show();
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
        tv_contact_teacher = (TextView) findViewById(R.id.tv_contact_teacher);
        tv_contact_class = (TextView) findViewById(R.id.tv_contact_class);
        tv_contact_company = (TextView) findViewById(R.id.tv_contact_company);
        tv_contact_autograph = (TextView) findViewById(R.id.tv_contact_autograph);
        //获取用户详情
        friendId = getIntent().getStringExtra("userId");
        //读数据库
        friendInfo = CommonDBO.getUserInfo(friendId);
        // The label doubles as the mode flag: the click listener acts only while the trimmed text
        // equals "加入通讯录", so after a successful request changes it to "发消息" further taps do
        // nothing here.
        bt_contact_userinfo_btn.setText("加入通讯录");
        //后退
        bt_contact_userinfo_back.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });
        //加入通讯录
        bt_contact_userinfo_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (bt_contact_userinfo_btn.getText().toString().trim().equals("加入通讯录")) {
                    showPopWin();
                }
            }
        });
    }

    /**
     * Created on the first tap and reused after that; null until then and reset in onDestroy.
     */
    private PopupWindow pop_add_msg = null;

    /**
     * Toggles the popup: an open one is dismissed and a hidden one is shown centred over the
     * header view. Only when none exists is it inflated, shown and given its listeners, which then
     * stay attached because the same popup and views are reused.
     */
    private void showPopWin() {
        if (pop_add_msg != null) {
            if (pop_add_msg.isShowing()) {
                pop_add_msg.dismiss();
            } else {
                pop_add_msg.showAtLocation((View) findViewById(R.id.rl_contact_userinfo_header),
                        Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
            }
        } else {
            View pop_add_friend = LayoutInflater.from(this).inflate(R.layout.popup_contact_addfriend, null);
            // The still-null field is passed along with the inflated view, and the returned window
            // is kept in the field.
            pop_add_msg = PopupWindowUtil.getPopupWindow(pop_add_msg, pop_add_friend);
            pop_add_msg.showAtLocation((View) findViewById(R.id.rl_contact_userinfo_header),
                    Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);

            // These views live in the inflated popup layout, so they are looked up on it, not on
            // the activity.
            Button bt_addfriend_send = (Button) pop_add_friend.findViewById(R.id.bt_addfriend_send);
            Button bt_addfriend_cancel = (Button) pop_add_friend.findViewById(R.id.bt_addfriend_cancel);
            final EditText et_addfriend_msg = (EditText) pop_add_friend.findViewById(R.id.et_addfriend_msg);
            //注册的事件
            bt_addfriend_send.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    //获取验证消息
                    descrip = et_addfriend_msg.getText().toString().trim();

                    //发送好友请求
                    AddFriend af = new AddFriend();
                    // A fresh task is made per click because an AsyncTask instance can be executed
                    // only once; the popup closes at once without waiting for the result.
                    af.execute();

                    pop_add_msg.dismiss();
                }
            });
            bt_addfriend_cancel.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    pop_add_msg.dismiss();
                }
            });
            // Any touch on the popup's root layout hides the soft keyboard; returning false leaves
            // the touch unconsumed, so child views still get it.
            pop_add_friend.findViewById(R.id.layout_pop_addfriend).setOnTouchListener(new android.view.View.OnTouchListener() {
                @Override
                public boolean onTouch(android.view.View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) et_addfriend_msg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_addfriend_msg.getWindowToken(), 0);
                    return false;
                }
            });
        }
    }

    /**
     * Holds the last verification message and is set just before each AddFriend is started.
     */
    private String descrip;

    /**
     * onPreExecute shows the progress dialog, doInBackground sends the request, and onPostExecute
     * writes the local records and reports the outcome.
     */
    private class AddFriend extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Accent accent = new Accent();
            String addFlag = accent.addFriend(CommonDBO.currentId, friendInfo.getUserId(), descrip);
            return addFlag;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "1" and "2" both count as success; only then are the friend's profile and a friend
            // row owned by currentId saved, with the flags stored as the strings "false" and
            // "true".
            if (result.equals("1") || result.equals("2")) {
                //成功则修改数据库
                CommonDBO.updateUser(friendInfo);
                FriendInfo friend = new FriendInfo();
                friend.setFriendId(friendInfo.getUserId());
                friend.setIsImportant("false");
                friend.setIsValid("true");
                friend.setUserId(CommonDBO.currentId);
                CommonDBO.updateFriend(friend);

                // After this the button no longer matches "加入通讯录", so taps stop opening the popup.
                bt_contact_userinfo_btn.setText("发消息");
                handler.sendEmptyMessage(SEND_SUC);
            } else {
                //失败
                handler.sendEmptyMessage(SEND_FAIL);
            }
            // Queued after the result message, so the toast is handled before the dialog is
            // dismissed; HIDE is sent on both paths.
            handler.sendEmptyMessage(PROGRESS_HIDE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            handler.sendEmptyMessage(PROGRESS_SHOW);
        }
    }

    /**
     * Message codes for the toasts; they differ from the dialog codes 2000, 3000 and 4000 that
     * share the handler.
     */
    private final int SEND_SUC = 1001;
    private final int SEND_FAIL = 1002;

    @Override
    protected void onResume() {
        // friendInfo is loaded once in onCreate, so each resume redraws the same stored profile
        // and does not reread the database.
        Accent.setImage(iv_contact_userinfo, friendInfo.getSmallImage(), R.drawable.default_user_head);
        tv_contact_username.setText(friendInfo.getTrueName());
        tv_contact_usernum.setText("学号：" + friendInfo.getUserId());
        tv_contact_school.setText(friendInfo.getSchoolName());
        tv_contact_teacher.setText(friendInfo.getTeacherName());
        tv_contact_class.setText(friendInfo.getClassName());
        tv_contact_company.setText(friendInfo.getCompany());
        tv_contact_autograph.setText(friendInfo.getAutograph());

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        pop_add_msg = null;
        super.onDestroy();
    }
}
