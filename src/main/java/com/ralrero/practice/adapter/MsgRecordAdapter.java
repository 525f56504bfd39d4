package com.ralrero.practice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrero.practice.R;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.domain.TMessage;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;
import com.ralrero.practice.util.TimeRender;

import java.util.ArrayList;

/**
 * 消息Adapter
 * 
 */
public class MsgRecordAdapter extends BaseAdapter {

	private ArrayList<TMessage> msgList;
	private Context mContext;

	public MsgRecordAdapter(ArrayList<TMessage> msgList, Context context) {
		this.msgList = msgList;
		mContext = context;
	}

	/**
	 * 更新adapter
	 * 
	 * @param info
	 */
	public void update(ArrayList<TMessage> info) {
		msgList = info;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null && convertView instanceof RelativeLayout) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = View.inflate(mContext, R.layout.message_list_item, null);
			holder = new ViewHolder();
			// 消息头像
			holder.iv_message_head = (ImageView) convertView.findViewById(R.id.iv_message_head);
			// 好友姓名
			holder.tv_message_name = (TextView) convertView.findViewById(R.id.tv_message_name);
			// 消息内容
			holder.tv_message_content = (TextView) convertView.findViewById(R.id.tv_message_content);
			// 消息时间
			holder.tv_message_time = (TextView) convertView.findViewById(R.id.tv_message_time);
			// 未读消息数量
			holder.tv_message_count = (TextView) convertView.findViewById(R.id.tv_message_count);
			convertView.setTag(holder);
		}
		if (msgList.size() > 0) {
			// 从消息实体类获取到相应好友信息
			TMessage message = msgList.get(position);
			// A head download of the row it showed before is not set on it.
			holder.iv_message_head.setTag(null);
			if ("group".equals(message.getChatType())) {
				String groupId = msgList.get(position).getSessionId();
				//设置小的红点
				int unReadCount = TableMessage.getInstance().countUnRead(CommonDBO.currentId, groupId);
				if (unReadCount > 0) {
					holder.tv_message_count.setVisibility(View.VISIBLE);
					holder.tv_message_count.setText(unReadCount + "");
				}else{
					holder.tv_message_count.setVisibility(View.GONE);
				}
				// 设置头像
				holder.iv_message_head.setImageResource(R.drawable.default_group_header);
				// 设置名字
				holder.tv_message_name.setText("师生圈");
				// 设置时间
				String time = TimeRender.getAllDate(message.getTime());
				holder.tv_message_time.setText(time);
			} else {
				// 设置未读数
				String friendId = msgList.get(position).getSessionId();
				UserInfo friend = CommonDBO.getUserInfo(friendId);
				//设置小的红点
				int unReadCount = TableMessage.getInstance().countUnRead(CommonDBO.currentId, friendId);
				if (unReadCount > 0) {
					holder.tv_message_count.setVisibility(View.VISIBLE);
					holder.tv_message_count.setText(unReadCount + "");
				} else {
					holder.tv_message_count.setVisibility(View.GONE);
				}

				// 设置头像
				String small = friend.getSmallImage();
				if (StringHelper.isText(small)) {
					Accent.setImage(holder.iv_message_head, friend.getSmallImage(), R.drawable.default_user_head);
				} else {
					holder.iv_message_head.setImageResource(R.drawable.default_user_head);
				}

				// 设置名字
				holder.tv_message_name.setText(friend.getTrueName());
				// 设置时间
				String time = TimeRender.getAllDate(msgList.get(position).getTime());
				holder.tv_message_time.setText(time);
			}
			//设置内容
			String type = message.getMsgType();
			if (type.equals("msg_txt")) {
				holder.tv_message_content.setText(message.getBody());
			}
			if (type.equals("msg_image")) {
				holder.tv_message_content.setText("[图片]");
			}
			if (type.equals("msg_position")) {
				holder.tv_message_content.setText("[位置]");
			}
			if (type.equals("msg_voice")) {
				holder.tv_message_content.setText("[语音]");
			}
		}
		return convertView;
	}

	/**
	 * 使用viewHolder减轻listView的滑动压力
	 */
	static class ViewHolder {
		ImageView iv_message_head; // 消息头像
		TextView tv_message_name; // 好友姓名
		TextView tv_message_content;// 消息内容
		TextView tv_message_time; // 消息时间
		TextView tv_message_count; // 未读消息数量
	}

}
