/*
 * A base activity whose Back key sends the user to the home screen instead of closing the
 * activity; every other key gets the default handling.
 */
package com.ralrero.practice.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * 基类activity
 */
public class BaseActivity extends Activity {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For Back this stays false even though the home intent was started.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
