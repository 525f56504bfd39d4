package com.ralrero.practice.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galranex.speex.encode.SpeexPlayer;
import com.ralrero.practice.ChattingBigImg;
import com.ralrero.practice.MyLocationActivity;
import com.ralrero.practice.R;
import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.TableChatRes;
import com.ralrero.practice.db.TableMessage;
import com.ralrero.practice.domain.TMessage;
import com.ralrero.practice.ui.FaceConversionUtil;
import com.ralrero.practice.ui.NetViewCache;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.AudioFileUtil;
import com.ralrero.practice.util.FileUtil;
import com.ralrero.practice.util.ImageUtil;
import com.ralrero.practice.util.StringHelper;
import com.ralrero.practice.util.TimeRender;

public class MsgChatAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private int currentPosition;
	private final String userId;
	private boolean isBinded = false;
	private SpeexPlayer playService;
	private boolean isPlay = false;
	private int lastIndex = -1;
	private Handler handler = new Handler();
	// 播放语言的线程
	private static PlayThread pt;

	/**
	 * 由于是用数据库中的数据库构造的Adapter，所以两个用户id需要由activity给出
	 * 
	 * @param context
	 * @param c
	 * @param userId
	 *            :当前用户的id
	 * @param chatTarget
	 */
	public MsgChatAdapter(Context context, Cursor c, String userId, String chatTarget) {
		super(context, c);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.userId = userId;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) view.getTag();
		setView(null, vh, cursor, null);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.chatting_item_msg, null);
		ViewHolder vh = new ViewHolder();
		// 聊天内容的全部布局
		vh.chating_msg_layout = (RelativeLayout) view.findViewById(R.id.chating_msg_layout);
		// 这段时间的内容
		vh.tv_chatting_sendtime = (TextView) view.findViewById(R.id.tv_chatting_sendtime);
		// 用户头像
		vh.iv_chatting_userhead = (ImageView) view.findViewById(R.id.iv_chatting_userhead);
		// 文字消息
		vh.tv_chatting_content = (TextView) view.findViewById(R.id.tv_chatting_content);
		// 图片消息
		vh.iv_chatting_image = (ImageView) view.findViewById(R.id.iv_chatting_image);
		// 语音消息
		vh.iv_chatting_voice = (ImageView) view.findViewById(R.id.iv_chatting_voice);
		// 语音长度
		vh.tv_chatvoice_length = (TextView) view.findViewById(R.id.tv_chatting_voice_length);
		vh.iv_chatting_voice.setTag(cursor.getPosition());
		view.setTag(vh);
		return view;
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * 设置view
	 * 
	 * @param clickListener
	 * @param vh
	 * @param c
	 * @param longClickListener
	 */
	private void setView(View.OnClickListener clickListener, final ViewHolder vh, final Cursor c,
			View.OnLongClickListener longClickListener) {
		// 获得一条消息
		final TMessage msg = TableMessage.readLineTMessage(c);
		
		//显示未读消息时，设置该sessionid的所有消息为已读
		if(!msg.isRead()){
			TableMessage.getInstance().updateRead(CommonDBO.currentId, msg.getSessionId());
		}
		// 聊天布局的位置
		final RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) vh.chating_msg_layout.getLayoutParams();
		// 用户头像的位置
		final RelativeLayout.LayoutParams photo = (RelativeLayout.LayoutParams) vh.iv_chatting_userhead.getLayoutParams();
		// 文本消息的位置
		final RelativeLayout.LayoutParams msg_text = (RelativeLayout.LayoutParams) vh.tv_chatting_content.getLayoutParams();
		// 图片消息的位置
		final RelativeLayout.LayoutParams msg_image = (RelativeLayout.LayoutParams) vh.iv_chatting_image.getLayoutParams();
		// 语音消息的位置
		final RelativeLayout.LayoutParams msg_media = (RelativeLayout.LayoutParams) vh.iv_chatting_voice.getLayoutParams();
		// 语音长度的位置
		final RelativeLayout.LayoutParams msg_media_lendth = (RelativeLayout.LayoutParams) vh.tv_chatvoice_length
				.getLayoutParams();
		String from = msg.getFrom();
		// 如果当前用户是发送者，就显示在右边；否则就显示在左边
		final boolean isLeft;
		final String friendName = CommonDBO.getUserName(from);
		if (userId.equals(from)) {
			isLeft = false;
			// 我自己头像
			vh.iv_chatting_userhead.setTag(userId);
			layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			photo.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			photo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			// 文本消息
			msg_text.addRule(RelativeLayout.RIGHT_OF, 0);
			msg_text.addRule(RelativeLayout.LEFT_OF, R.id.iv_chatting_userhead);
			vh.tv_chatting_content.setBackgroundResource(R.drawable.chat_conversation_balloon_right);
			// 图片消息
			msg_image.addRule(RelativeLayout.RIGHT_OF, 0);
			msg_image.addRule(RelativeLayout.LEFT_OF, R.id.iv_chatting_userhead);
			vh.iv_chatting_image.setBackgroundResource(R.drawable.chatting_send_image);
			// 语音消息
			msg_media.addRule(RelativeLayout.RIGHT_OF, 0);
			msg_media.addRule(RelativeLayout.LEFT_OF, R.id.iv_chatting_userhead);
			vh.iv_chatting_voice.setBackgroundResource(R.drawable.chat_conversation_balloon_right);
			vh.iv_chatting_voice.setImageResource(R.drawable.chat_myvoice_3);
			// 语音消息时长
			msg_media_lendth.addRule(RelativeLayout.RIGHT_OF, 0);
			msg_media_lendth.addRule(RelativeLayout.LEFT_OF, R.id.iv_chatting_voice);

			// 设置头像
			String small = CommonDBO.getUserInfo(userId).getSmallImage();
			if (StringHelper.isText(small)) {
				Accent.setImage(vh.iv_chatting_userhead, small, R.drawable.default_user_head);
			} else {
				vh.iv_chatting_userhead.setImageResource(R.drawable.default_user_head);
			}
		} else {
			// 好友头像
			isLeft = true;
			vh.iv_chatting_userhead.setTag(from);
			layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			photo.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			photo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			// 文本消息
			msg_text.addRule(RelativeLayout.RIGHT_OF, R.id.iv_chatting_userhead);
			msg_text.addRule(RelativeLayout.LEFT_OF, 0);
			vh.tv_chatting_content.setBackgroundResource(R.drawable.chat_conversation_balloon_left);
			// 图片消息
			msg_image.addRule(RelativeLayout.RIGHT_OF, R.id.iv_chatting_userhead);
			msg_image.addRule(RelativeLayout.LEFT_OF, 0);
			vh.iv_chatting_image.setBackgroundResource(R.drawable.chatting_rcv_image);
			// 语音消息
			msg_media.addRule(RelativeLayout.RIGHT_OF, R.id.iv_chatting_userhead);
			msg_media.addRule(RelativeLayout.LEFT_OF, 0);
			vh.iv_chatting_voice.setBackgroundResource(R.drawable.chat_conversation_balloon_left);
			vh.iv_chatting_voice.setImageResource(R.drawable.chat_recvoice_3);
			// 语音长度
			msg_media_lendth.addRule(RelativeLayout.LEFT_OF, 0);
			msg_media_lendth.addRule(RelativeLayout.RIGHT_OF, R.id.iv_chatting_voice);
			// 设置头像
			String small = CommonDBO.getUserInfo(from).getSmallImage();
			if (StringHelper.isText(small)) {
				Accent.setImage(vh.iv_chatting_userhead, small, R.drawable.default_user_head);
			} else {
				vh.iv_chatting_userhead.setImageResource(R.drawable.default_user_head);
			}
		}
		String mType = msg.getMsgType();
		// 文本消息时进行表情装换，其他隐藏
		if (mType.equals("msg_txt")) {
			vh.tv_chatting_content.setVisibility(View.VISIBLE);
			vh.iv_chatting_voice.setVisibility(View.GONE);
			vh.iv_chatting_image.setVisibility(View.GONE);
			vh.tv_chatvoice_length.setVisibility(View.GONE);
			String body = msg.getBody() == null ? "" : TextUtils.htmlEncode(msg.getBody());
			String content = FaceConversionUtil.getInstace().getExpressionString(mContext, body);
			vh.tv_chatting_content.setText(Html.fromHtml(content, new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					int id = mContext.getResources().getIdentifier(source, "drawable", mContext.getPackageName());
					if (id == 0) {
						return null;
					}
					Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), id);
					if (b == null) {
						return null;
					}
					Drawable d = new BitmapDrawable(b);
					d.setBounds(0, 0, b.getWidth(), b.getHeight());
					return d;
				}
			}, null));

		}
		if (mType.equals("msg_image")) {
			vh.tv_chatting_content.setVisibility(View.GONE);
			vh.iv_chatting_voice.setVisibility(View.GONE);
			vh.iv_chatting_image.setVisibility(View.VISIBLE);
			vh.tv_chatvoice_length.setVisibility(View.GONE);
			//其获取的是图片名，没有路径
			final String imageName = msg.getBody();
			// 聊天图片的路径
			String smallPath = TableChatRes.getInstance().getFilePath("s_" + imageName);
			// 聊天图片的路径
			final String bigPath = TableChatRes.getInstance().getFilePath("b_" + imageName);
			// 防止为空
			if (StringHelper.isText(smallPath)) {
				// 网络图片路径
				if (smallPath.startsWith("http")) {
					// 设置缓存文件夹路径
					String cachePath = FileUtil.createCacheFolder(FileUtil.REC_IMAGE);
					// 设置默认图片显示
					NetViewCache.getInstance().setDefaultImg(R.drawable.image_default);
					NetViewCache.getInstance().loadBitmap("s_" + imageName, vh.iv_chatting_image, cachePath,
							smallPath);
				} else {
					vh.iv_chatting_image.setImageBitmap(ImageUtil.getBitmapByPath(smallPath));
				}
			} else {
				final Bitmap bit = ImageUtil.getBitmapByPath(bigPath);
				vh.iv_chatting_image.setImageBitmap(bit);
			}
			vh.iv_chatting_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转到查看大图界面
					Intent intent = new Intent(mContext, ChattingBigImg.class);
					intent.putExtra("name", imageName);
					intent.putExtra("path", bigPath);
					mContext.startActivity(intent);
				}
			});
		}
		if (mType.equals("msg_position")) {
			final String location = msg.getBody();
			vh.tv_chatting_content.setVisibility(View.GONE);
			vh.iv_chatting_voice.setVisibility(View.GONE);
			vh.iv_chatting_image.setVisibility(View.VISIBLE);
			vh.tv_chatvoice_length.setVisibility(View.GONE);
			vh.iv_chatting_image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.chatting_default_map));
			vh.iv_chatting_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳转到位置界面
					Intent map = new Intent(mContext, MyLocationActivity.class);
					map.putExtra("location", 2007);
					map.putExtra("position", location);
					map.putExtra("friend", friendName);
					mContext.startActivity(map);
				}
			});
		}
		if (mType.equals("msg_voice")) {
			final String fileName = msg.getBody();
			final String filePath = TableChatRes.getInstance().getFilePath(fileName);
			// A recycled row still carries the position it was made for.
			vh.iv_chatting_voice.setTag(c.getPosition());
			vh.tv_chatting_content.setVisibility(View.VISIBLE);
			vh.tv_chatting_content.setText("");
			vh.iv_chatting_image.setVisibility(View.GONE);
			vh.iv_chatting_voice.setVisibility(View.VISIBLE);
			vh.tv_chatvoice_length.setVisibility(View.VISIBLE);
	        final int time = AudioFileUtil.countSec(filePath,0);
			if (time < 1) {
				vh.tv_chatvoice_length.setText(" < 1''");
			} else {
				vh.tv_chatvoice_length.setText(time + "''");
			}
			currentPosition = c.getPosition();
			vh.iv_chatting_voice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					final ImageView iv = (ImageView) view;
					currentPosition = (Integer) view.getTag();
					if (isPlay) {
						// 正在播放的是一条新消息，改变播放图片
						if (lastIndex != currentPosition) {
							if (pt != null) {
								pt.interrupt();
								handler.removeCallbacks(pt);
							}
							playService.stopPlay();
							playService = SpeexPlayer.getInstance();
							playService.setFile(filePath);
							playService.startPlay();
							lastIndex = currentPosition;
							isPlay = true;
							pt = new PlayThread(iv, isLeft);
							handler.postDelayed(pt, time*1000);							
						} else if (lastIndex == currentPosition) {
							// 正在播放的是同一条消息，停止播放
							if (pt != null) {
								pt.interrupt();
								handler.removeCallbacks(pt);
							}
							isPlay = false;
							playService.stopPlay();
						}
					} else {
						// 开始新的消息播放
						lastIndex = currentPosition;
						playService = SpeexPlayer.getInstance();
						playService.setFile(filePath);
						pt = new PlayThread(iv, isLeft);
						handler.postDelayed(pt, time*1000);							
						playService.startPlay();
						isPlay = true;
					}
				}
			});
		}
		String time = msg.getTime();
		if (c.getPosition() > 0) {
			c.moveToPosition(c.getPosition() - 1);
			String mTime2 = TableMessage.readLineTMessage(c).getTime();
			if (!TimeRender.isOneMinute(time, mTime2)) {
				vh.tv_chatting_sendtime.setText(TimeRender.getAllDate(time));
				vh.tv_chatting_sendtime.setVisibility(View.VISIBLE);
			} else {
				vh.tv_chatting_sendtime.setVisibility(View.GONE);
			}
			c.moveToPosition(c.getPosition() + 1);
		} else {
			vh.tv_chatting_sendtime.setText(TimeRender.getAllDate(time));
			vh.tv_chatting_sendtime.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 播放语音的线程
	 */
	private class PlayThread extends Thread {

		private AnimationDrawable ad;
		private ImageView iv;
		private boolean isLeft;

		public PlayThread(ImageView iv, boolean isLeft) {
			this.iv = iv;
			this.isLeft = isLeft;
			if (isLeft) {
				iv.setImageResource(R.drawable.anim_recvoice);
			} else {
				iv.setImageResource(R.drawable.anim_myvoice);
			}
			ad = (AnimationDrawable) iv.getDrawable();
			ad.start();
		}

		@Override
		public void run() {
			// The clip has ended: the next tap plays it again.
			isPlay = false;
			ad.stop();
				if (isLeft) {
					iv.setImageResource(R.drawable.chat_recvoice_3);
				} else {
					iv.setImageResource(R.drawable.chat_myvoice_3);
				}
			super.run();
		}

		@Override
		public void interrupt() {
			ad.stop();
			if (isLeft) {
				iv.setImageResource(R.drawable.chat_recvoice_3);
			} else {
				iv.setImageResource(R.drawable.chat_myvoice_3);
			}
			super.interrupt();
		}
		
	}

	class ViewHolder {

		RelativeLayout chating_msg_layout;
		TextView tv_chatting_sendtime;
		ImageView iv_chatting_userhead;
		TextView tv_chatting_content;
		ImageView iv_chatting_image;
		ImageView iv_chatting_voice;
		TextView tv_chatvoice_length;

	};

}
