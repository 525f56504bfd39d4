/*
 * An About screen that sends taps on three rows and a privacy label to other screens, or starts an
 * update check. The check shows a spinner and runs a background task that fetches a version JSON
 * from the server and reads the version code and name from its first record. On success it opens
 * UpdateActivity with those two values; any failure in fetching or parsing becomes a null result
 * and a toast.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.domain.HttpResult;
import com.ralrero.practice.domain.JSONHandler;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.VersionUtil;

import java.util.Map;

public class SettingAbout extends Activity {
    private RelativeLayout rl_about_evaluate,rl_about_introduce,rl_about_response;
    private TextView tv_about_privacy;
    /**
     * A new dialog is created on every update check, and the same one is cancelled in
     * CheckUpdate.onPostExecute.
     */
    public ProgressDialog pBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_about);

        rl_about_evaluate = (RelativeLayout) findViewById(R.id.rl_about_evaluate);
        rl_about_introduce = (RelativeLayout) findViewById(R.id.rl_about_introduce);
        rl_about_response = (RelativeLayout) findViewById(R.id.rl_about_response);
        tv_about_privacy = (TextView) findViewById(R.id.tv_about_privacy);

        rl_about_evaluate.setOnClickListener(clicker);
        rl_about_introduce.setOnClickListener(clicker);
        rl_about_response.setOnClickListener(clicker);
        tv_about_privacy.setOnClickListener(clicker);

    }
    
    /**
     * Takes a View so it has the signature of a click handler; it only closes this screen.
     */
    public void back(View v){
    	finish();
    }

    // button监听
    private View.OnClickListener clicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all four views and picks the action by view id; an id with no
            // case does nothing.
            switch (v.getId()) {
                case R.id.rl_about_evaluate:
                	checkForUpdate();
                    break;
                case R.id.rl_about_introduce:
                    Intent intent = new Intent(SettingAbout.this, AboutIntroduce.class);
                    startActivity(intent);
                    break;
                case R.id.rl_about_response:
                   Intent help = new Intent(SettingAbout.this,HelpQandA.class);
                   startActivity(help);
                   break;
                case R.id.tv_about_privacy:
                   Intent privacy = new Intent(SettingAbout.this,PrivacyPolicy.class);
                   startActivity(privacy);
                   break;
            }
        }
    };
    
    private void checkForUpdate(){
    	pBar=new ProgressDialog(this);
    	pBar.setTitle("正在检查更新");   
    	pBar.setMessage("请稍候...");   
    	pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
    	pBar.show();
    	CheckUpdate checkUpdate=new CheckUpdate();
    	checkUpdate.execute(VersionUtil.getUrl()+"practice.apk");
    }
    
    /**
     * VersionUtil only carries the fetched version code and name here; a null result means the
     * check failed.
     */
    private class CheckUpdate extends AsyncTask<String, Void, VersionUtil>{

		@Override
		protected VersionUtil doInBackground(String... params) {
			VersionUtil vu = null;
			try {
				Accent accent = new Accent();
				// The version file ver.json is requested relative to VersionUtil.getUrl() and
				// parsed by a JSONHandler keyed "updateResult".
				HttpResult result = accent.get(VersionUtil.getUrl()+"ver.json", new JSONHandler("updateResult"));
				// Only the first record is read; an empty list throws, and the catch below turns
				// that into null.
				Map<String, String> versionInfo = result.getListMap().get(0);
				vu = new VersionUtil();
				// A missing or non-numeric verCode makes parseInt throw, which also ends in a null
				// result.
				vu.setNewVerCode(Integer.parseInt(versionInfo.get("verCode")));
				vu.setNewVerName(versionInfo.get("verName"));
				
			} catch (Exception e) {
				vu = null;
			}
			return vu;
		}

		@Override
		protected void onPostExecute(VersionUtil result) {
			super.onPostExecute(result);
			// Runs on the UI thread, and the spinner is closed before either branch.
			pBar.cancel();
			if(result != null){
				// The versions are not compared here; the fetched code and name go to
				// UpdateActivity under the keys verCode and verName.
				Intent intent = new Intent(SettingAbout.this,UpdateActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("verCode", result.getNewVerCode());
				bundle.putString("verName", result.getNewVerName());
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				Toast.makeText(SettingAbout.this, "检查更新失败!请检查网络或稍后再试！", Toast.LENGTH_SHORT).show();
			}
		}
    }
}
