/*
 * Lists friends with letter section headers, and can switch to a choose mode that shows a
 * selection mark on each row from that friend's isChoose flag. The constructor sorts the list
 * through FileUtil.sortName, but update shows a new list in its given order, and the headers
 * depend on that order. setChooseMode also removes the current user's own entry.
 */
package com.ralrero.practice.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrero.practice.R;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.LetterIndexUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

/**
 * 好友列表数据适配器
 * 
 */
public class ContactFriendAdapter extends BaseAdapter {
	private ArrayList<UserInfo> friends = null;
	/**
	 * getView touches the choose mark only while this is true.
	 */
	private boolean isChooseMode=false;
	/**
	 * Scratch holder for the row being bound in the current getView call.
	 */
	private Holder holder;
	private LayoutInflater inflater;

	public ContactFriendAdapter(ArrayList<UserInfo> friends,
			LayoutInflater flater) {
		this.inflater = flater;
		this.friends = FileUtil.sortName(friends);
	}

	public void update(ArrayList<UserInfo> friends) {
		this.friends = friends;
		// Unlike setChooseMode, this refreshes the view at once.
		notifyDataSetChanged();
	}

	public void setChooseMode(boolean flag) {
		this.isChooseMode=flag;
		// Entries whose id equals CommonDBO.currentId are removed, so in choose mode the user's
		// own row is not listed; the view is not notified here.
		for (int i = 0; i < friends.size(); i++) {
			if (friends.get(i).getUserId().equals(CommonDBO.currentId)) {
				friends.remove(i);
			}
		}
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
		} else {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.contact_friend_row, null);
			holder.tv_alpha = (TextView) convertView.findViewById(R.id.tv_alpha);
			holder.iv_contact_head = (ImageView) convertView.findViewById(R.id.iv_contact_head);
			holder.tv_contact_name = (TextView) convertView.findViewById(R.id.tv_contact_name);
			holder.tv_contact_sign = (TextView) convertView.findViewById(R.id.tv_contact_sign);
			holder.iv_choose_contact=(ImageView) convertView.findViewById(R.id.iv_choose_contact);
			convertView.setTag(holder);
		}
		if(isChooseMode){
			holder.iv_choose_contact.setVisibility(View.VISIBLE);
			// Reset to unselected first, so a recycled row does not keep a selected mark from the
			// row it showed before.
			holder.iv_choose_contact.setBackgroundResource(R.drawable.cellnotselected);
			if(position<friends.size()){
				if(friends.get(position).isChoose()){
					holder.iv_choose_contact.setBackgroundResource(R.drawable.cellblueselected);
				}else {
					holder.iv_choose_contact.setBackgroundResource(R.drawable.cellnotselected);
				}
			}
		}
		String image = friends.get(position).getSmallImage();// 获取到头像
		if (StringHelper.isText(image)) {
			// The default head is passed as the image to use before or instead of the loaded one.
			Accent.setImage(holder.iv_contact_head, image,R.drawable.default_user_head);
		} else {
			// A head download of the row it showed before is not set on it.
			holder.iv_contact_head.setTag(null);
			holder.iv_contact_head.setImageResource(R.drawable.default_user_head);
		}
		holder.tv_contact_name.setText(friends.get(position).getTrueName());
		holder.tv_contact_sign.setText(friends.get(position).getAutograph());
		// Same rule as the contact list: a header shows where the letter index differs from the
		// previous row's, and row 0 compares against an empty string, so letters X, Y, Y give
		// headers on rows 0 and 1 only.
		String currentStr = LetterIndexUtil.getAlpha(friends.get(position).getTrueName());
		String previewStr = "";
		if ((position - 1) >= 0) {
			previewStr = LetterIndexUtil.getAlpha(friends.get(position - 1).getTrueName());
		} else {
			previewStr = "";
		}
		if (!previewStr.equals(currentStr)) {
			holder.tv_alpha.setVisibility(View.VISIBLE);
			holder.tv_alpha.setText(currentStr);
		} else {
			holder.tv_alpha.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class Holder {
		TextView tv_alpha;
		ImageView iv_contact_head;
		TextView tv_contact_name;
		TextView tv_contact_sign;
		ImageView iv_choose_contact;
	}

}
