/*
 * Shows the members of one contact group in a grid, lets a teacher add or remove members, and
 * opens the group chat. onCreate reads the group id from the launching intent, loads the group and
 * its members through ContactDataUtil, and binds GroupInfoAdapter. onResume copies the adapter's
 * list into groupUsers, which the click handler uses to tell member cells from the trailing add
 * and delete cells. Delete mode is a flag shared by the grid click, the layout touch and the
 * handler; entering it reloads members with their choose flag set, so the adapter shows remove
 * badges. Removals and friend lookups run as AsyncTasks that post message codes to the handler,
 * which shows or dismisses the progress dialog and refreshes the grid.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.FaceConversionUtil;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.ContactDataUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

/** 通讯录分组详情 */
public class ContactGroupInfo extends Activity implements OnTouchListener {
	
	/**
	 * Only this id is built in onCreateDialog; the other five constants are Message.what codes
	 * handled by handler.
	 */
	private final int PROGRESS_DLG = 2000;//默认显示进度条Dialog
	private final int PROGRESS_SHOW = 3000;//显示进度条Dialog
	private final int PROGRESS_HIDE = 4000;//隐藏进度条Dialog
	/**
	 * Posted by SearchFriend when the lookup returns no user.
	 */
	private final int CONN_FAIL = 1001;
	private final int DELETE_FAIL = 1002;
	private final int DELETE_SUCC = 1003;
	
	private ContactGroupInfo.GroupInfoAdapter adapter;
	
	private String currentUser;//当前用户ID
	private Button bt_contact_group_back;//返回按钮
	private GridView gv_contact_group;//分组群成员
	private Button btn_contact_group;//分组群聊 按钮
	private TextView tv_contact_group_title;//分组名称
	/**
	 * Static, so it is shared by every instance of this activity and replaced each time initInfo
	 * runs.
	 */
	private static ContactGroup groupInfo;//分组信息
	private ArrayList<UserInfo> groupUsers;//分组内成员
	
