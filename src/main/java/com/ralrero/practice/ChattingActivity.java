/*
 * Runs a chat screen for one friend or one group. It takes the current user id, falling back to
 * shared preferences, and reads the target id and chat type from the launching intent. That
 * conversation's messages load through a managed cursor into a list adapter, and the activity
 * registers as a table-change listener, so message-table writes post CHAT_NOTIFYDATA to the
 * handler, which requeries and redraws. Text, voice, photo, camera and location sends all build a
 * TMessage in sendChatMessage and hand it to a background task whose result codes return to the UI
 * through handler messages. On back or destroy the newest message is written to the session table.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.speex.encode.SpeexRecorder;
import com.ralrero.practice.adapter.MsgChatAdapter;
import com.ralrero.practice.db.AbstractTable;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DataBaseManager;
import com.ralrero.practice.db.TableChageListener;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.db.TableSession;
import com.ralrero.practice.domain.ContactGroup;
import com.ralrero.practice.domain.FriendInfo;
import com.ralrero.practice.domain.TMessage;
import com.ralrero.practice.push.MsgChatManager;
import com.ralrero.practice.ui.ChattingInputLayout;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.ImageUtil;
import com.ralrero.practice.util.PopupWindowUtil;
import com.ralrero.practice.util.StringHelper;
import com.ralrero.practice.util.TimeRender;

import java.io.IOException;
import java.io.InputStream;

/**
 * The activity itself is the touch listener that the root layout and the message list share to
 * hide the keyboard, and it is the database listener that drives list refreshes.
 */
public class ChattingActivity extends Activity implements OnTouchListener, TableChageListener
{
	//控件
	private ListView lv_chatting_msg_content;
	
	private Button bt_chatting_back;
	private TextView tv_chatting_title;
	private ImageButton iv_chatting_detail;
	
	private LinearLayout ll_chatting_edit;
	private ImageView iv_chatting_keyboard;
	private ImageView iv_chatting_sound;
	private ImageView iv_chatting_more;
	private ImageView iv_chatting_recording;
	private Button iv_chatting_say;
	private EditText et_chatting_text;
	private Button btn_chatting_send;

	private AudioManager	audioManager;
	
	private RelativeLayout rl_chatting_layout;
	
	//消息发送用户
	private String chatUser;
	//消息接收用户/群组id
	private String chatTarget;
	//会话类型 （single/group）
	private String chatType = null;
	/**
	 * Set only for group chats in onCreate, where its name becomes the title.
	 */
	private ContactGroup chatGroup;
		
	//录音类
	private SpeexRecorder recorderInstance = null;
	//初始手指位置
	int startY = 0;
	//手指是否滑动到取消区域或是刚开始摁住
	private boolean isCancel = false;
	//语音只摁的起始时间
	private long startTime;
	//录制音频文件路径
	private String recordFilePath;
	private String recordFileName;
	
