/*
 * Shows the chat settings for one conversation. A two-cell grid holds the current user and the
 * friend, and tapping either opens that user's detail page. One row opens the background chooser
 * and another clears the chat history. Clearing runs DeleteMsg in the background, which deletes
 * the message rows and then the session row, while the handler shows a progress dialog and then a
 * success or failure toast. isDestroy keeps the handler from dismissing the dialog after the
 * activity is destroyed.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.ChattingDB;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.db.TableSession;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

/**
 * 聊天信息设置
 * 
 */
public class MsgChatInfo extends Activity {

	private Button bt_msg_chat_back;
	private GridView gv_msg_chat;//用户信息
	/**
	 * user comes from the current id and friend from the "friend" intent extra; both are loaded
	 * once in onCreate.
	 */
	private UserInfo user, friend;
	private String friendId;
	private ChatInfoAdapter adapter;
	
	
	/**
	 * PROGRESS_DLG is the managed dialog id; the other three are Message.what codes for the
	 * handler.
	 */
	private final int PROGRESS_DLG = 1000;
	private final int PROGRESS_SHOW = 2000;
	private final int PROGRESS_HIDE_SUCC = 3000;
	private final int PROGRESS_HIDE_FAIL = 4000;
	
	private RelativeLayout rl_msg_chat_bg;
	private RelativeLayout rl_msg_chat_clear;
	
	private Handler handler ;
	/**
	 * Set in onDestroy and read by the handler, whose messages can arrive after the activity is
	 * gone.
	 */
	private boolean isDestroy = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.message_chat_info);
		bt_msg_chat_back = (Button) findViewById(R.id.bt_msg_chat_back);
		bt_msg_chat_back.setOnClickListener(clicker);
		
		gv_msg_chat = (GridView) findViewById(R.id.gv_msg_chat);
		rl_msg_chat_bg = (RelativeLayout) findViewById(R.id.rl_msg_chat_bg);
		rl_msg_chat_clear = (RelativeLayout) findViewById(R.id.rl_msg_chat_clear);
		
		rl_msg_chat_bg.setOnClickListener(clicker);
		rl_msg_chat_clear.setOnClickListener(clicker);
		
		// Created on the main thread in onCreate, so DeleteMsg's callbacks update the UI through
		// it.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case PROGRESS_SHOW:
					showDialog(PROGRESS_DLG);
					break;
				case PROGRESS_HIDE_SUCC:
					// A destroyed activity (left or rotated meanwhile) has no managed dialogs
					// left, so none is dismissed then.
					if(!isDestroy){
						dismissDialog(PROGRESS_DLG);
					}
					Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
					break;
				case PROGRESS_HIDE_FAIL:
					if(!isDestroy){
						dismissDialog(PROGRESS_DLG);
					}
					Toast.makeText(getApplicationContext(), "删除失败，请重试", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		
		
		
		// The friend's user id, also used as the session id when the cache is cleared.
		this.friendId = this.getIntent().getStringExtra("friend");

		gv_msg_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// getItem returns a user id string, not a UserInfo; position 0 is the current user
				// and 1 is the friend.
				String userId = (String) adapter.getItem(arg2);
				Intent detailIntent = new Intent(MsgChatInfo.this,ContactUserDetail.class);
				detailIntent.putExtra(DBOperationDB.TABLE_USER_USERID, userId);
				MsgChatInfo.this.startActivity(detailIntent);
			}
		});
		// If the static current id holds no text, it is restored from the "sp_practice"
		// preferences before the users are loaded.
		if(!StringHelper.isText(CommonDBO.currentId)){
			SharedPreferences sharedPreferences = this.getSharedPreferences(
					"sp_practice", MODE_PRIVATE);
			CommonDBO.currentId = sharedPreferences.getString("current_id", "");
		}
		user = CommonDBO.getUserInfo(CommonDBO.currentId);
		friend = CommonDBO.getUserInfo(this.friendId);
		// The adapter always holds exactly these two users, in this order.
		adapter = new ChatInfoAdapter(user, friend);
		gv_msg_chat.setAdapter(adapter);
		
	}
	
	@Override
	protected void onDestroy() {
		isDestroy = true;
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch(id){
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;
		}
		return dialog;
	}

	/**
	 * 
	 * 点击事件
	 * 
	 */
	private View.OnClickListener clicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_msg_chat_back:// 点击左上角图标，返回上一个页面
				finish();
				break;
			case R.id.rl_msg_chat_bg:// 更换聊天背景
				Intent changeBg = new Intent(MsgChatInfo.this,
						MsgChangeBg.class);
				MsgChatInfo.this.startActivity(changeBg);
				break;
			case R.id.rl_msg_chat_clear:// 清空聊天记录
				// execute returns at once, so the cache is cleared right away on the main thread,
				// before and regardless of the database deletion result.
				new DeleteMsg().execute(new String[]{user.getUserId(),friendId});
					
				ChattingDB.clearCacheBySessionId(friendId);// 清空缓存
				break;
			}
		}
	};

	/**
	 * 
	 * 聊天信息用户头像内部适配器
	 * 
	 */
	private class ChatInfoAdapter extends BaseAdapter {
		private ArrayList<UserInfo> users;
		private ViewHolder holder;

		public ChatInfoAdapter(UserInfo user, UserInfo friend) {
			// Capacity 2 for the user followed by the friend, matching the positions the click
			// handler relies on.
			users = new ArrayList<UserInfo>(2);
			users.add(user);
			users.add(friend);
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position).getUserId();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(MsgChatInfo.this.getApplicationContext(),
						R.layout.contact_gridview_item, null);
				holder = new ViewHolder();
				holder.iv_contact_group_user = (ImageView) convertView
						.findViewById(R.id.iv_contact_group_user);
				holder.tv_contact_group_name = (TextView) convertView
						.findViewById(R.id.tv_contact_group_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String name = users.get(position).getTrueName();
			holder.tv_contact_group_name.setText(name);
			String image = users.get(position).getSmallImage();
			// A small image with text is loaded with the default head as placeholder; otherwise
			// the default head is shown directly.
			if (StringHelper.isText(image)) {
				Accent.setImage(holder.iv_contact_group_user, image,
						R.drawable.default_user_head);
			} else {
				holder.iv_contact_group_user
						.setImageResource(R.drawable.default_user_head);
			}
			return convertView;
		}
	}

	static class ViewHolder {
		ImageView iv_contact_group_user;
		TextView tv_contact_group_name;
	}
	
	
	/**
	 * 
	 * 异步删除聊天记录
	 * 
	 */
	private class DeleteMsg extends AsyncTask<String, Void, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			TableMessage mTable = TableMessage.getInstance();
			String user = params[0];
			String friend = params[1];
			// Deletes the messages first and the session only if that succeeded; e.g. messages
			// deleted but session not gives false and the failure toast.
			boolean isDel = mTable.delete(user, friend);
			if(isDel){
				isDel = TableSession.getInstance().delete(user, friend);
			}
			return isDel;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the main thread; the Boolean from doInBackground is unboxed to pick the
			// success or failure message.
			if(result){
				handler.sendEmptyMessage(PROGRESS_HIDE_SUCC);
			}else{
				handler.sendEmptyMessage(PROGRESS_HIDE_FAIL);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The show request is queued on the handler, so the dialog appears on a later
			// main-thread turn while the background work has already started.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
		
	}
	
	
}
