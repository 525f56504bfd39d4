/*
 * Shows the members of a chat group in a grid and offers group actions. Only clearing the chat
 * record does real work; the other rows and the delete button just show a toast. onCreate resolves
 * the current user id, reads the group id from the "group" extra, and fills GroupInfoAdapter with
 * that group's users. Clearing drops the cached chat, then DeleteMsg deletes stored messages and
 * the session off the UI thread. DeleteMsg shows and hides a managed progress dialog only through
 * handler messages, and isDestroy keeps a destroyed activity from dismissing it.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.ChattingDB;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.db.TableSession;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.GridViewMatch;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.ContactDataUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

public class MsgGroupDetail extends Activity{
	private Button bt_msg_group_back;
	private Button bt_msg_group_delete;
	private GridViewMatch gv_msg_group;
	private ArrayList<UserInfo> groupUsers;
	private GroupInfoAdapter groupAdapter;
	private RelativeLayout rl_msg_group_name;
	private RelativeLayout rl_msg_group_save;
	private RelativeLayout rl_msg_chatlist;
	private RelativeLayout rl_msg_clear_record;
	/**
	 * Group id from the "group" extra; it is both the cache session id and the session key for the
	 * database deletes.
	 */
	private String groupId;
	/**
	 * Current user id, read in onCreate and used by DeleteMsg on its worker thread to scope both
	 * deletes.
	 */
	private String currentUser;
	/**
	 * Set before super.onDestroy so that handler messages arriving later skip dismissDialog.
	 */
	private boolean isDestroy = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_group_detail);
		
		initView();
		// An unset shared id is reloaded from the "current_id" preference, defaulting to an empty
		// string.
		if(!StringHelper.isText(CommonDBO.currentId)){
			CommonDBO.currentId = getSharedPreferences("sp_practice", Context.MODE_PRIVATE).getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;
		groupId = getIntent().getStringExtra("group");
		groupUsers = ContactDataUtil.getGroupUser(groupId);
		groupAdapter = new GroupInfoAdapter(groupUsers);
		gv_msg_group.setAdapter(groupAdapter);
	}
	
	@Override
	protected void onDestroy() {
		isDestroy = true;
		super.onDestroy();
	}
	
	private void initView() {
		bt_msg_group_back = (Button) findViewById(R.id.bt_msg_group_back);
		gv_msg_group = (GridViewMatch) findViewById(R.id.gv_msg_group);
		rl_msg_group_name = (RelativeLayout) findViewById(R.id.rl_msg_group_name);
		rl_msg_group_save = (RelativeLayout) findViewById(R.id.rl_msg_group_save);
		rl_msg_chatlist = (RelativeLayout) findViewById(R.id.rl_msg_chatlist);
		rl_msg_clear_record = (RelativeLayout) findViewById(R.id.rl_msg_clear_record);
		bt_msg_group_delete = (Button) findViewById(R.id.bt_msg_group_delete);
		
		bt_msg_group_back.setOnClickListener(clicker);
		rl_msg_group_name.setOnClickListener(clicker);
		rl_msg_group_save.setOnClickListener(clicker);
		rl_msg_chatlist.setOnClickListener(clicker);
		rl_msg_clear_record.setOnClickListener(clicker);
		bt_msg_group_delete.setOnClickListener(clicker);
	}
	
	/**
	 * One listener serves all six views and dispatches on the clicked view's id.
	 */
	private View.OnClickListener clicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_msg_group_back:
				finish();
				break;
			case R.id.rl_msg_group_name:
				Toast.makeText(getApplicationContext(), "修改群组名称（未完成）", Toast.LENGTH_SHORT).show();
				break;
			case R.id.rl_msg_group_save:
				Toast.makeText(getApplicationContext(), "保存到通讯录（未完成）", Toast.LENGTH_SHORT).show();
				break;
			case R.id.rl_msg_chatlist:
				Toast.makeText(getApplicationContext(), "查看聊天记录（未完成）", Toast.LENGTH_SHORT).show();
				break;
			case R.id.rl_msg_clear_record:
				// The cache is cleared synchronously before the background delete starts. This
				// toast appears at once, before DeleteMsg finishes; the result toast comes later
				// through the handler.
				ChattingDB.clearCacheBySessionId(groupId);
				new DeleteMsg().execute(groupId);
				Toast.makeText(getApplicationContext(), "清空聊天记录", Toast.LENGTH_SHORT).show();
				break;
			case R.id.bt_msg_group_delete:
				Toast.makeText(getApplicationContext(), "删除并退出（未完成）", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Keeps the list reference it is given rather than a copy, so the grid shows whatever
	 * groupUsers holds when it redraws.
	 */
	private class GroupInfoAdapter extends BaseAdapter{
		
		private ArrayList<UserInfo> userList;
		/**
		 * Scratch holder for the cell being bound; it is overwritten on every getView call, so it
		 * only means something within one call.
		 */
		private ViewHoler holder;
		
		public GroupInfoAdapter(ArrayList<UserInfo> userList){
			this.userList = userList;
		}
		
		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public Object getItem(int position) {
			return userList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell already carries its ViewHoler as a tag. A new cell is inflated and
			// tagged once, so later binds skip findViewById.
			if (convertView != null) {
				holder = (ViewHoler) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.contact_gridview_item, null);
				holder = new ViewHoler();
				holder.iv_contact_group_user = (ImageView) convertView.findViewById(R.id.iv_contact_group_user);
				holder.tv_contact_group_name = (TextView) convertView.findViewById(R.id.tv_contact_group_name);
				convertView.setTag(holder);
			}
			
			// 设置名字  
			String name = userList.get(position).getTrueName();
			holder.tv_contact_group_name.setText(name);  
			
			// 设置图像  
			String image  = userList.get(position).getSmallImage();
			// Both branches set an image, so a recycled cell never keeps the previous member's
			// picture. A member without a small image gets the default head, which is also passed
			// to Accent.setImage.
			if(StringHelper.isText(image)){
				Accent.setImage(holder.iv_contact_group_user,image,R.drawable.default_user_head);
			}else {
				holder.iv_contact_group_user.setImageResource(R.drawable.default_user_head);
			}
				
			return convertView;
		}
	}
	
	/**
	 * Views of one grid cell, cached on the cell through setTag.
	 */
	static class ViewHoler {
		ImageView iv_contact_group_user;
		TextView tv_contact_group_name;
	}

	/**
	 * 显示进度条
	 */
	private final int PROGRESS_DLG = 1000;
	/**
	 * These three are Message.what codes for the handler below; PROGRESS_DLG is instead the dialog
	 * id used by showDialog and onCreateDialog.
	 */
	private final int PROGRESS_SHOW = 2000;
	private final int PROGRESS_HIDE_SUCC = 3000;
	private final int PROGRESS_HIDE_FAIL = 4000;

	/**
	 * Created during construction on the UI thread, so dialog and toast work here always runs on
	 * the UI thread whoever sends the message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW:
				// showDialog calls onCreateDialog only the first time for this id; later calls
				// reshow the same managed dialog.
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE_SUCC:
				// dismissDialog needs an earlier showDialog. PROGRESS_SHOW is queued in
				// onPreExecute, so it is always handled first. A destroyed activity (left or
				// rotated meanwhile) has no managed dialogs left, so none is dismissed then.
				if(!isDestroy){
					dismissDialog(PROGRESS_DLG);
				}
				// The toast uses the application context, so it still appears after the activity
				// is destroyed.
				Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
				break;
			case PROGRESS_HIDE_FAIL:
				if(!isDestroy){
					dismissDialog(PROGRESS_DLG);
				}
				Toast.makeText(getApplicationContext(), "删除失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DLG:
			// ProgressDialog.show creates and displays an indeterminate dialog, which the activity
			// then manages under PROGRESS_DLG; any other id yields null.
			ProgressDialog pd = ProgressDialog.show(this, "", "请稍候...", true);
			dialog = pd;
			break;
		}
		return dialog;
	}
	
	/**
	 * Takes the group id as its only parameter and returns whether both deletes succeeded.
	 */
	private class DeleteMsg extends AsyncTask<String, Void, Boolean>{
		
		@Override
		protected Boolean doInBackground(String... params) {
			TableMessage mTable = TableMessage.getInstance();
			String groupID = params[0];
			// Messages go first, and the session is deleted only if that worked; a failed message
			// delete leaves the session in place and reports false.
			boolean isDel = mTable.delete(currentUser, groupID);
			if(isDel){
				isDel = TableSession.getInstance().delete(currentUser, groupID);
			}
			return isDel;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				handler.sendEmptyMessage(PROGRESS_HIDE_SUCC);
			}else {
				handler.sendEmptyMessage(PROGRESS_HIDE_FAIL);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground; the dialog appears when the handler
			// processes this message.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
		
	}
}
