/*
 * Lets the user pick their class from a wheel of classes stored locally for them, showing the
 * major that belongs to each class. onCreate resolves the user id and loads the class list and
 * user info. initWheelView then fills the labels, builds the wheel's name list and finds the index
 * of the user's current class. checkIndex is the state shared by the initial selection, the wheel
 * listener and the save click. Save submits allClass.get(checkIndex) through ClassAndMajor, which
 * sets the class and then the major on the server. On success it updates local data via
 * CommonDBO.updateClassInfo and closes the screen. A Handler drives the progress dialog and the
 * failure toast.
 */
package com.ralrero.practice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.ClassInfo;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.ArrayWheelAdapter;
import com.ralrero.practice.ui.OnWheelChangedListener;
import com.ralrero.practice.ui.WheelView;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

/**
 * 设置班级
 */
@SuppressLint("ShowToast")
public class UserInfoClass extends Activity {
    private Button bt_setting_class_back;
    private Button bt_setting_class_save;

    private WheelView wheel_setting_class;

    private TextView tv_setclass_class;
    private TextView tv_setclass_major;

    private String[] className;
    private ArrayList<ClassInfo> allClass;

    private String currentUser;
    private UserInfo user;

    /**
     * PROGRESS_DLG is a dialog id, while PROGRESS_SHOW, PROGRESS_HIDE and EDIT_FAIL are Handler
     * message codes; these must not collide.
     */
    private final int PROGRESS_DLG = 2000;
    private final int PROGRESS_SHOW = 3000;
    private final int PROGRESS_HIDE = 4000;

