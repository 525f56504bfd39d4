/*
 * Reuses the emoji pager's one-view-per-page handling unchanged for the intro pages.
 */
package com.ralrero.practice.adapter;

import android.view.View;

import java.util.List;

/**
 * 功能介绍页的ViewPager适配器：每页一个View，与表情页相同
 */
public class IntroPagerAdapter extends EmojiPagerAdapter {

	public IntroPagerAdapter(List<View> views) {
		super(views);
	}
}
