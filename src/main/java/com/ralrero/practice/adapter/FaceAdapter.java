/*
 * Fills one emoji grid page: cells are inflated from chatting_express_single, reused through
 * convertView, and show the emoji's drawable resource id.
 */
package com.ralrero.practice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralrero.practice.R;
import com.ralrero.practice.domain.ChatEmoji;

import java.util.List;

/**
 * 一页表情的数据适配器
 */
public class FaceAdapter extends BaseAdapter {
	private List<ChatEmoji> data;
	private LayoutInflater inflater;

	public FaceAdapter(Context context, List<ChatEmoji> list) {
		this.inflater = LayoutInflater.from(context);
		this.data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position serves as the id; items carry no stable id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a new cell is inflated; a recycled cell is rebound below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chatting_express_single, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		ChatEmoji emoji = data.get(position);
		// 空格不显示图片
		if (emoji.getId() == 0) {
			// Clearing is needed because a recycled cell may still show the previous emoji's
			// image.
			image.setImageDrawable(null);
		} else {
			image.setImageResource(emoji.getId());
		}
		return convertView;
	}
}
