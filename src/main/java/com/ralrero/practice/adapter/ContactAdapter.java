/*
 * Builds one contact list from three sections in a fixed order: star friends, then the user's chat
 * groups, then all friends. A position is mapped to a section by offsets. Positions below
 * stars.size() are stars, the next groups.size() positions are groups, and the rest index
 * allFriends. getItem, getItemViewType and getView all rely on this layout. Star and friend rows
 * share one row layout and FriendHolder, while group rows use their own layout and GroupHolder. A
 * header shows on the first row of each section, and among friends wherever the letter index
 * changes. The update methods only replace lists and leave notifying the view to the caller.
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
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.ContactDataUtil;
import com.ralrero.practice.util.LetterIndexUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

/**
 * 联系人界面数据适配器
 * 
 */
public class ContactAdapter extends BaseAdapter {
	/**
	 * These codes are returned by getItemViewType and must stay within 0 to getViewTypeCount()-1
	 * for view recycling.
	 */
	private static final int STARS = 0;
	private static final int GROUP = 1;
	private static final int FRIEND = 2;

	private ArrayList<UserInfo> stars;
	private ArrayList<ContactGroup> groups;
	private ArrayList<UserInfo> allFriends;
	private LayoutInflater flater;
	/**
	 * Read once when the adapter is built; later group and star lookups use this copy even if
	 * CommonDBO.currentId changes.
	 */
	private String currentId = CommonDBO.currentId;
	/**
	 * Scratch fields overwritten on every getView, getItem or getItemViewType call; they carry no
	 * state between calls.
	 */
	private FriendHolder friendHolder;
	private GroupHolder groupHolder;
	private int groupPosition;
	private int friendPosition;
	private int groupLow;
	private int groupHigh;

	/**
	 * Stars are derived from the given friends, and groups are loaded for currentId, both at
	 * construction time.
	 */
	public ContactAdapter(ArrayList<UserInfo> friends, LayoutInflater flater) {
		this.flater = flater;
		this.allFriends = friends;
		this.groups = ContactDataUtil.getMyGroups(currentId);
		this.stars = ContactDataUtil.getStarFriend(friends, currentId);
	}

	@Override
	public int getCount() {
		// For example, 2 stars, 3 groups and 10 friends give 15 rows.
		return stars.size() + groups.size() + allFriends.size();
	}

	/**
	 * 获取星级好友数
	 */
	public int getStarCount() {
		return stars.size();
	}

	/**
	 * 获取群个数
	 */
	public int getGroupCount() {
		return groups.size();
	}

	/**
	 * 更新所有人数据
	 */
	public void updateAllFriends(ArrayList<UserInfo> friends) {
		// Only the friends section changes; stars keep their earlier derivation until updateStars
		// is called.
		this.allFriends = friends;
	}

	/**
	 * 更新星级好友
	 */
	public void updateStars(ArrayList<UserInfo> friends) {
		stars = ContactDataUtil.getStarFriend(friends, currentId);
	}

	/**
	 * 更新群数据
	 */
	public void updateGroup() {
		this.groups = ContactDataUtil.getMyGroups(currentId);
	}

	@Override
	public Object getItem(int position) {
		// For example, with 2 stars and 3 groups, position 4 gives groupPosition 2 (the third
		// group) and position 6 gives friendPosition 1.
		groupPosition = position - stars.size();
		friendPosition = position - stars.size() - groups.size();
		// The result is a UserInfo for star and friend rows and a ContactGroup for group rows, so
		// callers must check the type before casting.
		return (stars != null && stars.size() > 0 && position < stars.size()) ? stars
				.get(position) : ((groups != null && groups.size() > 0 && position < (stars
				.size() + groups.size())) ? groups.get(groupPosition)
				: allFriends.get(friendPosition));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Group rows occupy the range from groupLow up to but not including groupHigh; with 2
		// stars and 3 groups that is positions 2, 3 and 4.
		groupLow = stars.size();
		groupHigh = stars.size() + groups.size();

		return (stars != null && stars.size() > 0 && position < stars.size()) ? STARS
				: (groups.size() > 0 && position >= groupLow && position < groupHigh) ? GROUP
						: FRIEND;
	}

