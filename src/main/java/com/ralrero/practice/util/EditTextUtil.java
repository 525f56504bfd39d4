/*
 * Static helpers for the soft keyboard and input boxes: hiding the keyboard for an activity,
 * focusing an EditText with the cursor at its end and asking for the keyboard, and tying a clear
 * icon to whether the box has text.
 */
package com.ralrero.practice.util;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

public class EditTextUtil {

	/**
	 * 收回软键盘，没有焦点时不做处理
	 */
	public static void hideInput(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the focused view's window token, so the keyboard of the window holding focus is
			// the one hidden.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 输入框获得焦点，光标置于末尾处，并弹出软键盘
	 */
	public static void panOut(EditText et) {
		et.requestFocus();
		et.setSelection(et.getText().length());
		InputMethodManager imm = (InputMethodManager) et.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 输入框有内容时显示删除图标，点击图标清空输入框
	 */
	public static void setEditTextClear(final EditText et, final ImageView delete) {
		// Set once here so text already present shows the icon; later edits update it through the
		// watcher.
		delete.setVisibility(et.getText().length() > 0 ? View.VISIBLE : View.GONE);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				delete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing fires afterTextChanged, which hides the icon; each call to this method
				// adds another watcher.
				et.setText("");
			}
		});
	}
}
