/*
 * Checks for an app update and installs it. The version code passed in the intent is compared with
 * the installed one, and any difference leads to a prompt; an equal code leads to a "latest
 * version" dialog that closes the screen. On accept, a spinner is shown while an AsyncTask
 * downloads the APK to external storage. The task keeps the download only if its package name and
 * signatures match the installed app, and deletes it otherwise. A successful download is handed to
 * the package installer, and this screen finishes when the installer returns. A failure is
 * reported with a toast.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.ralrero.practice.util.VersionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateActivity extends Activity {

    /**
     * verCode and verName come from the intent extras and describe the version offered for
     * download.
     */
    private int verCode;
    private String verName;
    private static final String TAG = "Update";
    public ProgressDialog pBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_version);
        Bundle bundle = this.getIntent().getExtras();
        verCode = bundle.getInt("verCode");
        verName = bundle.getString("verName");

        // Any difference triggers the prompt, not only a higher code, since the check is a plain
        // inequality.
        if (VersionUtil.getVerCode(UpdateActivity.this) != verCode) {
            showUpdateDialog();
        } else {
            notUpdate();
        }
    }

    /**
     * 有更新弹出框提示
     */
    private void showUpdateDialog() {
        StringBuffer sb = new StringBuffer();
        sb.append("当前版本:");
        sb.append(VersionUtil.getVerName(this));
        sb.append(", 发现新版本:");
        sb.append(verName);
        sb.append(", 请立刻更新！");
        Dialog dialog = new AlertDialog.Builder(this).setTitle("软件更新").setMessage(sb.toString())
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 马上更新
                        update();
                    }
                }).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 稍后更新
                        finish();
                    }
                }).create();// 创建
        // 显示对话框
        dialog.show();
    }

    /**
     * The spinner is shown before the task starts and is cancelled in onPostExecute whatever the
     * outcome.
     */
    private void update() {
        // 执行下载更新
        pBar = new ProgressDialog(UpdateActivity.this);
        pBar.setTitle("正在下载");
        pBar.setMessage("请稍候...");
        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pBar.show();

        // 用户点击确定
        new LoadingAPK().execute(VersionUtil.getUrl() + "practice.apk");
    }

    /**
     * 不用更新，弹出框提示
     */
    private void notUpdate() {
        StringBuffer sb = new StringBuffer();
        sb.append("当前版本:");
        sb.append(VersionUtil.getVerName(this));
        sb.append(",\n已是最新版,无需更新!");
        Dialog dialog = new AlertDialog.Builder(UpdateActivity.this).setTitle("软件更新")
                .setMessage(sb.toString())
                // 设置内容
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 点击“确定”后的操作
                        finish();
                    }
                }).create();// 创建
        // 显示对话框
        dialog.show();
    }

    private class LoadingAPK extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean result = true;
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(arg0[0]);
            try {
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                entity.getContentLength();
                InputStream is = entity.getContent();
                FileOutputStream fileOutputStream = null;
                if (is != null) {
                    // Always writes to the same file name in the external storage root, replacing
                    // any earlier download.
                    File file = new File(Environment.getExternalStorageDirectory(), "practice.apk");
                    fileOutputStream = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int ch = -1;
                    int count = 0;
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    while ((ch = is.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, ch);
                        count += ch;
                    }
                }
                fileOutputStream.flush();
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                result = false;
            }
            // The signature check runs only after a completed download; a mismatched file is
            // deleted so the installer is never offered it.
            if (result) {
                File apk = new File(Environment.getExternalStorageDirectory(), "practice.apk");
                if (!hasSameSignatureAsInstalled(apk)) {
                    apk.delete();
                    result = false;
                }
            }
            return result;
        }

        /**
         * Returns true only when the archive can be parsed, carries signatures, has this app's
         * package name, and has signatures equal in order to the installed app's; Arrays.equals
         * compares element by element.
         */
        private boolean hasSameSignatureAsInstalled(File apk) {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            try {
                PackageInfo installed = pm.getPackageInfo(getPackageName(),
                        PackageManager.GET_SIGNATURES);
                return installed.signatures != null
                        && Arrays.equals(installed.signatures, archive.signatures);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Cancels the spinner from update() on the UI thread before reporting the result.
            pBar.cancel();

            if (result) {
                // 安装下载好的文件
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                "practice.apk")),
                        "application/vnd.android.package-archive");
                // Started for a result only so that onActivityResult can close this screen when
                // the installer returns.
                startActivityForResult(intent, 1);
            } else {
                Toast.makeText(UpdateActivity.this, "更新失败!请检查网络或稍后再试！", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes on any result code, whether the install was completed or cancelled.
        finish();
    }
}
