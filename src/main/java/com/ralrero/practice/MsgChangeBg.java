/*
 * Lets the user pick a chat background from three images shown in a grid. Tapping an image stores
 * its grid position under "backid" in the "sp_practice" preferences, shows a confirmation and
 * closes the screen, while the back button closes it without saving.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * 聊天背景设置
 * 
 */
public class MsgChangeBg extends Activity {

	private GridView gv_msg_background;
	private Button bt_msg_change_back;
	/**
	 * The stored "backid" is an index into this array, so reordering it changes what saved values
	 * mean; index 1 is the default image.
	 */
	private int[] imgId = { R.drawable.chatting_bg_1,
			R.drawable.chatting_bg_def, R.drawable.chatting_bg_2 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.message_change_bg);
		gv_msg_background = (GridView) findViewById(R.id.gv_msg_background);
		bt_msg_change_back = (Button) findViewById(R.id.bt_msg_change_back);
		gv_msg_background.setAdapter(new BgGridAdapter(getApplicationContext()));
		// The transparent selector hides the grid's default press highlight.
		gv_msg_background.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gv_msg_background.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				SharedPreferences sharedPreferences = MsgChangeBg.this
						.getSharedPreferences("sp_practice", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Saves the position, not the drawable id; e.g. tapping the middle image stores 1.
				editor.putInt("backid", arg2);
				// commit writes synchronously, so the value is saved before finish.
				editor.commit();
				Toast.makeText(getApplicationContext(), "背景修改成功！",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		bt_msg_change_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	static class ImageHolder {
		private ImageView iv_msg_bg;
	}

	private class BgGridAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Reassigned on every getView call and used only within that call.
		 */
		private ImageHolder holder;

		public BgGridAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return imgId.length;
		}

		@Override
		public Object getItem(int position) {
			return imgId[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled views reuse their tagged holder, so the lookup by id happens once per
			// inflated cell.
			if (convertView == null) {
				holder = new ImageHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.message_bg_item, null);
				holder.iv_msg_bg = (ImageView) convertView
						.findViewById(R.id.iv_msg_bg);
				convertView.setTag(holder);
			} else {
				holder = (ImageHolder) convertView.getTag();
			}

			holder.iv_msg_bg.setImageResource(imgId[position]);
			return convertView;
		}

	}

}
