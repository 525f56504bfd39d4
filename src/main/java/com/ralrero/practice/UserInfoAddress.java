/*
 * Lets the signed-in user edit their address. onCreate resolves the current user id, and initView
 * pre-fills the field from the stored user info. A text watcher keeps a remaining-character count
 * and enables save only for non-blank input. Save runs EditAddress, which sends the trimmed text
 * to the server through Accent.setBasis on a background thread. On the UI thread it then writes
 * the same text into the local user_info table and closes the screen. A shared Handler drives the
 * progress dialog and the failure toast: onPreExecute posts PROGRESS_SHOW, and each branch of
 * onPostExecute posts PROGRESS_HIDE.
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
 * 设置地址
 */
public class UserInfoAddress extends Activity {
    private Button bt_setting_address_back;
    private Button bt_setting_address_save;

    private EditText et_address;
    private TextView tv_address_count;

    private String currentUser;

    /**
     * PROGRESS_DLG is the managed-dialog id used by showDialog, dismissDialog and onCreateDialog.
     * PROGRESS_SHOW, PROGRESS_HIDE and EDIT_FAIL are Handler message codes, so their values must
     * stay distinct from each other.
     */
    private final int PROGRESS_DLG = 2000;
    private final int PROGRESS_SHOW = 3000;
    private final int PROGRESS_HIDE = 4000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_userinfo_address);

        // CommonDBO.currentId is static state shared across screens. When it is blank, it is
        // reloaded from the "current_id" preference, with a blank default if that key is absent.
        if (!StringHelper.isText(CommonDBO.currentId)) {
            SharedPreferences settings = this
                    .getSharedPreferences("sp_practice", MODE_PRIVATE);
            CommonDBO.currentId = settings.getString("current_id", "");
        }
        currentUser = CommonDBO.currentId;

        // initView assigns the button and field references, so it must run before the listeners
        // below are attached. Because it runs before the watcher is registered, its pre-fill does
        // not trigger afterTextChanged, and save keeps the enabled state it has from the layout.
        initView();

        bt_setting_address_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoAddress.this.finish();
            }
        });

        bt_setting_address_save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is both sent to the server and stored locally.
                String address = et_address.getText().toString().trim();

                new EditAddress().execute(address);
            }
        });

        et_address.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter is 30 minus the trimmed length. For example, "  Main St 5 " trims to
                // 9 characters and shows 21. Nothing here clamps the value, so 32 characters would
                // show -2.
                int length = et_address.getText().toString().trim().length();
                tv_address_count.setText(String.valueOf((30 - length)));
                if (length > 0) {
                    bt_setting_address_save.setEnabled(true);
                    bt_setting_address_save.setTextColor(getResources().getColor(R.color.col_sign_enable));
                } else {
                    bt_setting_address_save.setEnabled(false);
                    bt_setting_address_save.setTextColor(getResources().getColor(R.color.col_sign_disable));
                }
            }
        });
    }

    /**
     * 修改地址接口的调用
     */
    private class EditAddress extends AsyncTask<String, Void, Boolean> {
        /**
         * The address is kept so that onPostExecute writes exactly the value the server accepted.
         */
        private String address;

        @Override
        protected Boolean doInBackground(String... params) {
            address = params[0];
            boolean check = new Accent().setBasis(currentUser, address, WebServiceDB.BasisAddress);
            return check;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // 更新user_info
                DBBaseOperation dbs = new DBBaseOperation(DBOperationDB.DBNAME);
                // Doubling single quotes keeps the text inside the SQL string literal; for
                // example, O'Hara becomes 'O''Hara'. The local row is only written after the
                // server call succeeded.
                boolean isCheck = dbs.update("update user_info set "+DBOperationDB.TABLE_USER_ADDRESS+"='"+address.replace("'", "''")+"' where userid="+currentUser);
                // The database is closed before branching, so it is released on both outcomes.
                dbs.closeDb();
                if (isCheck) {
                    // Hiding is posted before finish so the dialog is dismissed through this
                    // activity's handler.
                    handler.sendEmptyMessage(PROGRESS_HIDE);
                    UserInfoAddress.this.finish();
                } else {
                    handler.sendEmptyMessage(PROGRESS_HIDE);
                    // Messages are handled in the order they are posted, so the dialog is gone
                    // before the toast shows.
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
            // onPreExecute runs on the UI thread before doInBackground starts, and the dialog
            // appears once this message is handled.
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
                    // The first showDialog for this id calls onCreateDialog; dismissDialog hides
                    // that dialog without dropping it.
                    UserInfoAddress.this.showDialog(PROGRESS_DLG);
                    break;
                case PROGRESS_HIDE:
                    UserInfoAddress.this.dismissDialog(PROGRESS_DLG);
                    break;
                case EDIT_FAIL:
                    Toast.makeText(getApplicationContext(), "设置失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than PROGRESS_DLG yields null.
        Dialog pDlg = null;
        switch (id) {
            case PROGRESS_DLG:
                // ProgressDialog.show creates and displays an indeterminate dialog with an empty
                // title.
                pDlg = ProgressDialog.show(this, "", "请稍候...", true);
                break;
        }
        return pDlg;
    }

    private void initView() {
        bt_setting_address_back = (Button) findViewById(R.id.bt_setting_address_back);
        bt_setting_address_save = (Button) findViewById(R.id.bt_setting_address_save);

        et_address = (EditText) findViewById(R.id.et_address);
        tv_address_count = (TextView) findViewById(R.id.tv_address_count);

        // Only a non-blank stored address is put into the field; otherwise the layout's content
        // stays.
        String address = CommonDBO.getUserInfo(currentUser).getAddress();
        if (StringHelper.isText(address)) {
            et_address.setText(address);
        }
        // 设置软键盘默认为隐藏，当该界面产生焦点时。
        EditTextUtil.panOut(et_address);

        // The counter is set here because the watcher is not attached yet and would not update it.
        int length = et_address.getText().toString().trim().length();
        tv_address_count.setText(String.valueOf((30 - length)));
    }
}
