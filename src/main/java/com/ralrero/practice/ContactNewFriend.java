/*
 * Shows the current user's pending and accepted friend requests as a list and lets the user
 * accept, inspect or clear them. onCreate finds the user id and wires the buttons, and onResume
 * reloads newFriends from the local database and binds NewFriendAdapter to it. Three AsyncTask
 * subclasses call the server through Accent off the main thread, then update CommonDBO and
 * newFriends. They report back through handler messages, which show or hide the progress dialog,
 * redraw the list or toast a failure. newFriends and currentPosition are shared by the adapter and
 * the tasks.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.domain.FriendInfo;
import com.ralrero.practice.domain.NewFriendInfo;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

public class ContactNewFriend extends Activity {
	private ListView lv_newfriend_list;
	private Button bt_newfriend_back;
	private Button bt_newfriend_clearup;
	
	/**
	 * Reloaded on every onResume; the adapter reads this field directly, so it must be set before
	 * the list first asks for its count.
	 */
	private ArrayList<NewFriendInfo> newFriends;
	private NewFriendAdapter friendAdapter;
	/**
	 * Row whose accept button was tapped last; UpdateValid reads it only when it finishes, so it
	 * refers to the most recent tap.
	 */
	private int currentPosition = 0;
	
	private String currentUser;
	
	/**
	 * Message codes for handler; PROGRESS_SHOW doubles as the dialog id for showDialog,
	 * dismissDialog and onCreateDialog.
	 */
	private final int PROGRESS_SHOW = 2000;
	private final int PROGRESS_HIDE = 2001;
	private final int FRIEND_NOTIFY = 2002;
	private final int FRIEND_ADD_FAIL = 2003;
	
	/**
	 * Created on the main thread, so every message is handled on the UI thread even when a task
	 * posts it.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PROGRESS_SHOW:
				showDialog(PROGRESS_SHOW);
				break;
			// With no break, hiding the dialog falls through and also redraws the list.
			case PROGRESS_HIDE:
				dismissDialog(PROGRESS_SHOW);
			case FRIEND_NOTIFY:
				friendAdapter.notifyDataSetChanged();
				break;
			// Falls through to default, which only breaks.
			case FRIEND_ADD_FAIL:
				Toast.makeText(getApplicationContext(), "验证失败，请稍候重试", Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_newfriend_list);
		// The shared id is restored from preferences when StringHelper finds no text in it; if
		// nothing was saved it becomes "".
		if(!StringHelper.isText(CommonDBO.currentId)){
 		   SharedPreferences preferences = getSharedPreferences("sp_practice", MODE_PRIVATE);
 		   CommonDBO.currentId = preferences.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;
		
		lv_newfriend_list = (ListView) findViewById(R.id.lv_newfriend_list);
		bt_newfriend_back = (Button) findViewById(R.id.bt_newfriend_back);
		bt_newfriend_clearup = (Button) findViewById(R.id.bt_newfriend_clearup);
		
		bt_newfriend_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ContactNewFriend.this.finish();
			}
		});
		
		bt_newfriend_clearup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does nothing when the list is empty or not yet loaded.
				if(newFriends != null && newFriends.size() > 0){
					new ClearValid().execute(newFriends);
				}
			}
		});
		
		lv_newfriend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Accepted entries open the user's detail page, and pending ones open the check
				// screen.
				String isValid = newFriends.get(position).getIsValid();
				String friendId = newFriends.get(position).getFriendId();
				if(Boolean.parseBoolean(isValid)){
					Intent userDetail = new Intent(ContactNewFriend.this, ContactUserDetail.class);
					userDetail.putExtra(DBOperationDB.TABLE_USER_USERID, newFriends.get(position).getFriendId());
					startActivity(userDetail);
				}else{
					// A friend with no local record is fetched from the server in the background,
					// but the check screen is started at once without waiting for that fetch.
					boolean isCount = CommonDBO.isUserCount(friendId);
					if(!isCount){
						new SearchFriend().execute(friendId);
					}
					Intent intent = new Intent(ContactNewFriend.this, ContactCheakValid.class);
					intent.putExtra("friend", newFriends.get(position).getFriendId());
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Swapping the field is enough because the adapter reads newFriends on every call; the
		// adapter is created once and only redrawn after that.
		newFriends = CommonDBO.getNewFriends(currentUser);
		if(friendAdapter == null){
			friendAdapter = new NewFriendAdapter();
			lv_newfriend_list.setAdapter(friendAdapter);
		}else{
			friendAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	public class NewFriendAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return newFriends.size();
		}

		@Override
		public Object getItem(int position) {
			return newFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			// Reuses a recycled row and its tagged ViewHolder only when it is a RelativeLayout;
			// otherwise a new row is inflated and its holder is stored as the tag.
			if(convertView != null && convertView instanceof RelativeLayout){
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}else{
				view = View.inflate(getApplicationContext(), R.layout.contact_newfriend_item, null);
				holder = new ViewHolder();
				holder.iv_newfriend_head = (ImageView) view.findViewById(R.id.iv_newfriend_head);
				holder.tv_newfriend_name = (TextView) view.findViewById(R.id.tv_newfriend_name);
				holder.tv_newfriend_descrip = (TextView) view.findViewById(R.id.tv_newfriend_descrip);
				holder.tv_newfriend_submit = (TextView) view.findViewById(R.id.tv_newfriend_submit);
				holder.tv_newfriend_added = (TextView) view.findViewById(R.id.tv_newfriend_added);
				view.setTag(holder);
			}
			
			// The friend's profile is read from the local database each time a row is bound.
			UserInfo info = CommonDBO.getUserInfo(newFriends.get(position).getFriendId());
			String image = info.getSmallImage();
			if(StringHelper.isText(image)){
				Accent.setImage(holder.iv_newfriend_head, image, R.drawable.default_new_friend);
			}else{
				holder.iv_newfriend_head.setImageResource(R.drawable.default_new_friend);
			}
			
			holder.tv_newfriend_name.setText(info.getTrueName());
			holder.tv_newfriend_descrip.setText(newFriends.get(position).getDescrip());
			// isValid is stored as text, and parseBoolean treats anything but "true" (any case) as
			// pending, which shows the accept button instead of the added label.
			if(Boolean.parseBoolean(newFriends.get(position).getIsValid())){
				holder.tv_newfriend_submit.setVisibility(View.GONE);
				holder.tv_newfriend_added.setVisibility(View.VISIBLE);
			}else{
				holder.tv_newfriend_submit.setVisibility(View.VISIBLE);
				holder.tv_newfriend_added.setVisibility(View.GONE);
			}
			// A fresh listener on each bind captures this row's position.
			holder.tv_newfriend_submit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String friend = newFriends.get(position).getFriendId();
					currentPosition = position;
					new UpdateValid().execute(friend);
				}
			});
			return view;
		}
		
	}

	static class ViewHolder{
		private ImageView iv_newfriend_head;
		private TextView tv_newfriend_name;
		private TextView tv_newfriend_descrip;
		private TextView tv_newfriend_submit;
		private TextView tv_newfriend_added;
	}
	
	/**
	 * Only PROGRESS_SHOW builds a dialog, an indeterminate progress spinner; other ids return
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_SHOW:
			dialog = ProgressDialog.show(ContactNewFriend.this, "", "请稍候...", true);
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private class SearchFriend extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			//搜索好友
			String number = params[0];
			Accent accent = new Accent();
			// searchFriend stores the user it finds itself and gives null on failure.
			UserInfo friend = accent.searchFriend(number);
			//更新数据库
			FriendInfo info = new FriendInfo();
			// The friend is saved locally as an unimportant, unaccepted entry whether or not the
			// search found them.
			info.setUserId(currentUser);
			info.setFriendId(number);
			info.setIsImportant("false");
			info.setIsValid("false");
			CommonDBO.updateFriend(info);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// PROGRESS_HIDE also redraws the list.
			handler.sendEmptyMessage(PROGRESS_HIDE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
		
	}
	
	//验证好友
	private class UpdateValid extends AsyncTask<String, Void, String>{
		/**
		 * Kept from doInBackground so onPostExecute updates the same user and friend pair locally.
		 */
		private String friend;
		@Override
		protected String doInBackground(String... params) {
			//更新服务器控制端
			friend = params[0];
			Accent accent = new Accent();
			// Passing true marks the request accepted on the server, and the returned flag decides
			// the outcome.
			String validateFlag = accent.updateIsValidate(currentUser, friend, true);
			return validateFlag;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			handler.sendEmptyMessage(PROGRESS_HIDE);
			// The replies "1" and "2" count as success, and anything else shows the failure toast.
			// The row is marked "true" only when updateCheck succeeds, but the list is redrawn in
			// both success cases.
			if(result.equals("1") || result.equals("2")){
				//更新数据库
				boolean isCheck = CommonDBO.updateCheck(currentUser, friend);
				if(isCheck){
					newFriends.get(currentPosition).setIsValid("true");
				}
				handler.sendEmptyMessage(FRIEND_NOTIFY);
			}else{
				//验证失败
				handler.sendEmptyMessage(FRIEND_ADD_FAIL);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
		
	}
	
	//清理好友申请纪录
	private class ClearValid extends AsyncTask<ArrayList<NewFriendInfo>, Void, Void>{
		
		private ArrayList<NewFriendInfo> friends;
		@Override
		protected Void doInBackground(ArrayList<NewFriendInfo>... params) {
			//更新服务器控制端
			friends = params[0];
			// Builds a comma-separated list of the ids still pending; for example, entries
			// A(false), B(true) and C(false) give "A,C". The server is called with false only when
			// that list is not empty.
			StringBuilder friend = new StringBuilder();
			for(int i = 0; i < friends.size(); i++){
				// Matches "false" exactly, unlike the parseBoolean checks elsewhere.
				if(friends.get(i).getIsValid().equals("false")){
					if(friend.length() > 0){
						friend.append(",");
					}
					friend.append(friends.get(i).getFriendId());
				}
			}
			if(friend.toString().length()>0){
				Accent accent = new Accent();
				accent.updateIsValidate(currentUser, friend.toString(), false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The local clear gets the user and the first entry's friend id. The whole in-memory
			// list is then emptied and redrawn before the dialog is hidden.
			super.onPostExecute(result);
			//更新数据库
			CommonDBO.clearValid(currentUser, friends.get(0).getFriendId());
			newFriends.clear();
			friendAdapter.notifyDataSetChanged();
			handler.sendEmptyMessage(PROGRESS_HIDE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
		
	}
	
}
