/*
 * Lets the signed-in user edit their company name. onCreate resolves the current user id, initView
 * pre-fills the field from stored user info, and a text watcher updates a remaining-character
 * count. The same watcher enables save only when the trimmed text is non-blank. Save runs
 * EditCompany, which submits the trimmed text through Accent.setBasis off the UI thread. On the UI
 * thread it then writes the value into the local user_info table and closes the screen. Progress
 * and failure feedback go through a Handler: PROGRESS_SHOW is posted before the work, and
 * PROGRESS_HIDE is posted on every outcome.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBBaseOperation;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;

/**
 * 设置企业
 */
public class UserInfoCompany extends Activity {
    private Button bt_setting_company_back;
    private Button bt_setting_company_save;

    private EditText et_company;
    private TextView tv_company_count;

    private String currentUser;

    /**
     * PROGRESS_DLG identifies the managed dialog; the other constants are Handler message codes
     * and must differ from each other.
     */
    private final int PROGRESS_DLG = 2000;
    private final int PROGRESS_SHOW = 3000;
    private final int PROGRESS_HIDE = 4000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_userinfo_company);

        // A blank static currentId is restored from the "current_id" preference, with a blank
        // default when the key is absent.
        if (!StringHelper.isText(CommonDBO.currentId)) {
            SharedPreferences settings = this
                    .getSharedPreferences("sp_practice", MODE_PRIVATE);
            CommonDBO.currentId = settings.getString("current_id", "");
        }
        currentUser = CommonDBO.currentId;

        // initView must run first because it assigns the views used below. Its pre-fill happens
        // before the watcher exists, so the initial save state comes from the layout.
        initView();

        bt_setting_company_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoCompany.this.finish();
            }
        });

        bt_setting_company_save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is what the server receives and what is stored locally.
                String company = et_company.getText().toString().trim();

                new EditCompany().execute(company);
            }
        });

        et_company.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter is 30 minus the trimmed length. For example, a 12-character name
                // shows 18, and longer than 30 shows a negative number.
                int length = et_company.getText().toString().trim().length();
                tv_company_count.setText(String.valueOf((30 - length)));
                if (length > 0) {
                    bt_setting_company_save.setEnabled(true);
                    bt_setting_company_save.setTextColor(getResources().getColor(R.color.col_sign_enable));
                } else {
                    bt_setting_company_save.setEnabled(false);
                    bt_setting_company_save.setTextColor(getResources().getColor(R.color.col_sign_disable));
                }
            }
        });
    }

    /**
     * 修改企业接口的调用
     */
    private class EditCompany extends AsyncTask<String, Void, Boolean> {
        /**
         * The company name is kept so the local write uses the exact value sent.
         */
        private String company;

        @Override
        protected Boolean doInBackground(String... params) {
            company = params[0];
            boolean check = new Accent().setBasis(currentUser, company, WebServiceDB.BasisCompany);
            return check;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // 更新user_info
                DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
                // Single quotes are doubled so the value stays inside the SQL literal. This write
                // only happens after the server reported success.
                boolean isCheck = dbs.update("update user_info set "+DBOperationDB.TABLE_USER_COMPANY+"='"+company.replace("'", "''")+"' where userid="+currentUser);
                // Closing before the branch releases the database whichever way the update went.
                dbs.closeDb();
                if (isCheck) {
                    // The dialog is dismissed via the handler before the activity finishes.
                    handler.sendEmptyMessage(PROGRESS_HIDE);
                    UserInfoCompany.this.finish();
                } else {
                    handler.sendEmptyMessage(PROGRESS_HIDE);
                    // The dialog is hidden first, then the toast shows, in posting order.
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
            // onPreExecute runs on the UI thread ahead of doInBackground.
            handler.sendEmptyMessage(PROGRESS_SHOW);
        }
    }

    /**
     * EDIT_FAIL is declared after the task class, but as an instance field it is still visible
     * inside it.
     */
    private final int EDIT_FAIL = 2001;

    @SuppressLint({ "ShowToast", "HandlerLeak" })
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PROGRESS_SHOW:
                    // The first showDialog call builds the dialog via onCreateDialog.
                    UserInfoCompany.this.showDialog(PROGRESS_DLG);
                    break;
                case PROGRESS_HIDE:
                    UserInfoCompany.this.dismissDialog(PROGRESS_DLG);
                    break;
                case EDIT_FAIL:
                    Toast.makeText(getApplicationContext(), "设置失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than PROGRESS_DLG return null.
        Dialog pDlg = null;
        switch (id) {
            case PROGRESS_DLG:
                // This creates and shows an indeterminate dialog with no title.
                pDlg = ProgressDialog.show(this, "", "请稍候...", true);
                break;
        }
        return pDlg;
    }

    private void initView() {
        bt_setting_company_back = (Button) findViewById(R.id.bt_setting_company_back);
        bt_setting_company_save = (Button) findViewById(R.id.bt_setting_company_save);

        et_company = (EditText) findViewById(R.id.et_company);
        tv_company_count = (TextView) findViewById(R.id.tv_company_count);

        // A stored company is pre-filled only when it is non-blank.
        String company = CommonDBO.getUserInfo(currentUser).getCompany();
        if (StringHelper.isText(company)) {
            et_company.setText(company);
        }
        // 设置软键盘默认为隐藏，当该界面产生焦点时。
        EditTextUtil.panOut(et_company);

        // The counter is set once here because the watcher is not yet attached.
        int length = et_company.getText().toString().trim().length();
        tv_company_count.setText(String.valueOf((30 - length)));
    }
}
