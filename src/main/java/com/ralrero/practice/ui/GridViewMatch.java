/*
 * Makes a GridView report the height of all its rows rather than a scrolling window, so it can sit
 * inside a scrolling parent.
 */
package com.ralrero.practice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在ScrollView中的GridView，高度按全部内容展开
 */
public class GridViewMatch extends GridView {

	public GridViewMatch(Context context) {
		super(context);
	}

	public GridViewMatch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewMatch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, since its top two
		// bits store the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