	//录音图片
	private AnimationDrawable animDrawable;
	//消息发送类
	private MsgChatManager	chatManager;
	//消息接收适配器
	private MsgChatAdapter messageAdapter;
	//消息接收光标
	private Cursor mCursor;
	//弹出框
	private PopupWindow checkAddFriend = null;
	//弹出框发送、取消按钮
	private Button bt_addfriend_send ,bt_addfriend_cancel;
	//弹出框添加好友描述编辑框
	private EditText et_addfriend_msg;

	
	/**
	 * The codes handled by the handler below; PROGRESS_SHOW also serves as the managed dialog id
	 * for showDialog, dismissDialog and onCreateDialog.
	 */
	private final int CHAT_NOTIFYDATA = 2001;
	private final int CHAT_RECORD_WARN = 2002;
	private final int CHAT_NOT_FRIEND = 2003;
	private final int VALID_SEND_SUC = 2004;
	private final int VALID_SEND_FAIL = 2005;
	private final int VALID_ADDED = 2006;
	private final int PROGRESS_SHOW = 3000;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there; the listener
	 * callback and the tasks post here instead of touching views directly.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case CHAT_NOTIFYDATA:
				//通知系统中的数据库有变化,刷新聊天信息
				mCursor.requery();
				messageAdapter.notifyDataSetChanged();
				break;
			case CHAT_RECORD_WARN://语音录制时间太短
				iv_chatting_recording.setVisibility(View.GONE);
				break;
			case CHAT_NOT_FRIEND://还不是好友或是群组不存在
				//询问是否发送好友验证信息,是以弹出框的形式显示
				if(chatType.equals("single"))
				{
					showPopWin();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "您已不在该群组中，请查询", Toast.LENGTH_SHORT).show();
					CommonDBO.deleteGroup(chatTarget);
				}
				break;
				
			case VALID_SEND_SUC:
				// Each AddFriend run posts PROGRESS_SHOW before it starts and exactly one of these
				// three codes when it finishes, so the dismiss pairs with that show.
				dismissDialog(PROGRESS_SHOW);
				Toast.makeText(getApplicationContext(), "发送成功，请等待好友验证", Toast.LENGTH_SHORT).show();
				break;
			case VALID_SEND_FAIL:
				dismissDialog(PROGRESS_SHOW);
				Toast.makeText(getApplicationContext(), "发送失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case VALID_ADDED:
				dismissDialog(PROGRESS_SHOW);
				Toast.makeText(getApplicationContext(), "已发送验证消息，请耐心等待", Toast.LENGTH_SHORT).show();
				break;
			case PROGRESS_SHOW:
				showDialog(PROGRESS_SHOW);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting);
		
		// When the static current id holds no text, it is reloaded from the "current_id"
		// preference before chatUser copies it.
		if(!StringHelper.isText(CommonDBO.currentId))
		{
			SharedPreferences sps = getSharedPreferences("sp_practice", Context.MODE_PRIVATE);
			CommonDBO.currentId= sps.getString("current_id", "");
		}
		
		this.chatUser = CommonDBO.currentId;
		
		//初始化控件
		initView();
		//设置声音输出模式
		setAudioMode();
		//监听数据库
		DataBaseManager.addTableChangeListener(this);
		
		//获取要进行聊天的联系人（群组）
		Intent intent = getIntent();
		// Both ids come from the "contact" and "chatType" extras; only "single" means a friend
		// chat, and every other value takes the group branch.
		chatTarget = intent.getStringExtra("contact");
		chatType = intent.getStringExtra("chatType");
		if(chatType.equals("single"))
			tv_chatting_title.setText(CommonDBO.getUserName(chatTarget));
		else
		{
			chatGroup = CommonDBO.getGroupInfo(chatTarget);
			tv_chatting_title.setText(chatGroup.getGroupName());
		}
		
		//初始化消息接收类
		setupTChat();
	}
	
	/**
	 * 设置声音输出模式
	 */
    private void setAudioMode()
	{
		// A "voice_mode" of "earphone" routes audio to the earpiece in call mode and binds the
		// volume keys to the voice-call stream; any other value, including the "speaker" default,
		// uses the speakerphone in normal mode.
		SharedPreferences sp = getSharedPreferences("sp_practice", Context.MODE_PRIVATE);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		String str = sp.getString("voice_mode", "speaker");
		if(str.equals("earphone"))
		{
			audioManager.setSpeakerphoneOn(false);
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
		else
		{
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}
	

	/**
	 * 初始化消息接收类，显示消息
	 */
	private void setupTChat() 
	{	
		chatManager = MsgChatManager.getInstance();
		
		TableMessage table = TableMessage.getInstance();
		// The cursor holds this user's messages with the target, and the adapter binds each row.
		mCursor = table.readChatMessages(chatUser, chatTarget, 0);
		// Tying the cursor to the activity lifecycle lets the system deactivate and close it with
		// the screen.
		startManagingCursor(mCursor);
		
		messageAdapter = new MsgChatAdapter(this, mCursor, chatUser, chatTarget);
		
		lv_chatting_msg_content.setAdapter(messageAdapter);
		//设置listview始终显示底部
		lv_chatting_msg_content.setStackFromBottom(true);
	}
	
	
	/**
	 * 聊天界面关闭时保存对话记录到session表中
	 */
	private void saveSessionChat()
	{
		// The requery comes first so the session records messages written since the last refresh;
		// the cursor's last row is taken as the latest message, and an empty conversation writes
		// nothing.
		mCursor.requery();
		if (mCursor.getCount() > 0)
		{
			mCursor.moveToLast();
			TableSession	mTableSession = TableSession.getInstance();
			TMessage tmsg = TableMessage.readLineTMessage(mCursor);
			mTableSession.write(tmsg,chatUser);
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		// Undoes the call mode that setAudioMode may have set, then stops listening before saving
		// the session; after a back press the session has already been written once.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		
		DataBaseManager.removeTableChageListener(this);
		
		checkAddFriend = null;
		saveSessionChat();	
		
		super.onDestroy();
	}
	
	@Override
    protected void onResume() 
	{
        int background_id;
        SharedPreferences sp = getSharedPreferences("sp_practice", Context.MODE_PRIVATE);
        // Background choice from the "backid" preference: 0, the default, gives bg_1; 2 gives
        // bg_2; 1 and any other value give the default image. Doing this in onResume picks up a
        // change made on another screen.
        int backid = sp.getInt("backid", 0);
        switch (backid) 
        {
        case 0:
            background_id = R.drawable.chatting_bg_1;
            break;
        case 1:
            background_id = R.drawable.chatting_bg_def;
            break;
        case 2:
            background_id = R.drawable.chatting_bg_2;
            break;
        default:
            background_id = R.drawable.chatting_bg_def;
            break;
        }
        lv_chatting_msg_content.setBackgroundResource(background_id);
        super.onResume();
    }
	
	/**
	 * 点击发送好友验证信息时弹出
	 */
	private void showPopWin()
	{
		// Once built, the popup toggles: a showing popup is dismissed and a hidden one is shown
		// centred on the root layout.
		if (checkAddFriend != null)
		{
			if (checkAddFriend.isShowing())
			{
				checkAddFriend.dismiss();
			} 
			else
			{
				checkAddFriend.showAtLocation((View) findViewById(R.id.rl_chatting_layout), Gravity.CENTER, 0, 0);
			}
		} 
		else
		{
			// First call only: the popup view is inflated, shown and wired, so its listeners are
			// attached a single time.
			View pop_view = LayoutInflater.from(this).inflate(R.layout.popup_contact_addfriend, null);
			checkAddFriend = PopupWindowUtil.getPopupWindow(checkAddFriend, pop_view);
			checkAddFriend.showAtLocation((View) findViewById(R.id.rl_chatting_layout), Gravity.CENTER, 0, 0);
			bt_addfriend_send = (Button)pop_view.findViewById(R.id.bt_addfriend_send);
			bt_addfriend_cancel = (Button)pop_view.findViewById(R.id.bt_addfriend_cancel);
			et_addfriend_msg = (EditText)pop_view.findViewById(R.id.et_addfriend_msg);
			
			bt_addfriend_send.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v)
				{
					//获取验证描述信息
					String desc = et_addfriend_msg.getText().toString().trim();
					new AddFriend().execute(chatTarget ,desc);
					checkAddFriend.dismiss();
				}
				
			});
			
			bt_addfriend_cancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					checkAddFriend.dismiss();
				}	
			});
			// Touching the popup background hides the keyboard; returning false lets the touch
			// carry on to other handlers.
			pop_view.findViewById(R.id.layout_pop_addfriend).setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					InputMethodManager imm = (InputMethodManager) et_addfriend_msg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_addfriend_msg.getWindowToken(),0); //强制隐藏键盘
					return false;
				}
			});
		}
	}
	
	/**
	 * 发送好友验证消息
	 */
	private class AddFriend extends AsyncTask<String, Void, String>
	{
		/**
		 * Runs the friend request off the UI thread and returns the flag string that onPostExecute
		 * interprets.
		 */
		@Override
		protected String doInBackground(String... params)
		{
			String friendId = params[0];
			String desc = params[1];
			String addFlag = new Accent().addFriend(chatUser, friendId,desc);
			return addFlag;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			
			// "1" marks the target as a valid, non-important friend locally and reports success,
			// "2" means a request is already pending, and any other value reports failure.
			if(result.equals("1"))
			{
				FriendInfo fi = new FriendInfo();
				fi.setFriendId(chatTarget);
				fi.setIsImportant("false");
				fi.setIsValid("true");
				fi.setUserId(chatUser);
				CommonDBO.updateFriend(fi);
				handler.sendEmptyMessage(VALID_SEND_SUC);
			}
			else if(result.equals("2"))
			{
				handler.sendEmptyMessage(VALID_ADDED);
			}
			else
				handler.sendEmptyMessage(VALID_SEND_FAIL);
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// onPreExecute runs on the UI thread; the progress dialog is requested through the
			// handler and shows on the next message-loop pass.
			handler.sendEmptyMessage(PROGRESS_SHOW);
		}
	}
	
	/**
	 * 发送消息
	 * @param msg 消息内容
	 * @param msgType 消息类型
	 * @param path 图片或语音文件路径
	 */
	private void sendChatMessage(String msg ,String msgType,String path)
	{
		// Every send passes through here; the time is the current date string, and a file path is
		// attached only for image and voice messages.
		TMessage mTMessage = new TMessage(chatUser, chatTarget, chatType);
		mTMessage.setTime(TimeRender.getStrDate());
		mTMessage.setBody(msg);
		mTMessage.setMsgType(msgType);
		if(msgType.equals("msg_image") || msgType.equals("msg_voice"))
			mTMessage.setFilePath(path);
				
		new SendMessage().execute(mTMessage);
	}
	
	/**
	 * 发送消息类
	 *
	 */
	private class SendMessage extends AsyncTask<TMessage, Void, Integer>
	{

		@Override
		protected Integer doInBackground(TMessage... params)
		{
			TMessage message = params[0];
			// Blocking network work stays on the background thread, and its integer code goes to
			// onPostExecute.
			return chatManager.sendMessage(message, chatUser, chatType);
		}

		@Override
		protected void onPostExecute(Integer result)
		{			
			try
			{
				// Only -1 (failure toast) and 6 (not a friend) are acted on, and other codes pass
				// silently; a null result fails to unbox inside the try and shows the network
				// toast.
				switch(result)
				{
					case -1:
						Toast.makeText(getApplicationContext(), "消息发送失败", Toast.LENGTH_SHORT).show();
						break;
					case 6:
						//提醒用户还不是好友关系，是否发送添加好友信息
						handler.sendEmptyMessage(CHAT_NOT_FRIEND);
						break;
				}
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), "消息发送失败,请检查网络连接或者与服务端连接失败！", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 分发触摸事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The y of the emoji input layout's top in the window divides the screen; a touch above it
		// first tries to close that panel.
		int[] location = new int[2];
		((ChattingInputLayout)this.findViewById(R.id.FaceRelativeLayout)).getLocationInWindow(location);
		int y = location[1];
		//判断点击的位置的Y坐标是否小于底部表情布局距离顶部的长度
		if(ev.getY()<y)
		{
			//如果点击的位置比较靠上，讲底部表情布局隐藏
			if(((ChattingInputLayout)this.findViewById(R.id.FaceRelativeLayout)).hideFaceView())
				return true;
		}
			
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() 
	{
		rl_chatting_layout = (RelativeLayout)findViewById(R.id.rl_chatting_layout);
		lv_chatting_msg_content = (ListView)findViewById(R.id.lv_chatting_msg_content);
		
		bt_chatting_back = (Button)findViewById(R.id.bt_chatting_back);
		tv_chatting_title = (TextView)findViewById(R.id.tv_chatting_title);
		iv_chatting_detail = (ImageButton)findViewById(R.id.iv_chatting_detail);
		
		ll_chatting_edit = (LinearLayout)findViewById(R.id.ll_chatting_edit);
		iv_chatting_recording = (ImageView)findViewById(R.id.iv_chatting_recording);
		iv_chatting_keyboard = (ImageView)findViewById(R.id.iv_chatting_keyboard);
		iv_chatting_sound = (ImageView)findViewById(R.id.iv_chatting_sound);
		iv_chatting_more = (ImageView)findViewById(R.id.iv_chatting_more);
		iv_chatting_say = (Button)findViewById(R.id.iv_chatting_say);
		et_chatting_text = (EditText)findViewById(R.id.et_chatting_text);
		btn_chatting_send = (Button)findViewById(R.id.btn_chatting_send);
		
		iv_chatting_keyboard.setOnClickListener(change);
		iv_chatting_sound.setOnClickListener(change);
		
		lv_chatting_msg_content.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		btn_chatting_send.setOnClickListener(clicker);
		// Hold-to-talk recording is handled entirely by ClickTouch.
		iv_chatting_say.setOnTouchListener(new ClickTouch());
		iv_chatting_more.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				//收回软键盘
	        	EditTextUtil.hideInput(ChattingActivity.this);
				return false;
			}
		});
		
		// Touches on the background or the message list hide the soft keyboard through onTouch
		// below.
		rl_chatting_layout.setOnTouchListener(this);
		lv_chatting_msg_content.setOnTouchListener(this);
		
		bt_chatting_back.setOnClickListener(clicker);
		iv_chatting_detail.setOnClickListener(clicker);
	}
	

	/**
	 * 切换键盘和声音view
	 */
	private OnClickListener change = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Fresh params are built on each click so the more button sits right of whichever of
			// the keyboard or sound icons stays visible.
			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			//将底部表情布局关闭
			((ChattingInputLayout)findViewById(R.id.FaceRelativeLayout)).hideFaceView();			
			switch(v.getId())
			{
				case R.id.iv_chatting_keyboard:
					// Keyboard mode shows the text row and hides the hold-to-talk button; sound
					// mode, below, hides the keyboard and does the reverse.
					EditTextUtil.panOut(et_chatting_text);
					iv_chatting_sound.setVisibility(View.VISIBLE);
					iv_chatting_keyboard.setVisibility(View.GONE);
					para.addRule(RelativeLayout.RIGHT_OF, R.id.iv_chatting_sound);
					para.addRule(RelativeLayout.CENTER_VERTICAL);
					iv_chatting_more.setLayoutParams(para);
					
					ll_chatting_edit.setVisibility(View.VISIBLE);
					iv_chatting_say.setVisibility(View.GONE);
					break;
				case R.id.iv_chatting_sound:
					//收回软键盘
		        	EditTextUtil.hideInput(ChattingActivity.this);
					
					iv_chatting_keyboard.setVisibility(View.VISIBLE);
					iv_chatting_sound.setVisibility(View.GONE);
					
					para.addRule(RelativeLayout.RIGHT_OF, R.id.iv_chatting_keyboard);
					para.addRule(RelativeLayout.CENTER_VERTICAL);
					iv_chatting_more.setLayoutParams(para);
					
					iv_chatting_say.setVisibility(View.VISIBLE);
					ll_chatting_edit.setVisibility(View.GONE);
					break;
			}
		}
	};
	

	/**
	 * 点击事件，包含返回，查看聊天详情，发送消息
	 */
	private OnClickListener clicker = new OnClickListener(){
		@Override
		public void onClick(View v)
		{				
			switch(v.getId())
			{
				case R.id.bt_chatting_back://返回按钮
					// The session is saved first; opened from ContactUserDetail or
					// ContactGroupInfo (the "activity" extra), the screen finishes and brings
					// MainActivity to the front, and otherwise it only finishes.
					saveSessionChat();
					String fromActivity = getIntent().getStringExtra("activity");
					if(fromActivity.equals(ContactUserDetail.class.getName()) || fromActivity.equals(ContactGroupInfo.class.getName()))
					{
						finish();
						
						//退出后跳转到首页面	
						Intent intent = new Intent(ChattingActivity.this ,MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
					}
					else
						finish();
					break;
				case R.id.iv_chatting_detail://详情按钮
					// A friend chat opens MsgChatInfo with a "friend" extra, and a group chat
					// opens MsgGroupDetail with a "group" extra.
					if(chatType.equals("single"))
					{
						Intent intent = new Intent(ChattingActivity.this , MsgChatInfo.class);
						intent.putExtra("friend", chatTarget);
						startActivity(intent);	
					}
					else
					{
						Intent intent = new Intent(ChattingActivity.this , MsgGroupDetail.class);
						intent.putExtra("group", chatTarget);
						startActivity(intent);	
					}
					break;
				case R.id.btn_chatting_send://发送消息按钮
					//文本框要发送的消息
					String message = et_chatting_text.getText().toString();		
					// Text without content shows a toast; otherwise the list refreshes, the box
					// clears and the untrimmed text is sent as "msg_txt".
					if(StringHelper.isText(message))
					{
						mCursor.requery();
						messageAdapter.notifyDataSetChanged();
						et_chatting_text.setText("");
						sendChatMessage(message, "msg_txt", null);
					}
					else
						Toast.makeText(getApplicationContext(), "发送信息不能为空", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		 //如果底部布局处于显示状态，按返回键隐藏底部布局
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			// Back first closes an open emoji panel, and only a second press leaves the screen.
			if(((ChattingInputLayout)this.findViewById(R.id.FaceRelativeLayout)).hideFaceView())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 语音录制处理
	 *
	 */
	class ClickTouch implements OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Every branch returns false, so the button still receives its normal touch handling.
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN: //按下,开始录音
					isCancel = false;
					isFirst = true;
					iv_chatting_recording.setImageResource(R.drawable.anim_recording);
					iv_chatting_recording.setVisibility(View.VISIBLE);
					animDrawable = (AnimationDrawable)iv_chatting_recording.getDrawable();
					animDrawable.start();
					// A recorder and its thread are created only when none exists, each with a new
					// speex file name; every press then switches recording on.
					if (recorderInstance == null)
					{
						recordFileName = FileUtil.getSpeexName();
						recordFilePath = FileUtil.getVoicePath(recordFileName);
						recorderInstance = new SpeexRecorder(recordFilePath);
						Thread th = new Thread(recorderInstance);
						th.start();
						
						//记录当前时间
						startTime = System.currentTimeMillis();
					}
					recorderInstance.setRecording(true);
				break;
				case MotionEvent.ACTION_UP: //抬起，结束录音
					// ACTION_UP stops the recorder and drops it so the next press starts a fresh
					// file, then a cancelled press just hides the indicator.
					animDrawable.stop();
					if(recorderInstance != null)
					{
						//结束录音
						recorderInstance.setRecording(false);
						recorderInstance = null;
						if (isCancel) 
						{
							iv_chatting_recording.setVisibility(View.GONE);					
						} 
						else 
						{
							// A hold under 1000 ms, say 800, shows the too-short image and hides
							// it 500 ms later through CHAT_RECORD_WARN, sending nothing; a hold of
							// 1500 ms sends the file.
							if ((System.currentTimeMillis() - startTime) < 1000) 
							{
								iv_chatting_recording.setImageResource(R.drawable.chat_time_short);
								//给UI发一个消息，让图片暂时显示后消失
								handler.sendEmptyMessageDelayed(CHAT_RECORD_WARN, 500);
								//按住不足一秒，取消发送
							} 
							else 
							{
								// The file name becomes the body and the full path becomes the
								// voice message's file path.
								sendChatMessage(recordFileName, "msg_voice", recordFilePath);
								iv_chatting_recording.setVisibility(View.GONE);
							}
						}
					}
					break;
				case MotionEvent.ACTION_MOVE: //控制是否属于取消范围
					int tempY = (int) event.getY();
					// The first move of a press sets the baseline y. Later, a move more than 40 px
					// above it marks the recording cancelled, e.g. from 200 to 155 gives -45. Only
					// the next ACTION_DOWN clears that flag.
					if(isFirst)
					{
						startY = tempY;
						isFirst = false;
					}
					else 
					{
						if ((tempY - startY) < -40) 
						{
							iv_chatting_recording.setImageResource(R.drawable.chat_canclevoice);
							isCancel = true;
						} 
					}
					break;
			}
			return false;
		}
	}
	 
	/**
	 * Set true on every ACTION_DOWN and cleared by the first ACTION_MOVE, which makes that move
	 * the baseline.
	 */
	boolean isFirst = true;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Photo results need RESULT_OK, while the location result is matched by its own result and
		// request codes.
		if(resultCode==Activity.RESULT_OK)
		{
			dealPhotoResult(requestCode, data);
		}
		//系统获取位置回调
    	if(resultCode==MyLocationActivity.RESULT_LOCATION&&requestCode==MyLocationActivity.LOC_SEND)
    	{
    		// The location string is sent as the body of a "msg_position" message.
    		String info = data.getStringExtra("location");
    		sendChatMessage(info, "msg_position", null);
    	}
	}
	
	private void dealPhotoResult(int requestCode, Intent data)
	{
		ContentResolver resolver = getContentResolver();
		switch (requestCode)
		{
			case ChattingInputLayout.CAMERA_SUCCESS://拍照后
				// The camera's bitmap from the "data" extra is saved as a png named by the current
				// date string in the image cache folder, then sent by name and path.
				Bitmap sentBitmap = (Bitmap) data.getExtras().get("data");
				//更新当前时间为文件名
				String photoName = TimeRender.getStrDate() + ".png";
				String dirPath = FileUtil.createCacheFolder(FileUtil.REC_IMAGE);
				String path = ImageUtil.saveToSdCard(photoName ,dirPath ,sentBitmap);
				sendChatMessage(photoName,"msg_image",path);
				// Recycling after the send call is possible because the message carries the saved
				// file path, not the bitmap.
				sentBitmap.recycle();
				break;
			case ChattingInputLayout.PHOTO_SUCCESS://相册选择
				Uri originalUri = data.getData(); // 获得图片的uri
				try
				{
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// The first pass reads only the image bounds so the sample size can be
					// computed without decoding the full picture.
					opts.inJustDecodeBounds = true;
					InputStream in = resolver.openInputStream(originalUri);
					BitmapFactory.decodeStream(in, null, opts);
					in.close();
					// 计算出需要显示图片缩放比例（不构造bitmap把原图先加载进内存）
					opts.inSampleSize = ImageUtil.computeSampleSize(opts, -1, 640000);
					opts.inJustDecodeBounds = false;
					in = resolver.openInputStream(originalUri);
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
					in.close();
					// 更新当前时间为文件名
					String imgName = TimeRender.getStrDate() + ".png";
					String imgDirPath = FileUtil.createCacheFolder(FileUtil.REC_IMAGE);
					String imgPath = ImageUtil.saveToSdCard(imgName,imgDirPath,bitmap);
					sendChatMessage(imgName,"msg_image",imgPath);
					bitmap.recycle();
				}
				catch (IOException e)
				{
					// On a missing or unreadable file nothing is saved or sent.
					e.printStackTrace();
				}
				break;
		}
	}
	
	/**
	 * Shared by the root layout and the list; returning false lets the list still scroll after the
	 * keyboard is hidden.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		//收回软键盘
    	EditTextUtil.hideInput(ChattingActivity.this);
		return false;
	}

	
	/**
	 * Only real changes to the message table trigger a refresh, which is posted through the
	 * handler.
	 */
	@Override
	public void onChageTable(boolean isChange, AbstractTable AbsTable)
	{
		//数据库发生变化通知界面更新
		if (isChange && AbsTable instanceof TableMessage)
			handler.sendEmptyMessage(CHAT_NOTIFYDATA);
	}

	/**
	 * Builds the indeterminate progress dialog for PROGRESS_SHOW; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		ProgressDialog proDialog = null;
		switch (id)
		{
			case PROGRESS_SHOW:
				proDialog = ProgressDialog.show(ChattingActivity.this, "", "发送中，请稍候...",true);
				break;
		}
		return proDialog;
	}
}
