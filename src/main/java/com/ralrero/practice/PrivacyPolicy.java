/*
 * Shows the privacy terms by loading WebServiceDB.PrivacyUrl into a WebView under a title taken
 * from resources.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrero.practice.db.WebServiceDB;

/**
 * 隐私条款（用户协议）
 */
public class PrivacyPolicy extends Activity {
	private TextView privatepolicy_title;
	private WebView wv_setting_about;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_and_help);

		privatepolicy_title = (TextView) findViewById(R.id.privatepolicy_title);
		privatepolicy_title.setText(getResources().getString(R.string.txt_private));

		wv_setting_about = (WebView) findViewById(R.id.wv_setting_about);
		wv_setting_about.loadUrl(WebServiceDB.PrivacyUrl);
	}

	//监听“返回键”
	public void back(View v) {
		// Takes the clicked View, the signature an XML onClick attribute needs, and closes this
		// screen.
		this.finish();
	}
}
