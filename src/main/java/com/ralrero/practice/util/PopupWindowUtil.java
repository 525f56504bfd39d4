/*
 * Creates popups lazily. Callers keep the window in a field and pass it back, so every call after
 * the first returns the same instance and ignores the view argument.
 */
package com.ralrero.practice.util;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class PopupWindowUtil {

	/**
	 * 整屏宽的弹出框，已有时直接返回
	 */
	public static PopupWindow getPopupWindow(PopupWindow pw, View view) {
		if (pw == null) {
			// Full width here and content width in getDropDown; both take their height from the
			// content.
			pw = create(view, LayoutParams.MATCH_PARENT);
		}
		return pw;
	}

	/**
	 * 按内容大小的下拉菜单，已有时直接返回
	 */
	public static PopupWindow getDropDown(PopupWindow pw, View view) {
		if (pw == null) {
			pw = create(view, LayoutParams.WRAP_CONTENT);
		}
		return pw;
	}

	private static PopupWindow create(View view, int width) {
		// 可获得焦点，弹出框里的输入框才能输入
		PopupWindow pw = new PopupWindow(view, width, LayoutParams.WRAP_CONTENT, true);
		// 设置背景后点击外部才会消失，透明背景不改变外观
		pw.setBackgroundDrawable(new ColorDrawable(0));
		pw.setOutsideTouchable(true);
		pw.setTouchable(true);
		return pw;
	}
}