	/**
	 * True while the grid is in delete mode; toggled by the delete cell, cleared by a touch on the
	 * layout or a successful removal.
	 */
	private boolean isDelete = false;
	private RelativeLayout layout_contact_group_info;
	public static String TEACHERGROUP = "师生圈";
	/**
	 * Holds the string from CommonDBO.isTeacher; only text that Boolean.parseBoolean reads as true
	 * adds the add and delete cells.
	 */
	private String isTeacher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_group_info);
		//当前用户ID
		if (StringHelper.isText(CommonDBO.currentId)) {
			
		}else {
			// Used only when CommonDBO holds no current id; a missing key yields an empty string.
			SharedPreferences preferences = getSharedPreferences (
					"sp_practice", Context.MODE_PRIVATE);	
			CommonDBO.currentId = preferences.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;
		layout_contact_group_info = (RelativeLayout) findViewById
				(R.id.layout_contact_group_info);
		// Touches on the root layout go to onTouch, which leaves delete mode.
		layout_contact_group_info.setOnTouchListener(this);
		//查找视图
		gv_contact_group = (GridView) findViewById(R.id.gv_contact_group);
		tv_contact_group_title = (TextView) findViewById
				(R.id.tv_contact_group_title);
		bt_contact_group_back = (Button) findViewById
				(R.id.bt_contact_group_back);
		btn_contact_group = (Button) findViewById(R.id.btn_contact_group);
		btn_contact_group.setOnClickListener(clicker);//按钮监听器
		//初始化视图数据
		initInfo();
		//返回按钮监听器
		bt_contact_group_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The adapter is cleared here when leaving through the back button.
				adapter = null;
				ContactGroupInfo.this.finish();
			}
		});
		//群列表监听器 用于进入其他页面(群成员详细信息、添加成员)
		gv_contact_group.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				//点击添加群成员按钮
				if (position == groupUsers.size()) {
					// Positions past the members are the add cell (users.size()) and the delete
					// cell (users.size()+1); with 5 members, position 5 adds and position 6
					// toggles delete. These cells exist only when getCount reports them.
					Intent intent = new Intent(getApplicationContext(), 
							MsgAddToGroup.class);
					intent.putExtra("message", groupInfo.getGroupId());
					// Request code 5005 is matched in onActivityResult, which refreshes only when
					// MsgAddToGroup returns result code 5006.
					startActivityForResult(intent ,5005);
				}else if (position == groupUsers.size()+1) {//点击删除成员
					// Reloading with the new flag sets every member's choose flag to match delete
					// mode, so getView shows or hides the remove badges.
					isDelete = !isDelete;
					adapter.updateData(groupInfo.getGroupId(), isDelete);
					adapter.notifyDataSetChanged();
				}else {//点击群成员(查看好友详细信息或者是搜索好友的信息)
					UserInfo user = (UserInfo) adapter.getItem(position);
					// Friends open their stored detail page; anyone else is looked up on the
					// server first.
					boolean isExist = CommonDBO.isFriendExist(currentUser, user.getUserId());
					if(isExist) {
						Intent intent = new Intent(ContactGroupInfo.this, ContactUserDetail.class);
						intent.putExtra(DBOperationDB.TABLE_USER_USERID, user.getUserId());
						ContactGroupInfo.this.startActivity(intent);
					}else {
						Intent intent = new Intent(ContactGroupInfo.this, ContactFindDetail.class);
						String userId = user.getUserId();
						// The lookup runs in the background while ContactFindDetail starts at once
						// with the user id in the bundle; the lookup's result only drives the
						// progress dialog and the failure toast.
						new SearchFriend().execute(userId);
						Bundle bundle = new Bundle();
						bundle.putString("userId", userId);
						intent.setClass(getApplicationContext(), ContactFindDetail.class);
						intent.putExtras(bundle);
						ContactGroupInfo.this.startActivity(intent);
					}
				}
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS_DLG produces a dialog; any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DLG:
			dialog = ProgressDialog.show(this, "", "请稍候...", true);
			break;
		}
		return dialog;
	}
	
	//获取群信息、群成员
	private void initInfo() {
		// The group id must come from the launching intent under DBOperationDB.TABLE_GROUP_ID.
		String groupId = getIntent().getStringExtra
				(DBOperationDB.TABLE_GROUP_ID);
		groupInfo = ContactDataUtil.getGroupInfo(groupId);
		isTeacher = CommonDBO.isTeacher(currentUser);
		//初始化适配器
		adapter = new GroupInfoAdapter(groupInfo.getGroupId());
		//显示群成员
		gv_contact_group.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		tv_contact_group_title.setText(groupInfo.getGroupName()+"成员");
		// updateData swaps in a new list object, which is why groupUsers is read again here and
		// after a successful removal.
		groupUsers = adapter.getUsers();
		super.onResume();
	}
	
	@Override//添加群成员后回调刷新页面
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==5005 && resultCode==5006) {
			// Reloads members with choose flags cleared once MsgAddToGroup reports result code
			// 5006.
			adapter.updateData(groupInfo.getGroupId(), false);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true, consuming the touch, only when it ends delete mode; otherwise the touch
		// passes on.
		boolean f = false;
		if (isDelete) {
			adapter.updateData(groupInfo.getGroupId(), false);
			adapter.notifyDataSetChanged();
			isDelete =false;
			f = true;
		}
		return f;
	}
	
	//查看聊天内容
	private OnClickListener clicker = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(
					ContactGroupInfo.this, ChattingActivity.class);
			// run() is called directly, so the face text loads synchronously on the UI thread
			// before the chat starts.
			new Runnable() {
				
				@Override
				public void run() {
					FaceConversionUtil.getInstace().getFileText(ContactGroupInfo.this);
				}
			}.run();
			
			intent.putExtra("contact", groupInfo.getGroupId());
			intent.putExtra("chatType", "group");
			intent.putExtra("activity", ContactGroupInfo.class.getName());
			startActivity(intent);
			// Closes this screen once the chat activity has been started.
			ContactGroupInfo.this.finish();
		}
	};
	
	//声明一个 Handler
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Each branch except PROGRESS_SHOW dismisses PROGRESS_DLG, which the tasks show first
			// through PROGRESS_SHOW in onPreExecute.
			switch (msg.what) {
			case CONN_FAIL:
				dismissDialog(PROGRESS_DLG);
				Toast.makeText(getApplicationContext(), 
						"网络连接失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case DELETE_FAIL:
				dismissDialog(PROGRESS_DLG);
				Toast.makeText(getApplicationContext(), "删除失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case DELETE_SUCC:
				dismissDialog(PROGRESS_DLG);
				// After a removal, members are reloaded with choose flags off, delete mode ends
				// and groupUsers points at the new list.
				adapter.updateData(groupInfo.getGroupId(), false);
				adapter.notifyDataSetChanged();
				isDelete = false;
				groupUsers = adapter.getUsers();
				break;
			case PROGRESS_SHOW:
				showDialog(PROGRESS_DLG);
				break;
			case PROGRESS_HIDE:
				dismissDialog(PROGRESS_DLG);
				break;
			}
		}
		
	};
	
	private class GroupInfoAdapter extends BaseAdapter {
		
		/**
		 * Holds the cell last bound; getView reassigns it on every call.
		 */
		private ViewHolder holder;
		//底层数据
		private ArrayList<UserInfo> users;
		public GroupInfoAdapter(String groupId) {
			users = ContactDataUtil.getGroupUser(groupId);
		}
		
		//删除数据方法 首次删除点击为false设置为true 再次点击删除为 true 设置为 false
		private void updateData(String groupId,boolean isDel) {
			// Each call queries the members again, replacing the previous list, then sets every
			// member's choose flag to isDel.
			users = ContactDataUtil.getGroupUser(groupId);
			for (int i = 0; i < users.size(); i++) {
				users.get(i).setChoose(isDel);
			}
		}
		
		//返回当前数据源
		public ArrayList<UserInfo> getUsers () {
			return users;
		}
		
		@Override
		public int getCount() {
			// Teachers get two extra cells after the members, add then delete; 4 members with
			// isTeacher "true" give 6 cells, otherwise 4.
			return Boolean.parseBoolean(isTeacher)?users.size()+2:users.size();
		}
		
		@Override
		public Object getItem(int position) {
			Object obj = null;
			// The add and delete cells have no item, so any position at or past users.size()
			// returns null.
			if (position<users.size()) {
				obj = users.get(position);
			}
			return obj;
		}
		
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A view is recycled only when it is the inflated RelativeLayout carrying a ViewHolder
			// tag; anything else is inflated fresh.
			if(convertView!=null&&convertView instanceof RelativeLayout){
				holder = (ViewHolder) convertView.getTag();
			}else{
				convertView = ViewGroup.inflate(getApplicationContext(), 
						R.layout.contact_gridview_item, null);
				holder = new ViewHolder();
				holder.iv_contact_group_user = (ImageView) convertView.findViewById
						(R.id.iv_contact_group_user);
				holder.tv_contact_group_delicon = (TextView) convertView.findViewById
						(R.id.tv_contact_group_delicon);
				holder.tv_contact_group_name = (TextView) convertView.findViewById
						(R.id.tv_contact_group_name);
				convertView.setTag(holder);
			}
			
			// The add and delete cells show an icon with no name and no remove badge.
			if (position == users.size()) {
				holder.iv_contact_group_user.setImageResource(R.drawable.group_user_add);
				holder.tv_contact_group_delicon.setVisibility(View.GONE);
				holder.tv_contact_group_name.setText("");
			}else if(position == users.size()+1){
				holder.iv_contact_group_user.setImageResource(R.drawable.group_user_delete);
				holder.tv_contact_group_delicon.setVisibility(View.GONE);
				holder.tv_contact_group_name.setText("");
			}else{
				String name = users.get(position).getTrueName();
				holder.tv_contact_group_name.setText(name);
				String image = users.get(position).getSmallImage();
				if(StringHelper.isText(image)) {
					Accent.setImage(holder.iv_contact_group_user, image, R.drawable.default_user_head);
				}else {
					holder.iv_contact_group_user.setImageResource(R.drawable.default_user_head);
				}
				if (users.get(position).isChoose()) {
					// The member at position 0 never gets a remove badge, even in delete mode.
					if (position!=0) {
						holder.tv_contact_group_delicon.setVisibility(View.VISIBLE);
						holder.tv_contact_group_delicon.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The badge hides at once and the task starts with (userId,
								// groupId), the order doInBackground reads them in.
								v.setVisibility(View.GONE);
								String userId = users.get(position).getUserId();
								new ContactGroupInfo.DelGroupUser().execute
										(userId,groupInfo.getGroupId());
							}
						});
					}else {
						holder.tv_contact_group_delicon.setVisibility(View.GONE);
					}
				}else {
					holder.tv_contact_group_delicon.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
		
	}
	
	/**
	 * Static, so it holds no reference to the activity; each cell keeps its holder through setTag.
	 */
	static class ViewHolder{
		ImageView iv_contact_group_user;//用户头像
		TextView tv_contact_group_name;//用户名称
		TextView tv_contact_group_delicon;//删除按钮
	}
	
	//异步任务
		private class DelGroupUser extends AsyncTask<String, Void, Boolean>{
			
			/**
			 * Kept from doInBackground so onPostExecute removes the same user from the local
			 * store.
			 */
			private String userId;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				handler.sendEmptyMessage(PROGRESS_SHOW);
			}
			@Override
			protected Boolean doInBackground(String... param) {
				userId = param[0];
				String groupId = param[1];
				// Runs off the UI thread; the boolean from the server call decides success or
				// failure.
				boolean isDel = new Accent().DelUserInGroup(userId, groupId);
				return isDel;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					// The local group record changes only after the server reports success; for a
					// teacher in a teacher group the student's notes are deleted too.
					CommonDBO.deleteFromGroup(groupInfo.getGroupId(), userId);
					if (Boolean.parseBoolean(isTeacher)&&Boolean.parseBoolean(groupInfo.getIsTeacherGroup())) {
						CommonDBO.deleteStuNote(currentUser, userId);
					}
					handler.sendEmptyMessage(DELETE_SUCC);
				}else {
					handler.sendEmptyMessage(DELETE_FAIL);
				}
			}
		}
		
		//异步任务 搜索好友
		private class SearchFriend extends AsyncTask<String, Void, Boolean>{
			
			@Override
			protected Boolean doInBackground(String... parms) {
				boolean f = false;
				String userId = parms[0];
				//根据用户id查找好友
				UserInfo user = new Accent().searchFriend(userId);
				// Success means the server returned a user; the user object itself is not kept.
				if(user!=null) {
					f = true;
				}
				return f;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if(result) {
					// On success only the progress dialog is dismissed, since ContactFindDetail is
					// already open.
					handler.sendEmptyMessage(PROGRESS_HIDE);
				}else {
					handler.sendEmptyMessage(CONN_FAIL);
				}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				handler.sendEmptyMessage(PROGRESS_SHOW);
			}
		}
}
