/*
 * Lets the user pick friends and start a chat with them. onCreate resolves the current user id and
 * loads that user's friends into a ContactFriendAdapter in choose mode. Each list tap toggles a
 * friend in choseUser, and countChose keeps the count. A side letter index scrolls the list
 * through alphaIndexer and sections, which initAlphaIndex builds once. The touched letter flashes
 * in a floating overlay that initFirstLetter adds to the window and onDestroy removes. The start
 * button opens a single chat for one pick, only shows a toast for several, and does nothing for
 * none.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.adapter.ContactFriendAdapter;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.AlphaIndex;
import com.ralrero.practice.ui.FaceConversionUtil;
import com.ralrero.practice.util.ContactDataUtil;
import com.ralrero.practice.util.LetterIndexUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息-选择联系人
 */
public class MsgChooseContact extends Activity {
	
	private ArrayList<UserInfo> myFriends = null;
	private ListView lv_choose_contact;
	/**
	 * Friends currently ticked, in tick order; the start button uses element 0 when no more than
	 * one is picked.
	 */
	private ArrayList<UserInfo> choseUser;
	private Button bt_choose_contact_start_chat;
	private Button bt_choose_contact_back;
	private ContactFriendAdapter adapter;
	private LayoutInflater flater;
	private AlphaIndex contactIndex;
	private WindowManager windowManager;
	private TextView firstLetter;
	private FirstLetterHider firstLetterHider;
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	/**
	 * Sized to myFriends and indexed by list position: only the first row of each letter run holds
	 * a letter, other slots stay null.
	 */
	private String[] sections;// 存放存在的汉语拼音首字母
	private Handler handler;
	/**
	 * Kept equal to choseUser.size() by the item click toggle; at 0 the start button does nothing.
	 */
	private int countChose = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_choose_contact);
		
		lv_choose_contact = (ListView) findViewById(R.id.lv_choose_contact);
		bt_choose_contact_start_chat = (Button) findViewById(R.id.bt_choose_contact_start_chat);
		bt_choose_contact_back = (Button) findViewById(R.id.bt_choose_contact_back);
		
		bt_choose_contact_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_choose_contact_start_chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 读取文件，将emoij保存入内存
				new Runnable() {
					@Override
					public void run() {
						// run() is called directly rather than through a Thread or Handler, so the
						// emoji text is loaded on the UI thread before the checks below.
						FaceConversionUtil.getInstace().getFileText(MsgChooseContact.this);
					}
				}.run();
				// Several picks only show a toast; with no picks choseUser is empty and neither
				// branch acts.
				if(countChose>1){
					Toast.makeText(getApplicationContext(), "跳转到群聊天界面，待完成", Toast.LENGTH_SHORT).show();
				}else if (!choseUser.isEmpty()) {
					Intent intent = new Intent(MsgChooseContact.this, ChattingActivity.class);
					// The chat screen gets the picked friend's user id, a single-chat type and the
					// ContactUserDetail class name; this screen then finishes, so back does not
					// return to it.
					intent.putExtra("contact", choseUser.get(0).getUserId());
					intent.putExtra("chatType", "single");
					intent.putExtra("activity", ContactUserDetail.class.getName());
					startActivity(intent);
					finish();
				}
				
			}
		});
		
		// An unset shared id is reloaded from the "current_id" preference, and becomes an empty
		// string when that preference is absent.
		if(!StringHelper.isText(CommonDBO.currentId)){
			CommonDBO.currentId = getSharedPreferences("sp_practice", Context.MODE_PRIVATE).getString("current_id", "");
		}
		myFriends = ContactDataUtil.getMyFriend(CommonDBO.currentId);
		flater = LayoutInflater.from(getApplicationContext());
		adapter = new ContactFriendAdapter(myFriends, flater);
		adapter.setChooseMode(true);
		lv_choose_contact.setAdapter(adapter);
		choseUser = new ArrayList<UserInfo>();
		
		lv_choose_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = lv_choose_contact.getItemAtPosition(position);
				if(obj!=null){
					UserInfo ui = (UserInfo) obj; 
					ImageView iv_choose_contact = (ImageView) view.findViewById(R.id.iv_choose_contact);
					
					// An already chosen friend gets the unselected icon and leaves choseUser;
					// otherwise the reverse happens. Example: tapping A, B, then A again leaves
					// choseUser [B] and countChose 1.
					if(ui.isChoose()){
						iv_choose_contact.setVisibility(View.VISIBLE);
						iv_choose_contact.setBackgroundResource(R.drawable.cellnotselected);
						ui.setChoose(false);
						choseUser.remove(ui);
						countChose--;
					}else {
						iv_choose_contact.setVisibility(View.VISIBLE);
						iv_choose_contact.setBackgroundResource(R.drawable.cellblueselected);
						ui.setChoose(true);
						choseUser.add(ui);
						countChose++;
					}
				}
			}
		});
		
		contactIndex = (AlphaIndex) findViewById(R.id.choose_contact_index);
		// The listener reads alphaIndexer, handler, sections and firstLetter only when a letter is
		// touched, so they only need to exist once onCreate has returned; the calls at its end
		// create them.
		contactIndex.setOnTouchingLetterChangedListener(new AlphaIndex.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String letter) {
				// 该字母首次出现的位置
				if (alphaIndexer.get(letter) != null) {
					int position = alphaIndexer.get(letter);
					lv_choose_contact.setSelection(position);
					firstLetter.setText(sections[position]);
					firstLetter.setVisibility(View.VISIBLE);
					
					// Removing the pending hide first restarts the timer on each new letter, so
					// the overlay disappears 1500 ms after the last change.
					handler.removeCallbacks(firstLetterHider);
					handler.postDelayed(firstLetterHider, 1500);
				}
			}
		});
		
		handler = new Handler();
		firstLetterHider = new FirstLetterHider();
		initAlphaIndex();
		initFirstLetter();
	}
	
	/**
	 * 初始化拼音首字母 
	 */
	private void initFirstLetter() {
		// Inflated without a parent and added through WindowManager rather than the activity
		// layout, so it floats above the list; it stays invisible until a letter is touched.
		firstLetter = (TextView) LayoutInflater.from(this).inflate(R.layout.contact_overlay, null);
		firstLetter.setVisibility(View.INVISIBLE);
		// Not touchable and not focusable, so touches and keys pass through to the activity
		// underneath.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(firstLetter, lp);
	}

	/**
	 * 存放拼音首字母的集合
	 */
	private void initAlphaIndex() {
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[myFriends.size()];
		// Walks friends in list order and records a letter whenever it differs from the previous
		// friend's letter. Example: letters A, A, B, C, C give alphaIndexer {A=0, B=2, C=3} and
		// sections [A, null, B, C, null]. A letter that returns after another, as in A, B, A, is
		// overwritten with its later position, here 2.
		for(int i=0;i<myFriends.size(); i++){
			// 当前汉语拼音首字母 
			// 上个首字母，如果不存在为空字符串
			String currentStr = LetterIndexUtil.getAlpha(myFriends.get(i).getTrueName());
			String previousStr = (i - 1) >= 0 ? LetterIndexUtil.getAlpha(myFriends.get(i - 1).getTrueName()) : "";
			if (!previousStr.equals(currentStr)) {
				alphaIndexer.put(currentStr, i);
				sections[i] = currentStr;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addView in initFirstLetter, so the overlay does not stay in the window after
		// the activity is gone.
		windowManager.removeView(firstLetter);
	}
	
	private class FirstLetterHider implements Runnable {
		@Override
		public void run() {
			firstLetter.setVisibility(View.GONE);
		}
	}
}