    /**
     * checkIndex is a position in allClass and in className, which share one order. It starts at 0
     * and is changed by initWheelView and by the wheel listener.
     */
    private int checkIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_userinfo_class);

        // A blank static currentId is restored from the "current_id" preference.
        if (!StringHelper.isText(CommonDBO.currentId)) {
            SharedPreferences settings = this
                    .getSharedPreferences("sp_practice", MODE_PRIVATE);
            CommonDBO.currentId = settings.getString("current_id", "");
        }
        currentUser = CommonDBO.currentId;

        bt_setting_class_back = (Button) findViewById(R.id.bt_setting_class_back);
        bt_setting_class_save = (Button) findViewById(R.id.bt_setting_class_save);

        wheel_setting_class = (WheelView) findViewById(R.id.wheel_setting_class);

        tv_setclass_class = (TextView) findViewById(R.id.tv_setclass_class);
        tv_setclass_major = (TextView) findViewById(R.id.tv_setclass_major);

        bt_setting_class_back.setOnClickListener(clicker);
        bt_setting_class_save.setOnClickListener(clicker);

        // initWheelView reads allClass and user, so both loads must come before it.
        allClass = CommonDBO.getLocalClassList(currentUser);

        user = CommonDBO.getUserInfo(currentUser);

        initWheelView();
    }

    /**
     * onResume adds nothing beyond the base class and does not reload the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initWheelView() {

        // With an empty list, the wheel shows a single placeholder entry and save is disabled.
        // This keeps the save click from indexing into an empty allClass.
        if (allClass.size() > 0) {
            bt_setting_class_save.setEnabled(true);
            bt_setting_class_save.setTextColor(getResources().getColor(R.color.col_sign_enable));

            // The user's stored class and major are shown only when both are non-blank. Otherwise
            // the labels show the first entry, because checkIndex is still 0 at this point.
            if (StringHelper.isText(user.getClassName())
                    && StringHelper.isText(user.getMajor())) {
                tv_setclass_class.setText(user.getClassName());
                tv_setclass_major.setText(user.getMajor());
            } else {
                tv_setclass_class.setText(allClass.get(checkIndex).getClassName());
                tv_setclass_major.setText(allClass.get(checkIndex).getMajor());
            }

            // Each name is copied in list order, and checkIndex becomes the last position whose
            // name equals the user's class. For example, with names A, B, C and a stored class of
            // B, checkIndex becomes 1 and the wheel opens on B. If no name matches, checkIndex
            // stays 0.
            className = new String[allClass.size()];
            for (int i = 0; i < allClass.size(); i++) {
                className[i] = allClass.get(i).getClassName();
                if (allClass.get(i).getClassName().equals(user.getClassName())) {
                    checkIndex = i;
                }
            }

        } else {
            className = new String[]{"[数据无效]"};
            bt_setting_class_save.setEnabled(false);
            bt_setting_class_save.setTextColor(getResources().getColor(R.color.col_sign_disable));

        }

        // The wheel shows five rows at a time.
        wheel_setting_class.setVisibleItems(5);

        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(className);
        wheel_setting_class.setAdapter(adapter);
        wheel_setting_class.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue indexes allClass directly because className was built from allClass in
                // the same order. The labels and checkIndex follow each move of the wheel.
                tv_setclass_class.setText(allClass.get(newValue).getClassName());
                tv_setclass_major.setText(allClass.get(newValue).getMajor());
                checkIndex = newValue;
            }
        });

        // This runs after the adapter and listener are set and puts the wheel on the computed
        // index.
        wheel_setting_class.setCurrentItem(checkIndex);

    }

    /**
     * One listener serves both buttons and dispatches on the view id.
     */
    private View.OnClickListener clicker = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_setting_class_back:
                    UserInfoClass.this.finish();
                    break;
                case R.id.bt_setting_class_save:
                    // 向服务器提交修改
                    new ClassAndMajor().execute(allClass.get(checkIndex));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 联网修改班级和专业
     */
    private class ClassAndMajor extends AsyncTask<ClassInfo, Void, Boolean> {
        private ClassInfo info;

        @Override
        protected Boolean doInBackground(ClassInfo... params) {
            info = params[0];
            // The class is sent with its name and id, and the major call runs only if that call
            // returned true. The task fails if either call fails. If the class call succeeds but
            // the major call fails, local data is left unchanged.
            boolean check = new Accent().setBasis(currentUser,
                    info.getClassName(), info.getClassId(),
                    WebServiceDB.BasisClass);
            if (check) {
                check = new Accent().setBasis(currentUser,
                        info.getMajor(), info.getMajorId(), WebServiceDB.BasisMajor);
            }

            return check;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // 更新user_info
                boolean isCheck = CommonDBO.updateClassInfo(info);
                if (isCheck) {
                    // Hiding is posted before finish, and on failure it is posted before the
                    // toast; messages run in posting order.
                    handler.sendEmptyMessage(PROGRESS_HIDE);
                    UserInfoClass.this.finish();
                } else {
                    handler.sendEmptyMessage(PROGRESS_HIDE);
                    handler.sendEmptyMessage(EDIT_FAIL);
                }
            } else {
                handler.sendEmptyMessage(PROGRESS_HIDE);
                handler.sendEmptyMessage(EDIT_FAIL);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is requested on the UI thread before the background work begins.
            handler.sendEmptyMessage(PROGRESS_SHOW);
        }
    }

    private final int EDIT_FAIL = 2001;
    @SuppressLint({ "ShowToast", "HandlerLeak" })
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROGRESS_SHOW:
                    // showDialog builds the dialog through onCreateDialog on first use, and
                    // dismissDialog hides it.
                    UserInfoClass.this.showDialog(PROGRESS_DLG);
                    break;
                case PROGRESS_HIDE:
                    UserInfoClass.this.dismissDialog(PROGRESS_DLG);
                    break;
                case EDIT_FAIL:
                    Toast.makeText(getApplicationContext(), "设置失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than PROGRESS_DLG gives null.
        Dialog pDlg = null;
        switch (id) {
            case PROGRESS_DLG:
                pDlg = ProgressDialog.show(this, "", "请稍候...", true);
                break;
        }
        return pDlg;
    }
}