	@Override
	public int getViewTypeCount() {
		// Three types let ListView hand back only a recycled view of the same type, although star
		// and friend rows inflate the same layout.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// A new view gets the holder that matches its type, so the casts in the recycled branch
		// below always find the right holder class.
		if (convertView == null) {
			switch (type) {
			case STARS:
			case FRIEND:
				friendHolder = new FriendHolder();
				convertView = flater.inflate(R.layout.contact_friend_row, null);
				friendHolder.tv_alpha = (TextView) convertView
						.findViewById(R.id.tv_alpha);
				friendHolder.iv_contact_head = (ImageView) convertView
						.findViewById(R.id.iv_contact_head);
				friendHolder.tv_contact_name = (TextView) convertView
						.findViewById(R.id.tv_contact_name);
				friendHolder.tv_contact_sign = (TextView) convertView
						.findViewById(R.id.tv_contact_sign);
				friendHolder.iv_choose_contact = (ImageView) convertView
						.findViewById(R.id.iv_choose_contact);
				convertView.setTag(friendHolder);
				break;
			case GROUP:
				convertView = flater.inflate(R.layout.contact_group_row, null);
				groupHolder = new GroupHolder();
				groupHolder.iv_contact_head = (ImageView) convertView
						.findViewById(R.id.iv_contact_head);
				groupHolder.tv_alpha = (TextView) convertView
						.findViewById(R.id.tv_alpha);
				groupHolder.tv_contact_name = (TextView) convertView
						.findViewById(R.id.tv_contact_name);
				convertView.setTag(groupHolder);
				break;
			}
		} else {
			switch (type) {
			case STARS:
			case FRIEND:
				friendHolder = (FriendHolder) convertView.getTag();
				break;
			case GROUP:
				groupHolder = (GroupHolder) convertView.getTag();
				break;
			}
		}
		switch (type) {
		case STARS:
			// Stars start at position 0, so the position indexes stars directly.
			String image = stars.get(position).getSmallImage();// 获取到头像
			if (StringHelper.isText(image)) {
				Accent.setImage(friendHolder.iv_contact_head, image,
						R.drawable.default_user_head);
			} else {
				// A head download of the row it showed before is not set on it.
				friendHolder.iv_contact_head.setTag(null);
				friendHolder.iv_contact_head
						.setImageResource(R.drawable.default_user_head);
			}
			friendHolder.tv_contact_name.setText(stars.get(position)
					.getTrueName());
			friendHolder.tv_contact_sign.setText(stars.get(position)
					.getAutograph());
			// Only the first star row shows the section header.
			if (position == 0) {
				friendHolder.tv_alpha.setVisibility(View.VISIBLE);
				friendHolder.tv_alpha.setText("星级好友");
			} else {
				friendHolder.tv_alpha.setVisibility(View.GONE);
			}
			break;
		case GROUP:
			groupPosition = position - stars.size();
			groupHolder.tv_contact_name.setText(groups.get(groupPosition)
					.getGroupName());
			// The first group row sits right after the stars, at position stars.size().
			if (position == stars.size()) {
				groupHolder.tv_alpha.setVisibility(View.VISIBLE);
				groupHolder.tv_alpha.setText("聊天群");
			} else {
				groupHolder.tv_alpha.setVisibility(View.GONE);
			}
			groupHolder.iv_contact_head
					.setImageResource(R.drawable.default_group_header);
			break;
		case FRIEND:
			// For example, with 2 stars and 3 groups, position 5 maps to the first friend.
			friendPosition = position - stars.size() - groups.size();
			String friendImg = allFriends.get(friendPosition).getSmallImage();// 获取到头像
			if (StringHelper.isText(friendImg)) {
				Accent.setImage(friendHolder.iv_contact_head, friendImg,
						R.drawable.default_user_head);
			} else {
				// A head download of the row it showed before is not set on it.
				friendHolder.iv_contact_head.setTag(null);
				friendHolder.iv_contact_head
						.setImageResource(R.drawable.default_user_head);
			}
			friendHolder.tv_contact_name.setText(allFriends.get(friendPosition)
					.getTrueName());
			friendHolder.tv_contact_sign.setText(allFriends.get(friendPosition)
					.getAutograph());
			String currentStr = LetterIndexUtil.getAlpha(allFriends.get(
					friendPosition).getTrueName());
			// For the first friend, the previous letter is taken as empty.
			String previewStr = "";
			if ((friendPosition - 1) >= 0) {
				previewStr = LetterIndexUtil.getAlpha(allFriends.get(
						friendPosition - 1).getTrueName());
			} else {
				previewStr = "";
			}
			// A header shows whenever the letter differs from the previous friend's, so the
			// headers group correctly only if allFriends is ordered by letter; letters X, Y, Y
			// give headers on the first two rows only.
			if (!previewStr.equals(currentStr)) {
				friendHolder.tv_alpha.setVisibility(View.VISIBLE);
				friendHolder.tv_alpha.setText(currentStr);
			} else {
				friendHolder.tv_alpha.setVisibility(View.GONE);
			}
			break;
		}
		return convertView;
	}

	static class FriendHolder {
		TextView tv_alpha;
		ImageView iv_contact_head;
		TextView tv_contact_name;
		TextView tv_contact_sign;
		ImageView iv_choose_contact;
	}

	static class GroupHolder {
		TextView tv_alpha;
		ImageView iv_contact_head;
		TextView tv_contact_name;
	}
}
