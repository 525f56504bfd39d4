/*
 * Lists one row per student for the current teacher, each with head image, name, note count and
 * unread badge. onCreate starts GetWeeklyList, which syncs counts from the server through Accent
 * and then rereads the local rows; onResume rereads them on every return. Both replace stuList as
 * a whole and call notifyDataSetChanged, and the adapter reads stuList afresh on every call.
 * Tapping a row opens that student's notes by id.
 */
package com.ralrero.practice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.domain.StuNoteList;
import com.ralrero.practice.ui.BaseActivity;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;

/*
 * 学生周记列表（教师）：每个学生一行
 */
public class TabTeacherNote extends BaseActivity
{
	private ListView lv_teacher_note;
	private TeacherNoteAdapter adapter;
	/**
	 * Starts empty, so the adapter draws nothing until the first local read.
	 */
	private ArrayList<StuNoteList> stuList = new ArrayList<StuNoteList>();
	private String currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_teacher_note);

		if (!StringHelper.isText(CommonDBO.currentId))
		{
			SharedPreferences sp = getSharedPreferences("sp_practice", MODE_PRIVATE);
			CommonDBO.currentId = sp.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;

		lv_teacher_note = (ListView) findViewById(R.id.lv_teacher_note);
		adapter = new TeacherNoteAdapter();
		lv_teacher_note.setAdapter(adapter);
		lv_teacher_note.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Intent intent = new Intent(TabTeacherNote.this, Tea_stuNoteActivity.class);
				// position indexes stuList directly, the same way getItem does.
				intent.putExtra("studentId", stuList.get(position).getStudentId());
				startActivity(intent);
			}
		});

		new GetWeeklyList().execute();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// 推送会更新本地周记数和未读数
		stuList = CommonDBO.getLocalNoteInfo(currentUser);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 从服务器同步学生周记数
	 */
	private class GetWeeklyList extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			return new Accent().getWeeklyByTeacherId(currentUser);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// The server result is not checked; the local rows are reread either way and hold
			// whatever the sync stored.
			stuList = CommonDBO.getLocalNoteInfo(currentUser);
			adapter.notifyDataSetChanged();
		}
	}

	private class TeacherNoteAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return stuList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return stuList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View oldview, ViewGroup parent)
		{
			ViewHolder holder;
			// A recycled view was inflated and tagged below, so its tag holds the ViewHolder.
			if (oldview != null)
			{
				holder = (ViewHolder) oldview.getTag();
			} else
			{
				oldview = View.inflate(getApplicationContext(),
						R.layout.teacher_note_list_item, null);
				holder = new ViewHolder();
				holder.iv_teacher_note_stuhead = (ImageView) oldview.findViewById(R.id.iv_teacher_note_stuhead);
				holder.tv_teacher_note_stuname = (TextView) oldview.findViewById(R.id.tv_teacher_note_stuname);
				holder.tv_teacher_note_count = (TextView) oldview.findViewById(R.id.tv_teacher_note_count);
				holder.tv_teacher_note_stunotecount = (TextView) oldview.findViewById(R.id.tv_teacher_note_stunotecount);
				oldview.setTag(holder);
			}
			StuNoteList stu = stuList.get(position);
			String studentId = stu.getStudentId();
			// The default head is set first, so a reused row starts from it, whatever
			// Accent.setImage then does with stu.getStuHead().
			holder.iv_teacher_note_stuhead.setImageResource(R.drawable.default_user_head);
			Accent.setImage(holder.iv_teacher_note_stuhead, stu.getStuHead(),
					R.drawable.default_user_head);
			// The name is looked up in CommonDBO by student id, not taken from the row object.
			holder.tv_teacher_note_stuname.setText(CommonDBO.getUserName(studentId));
			holder.tv_teacher_note_stunotecount.setText(stu.getWeeklyCount());
			// 未读的新建、修改周记数
			int unread = CommonDBO.countNotePush(studentId);
			// The unread count is queried from CommonDBO for each row at draw time, so every
			// redraw shows the current count.
			if (unread > 0)
			{
				holder.tv_teacher_note_count.setText(String.valueOf(unread));
				holder.tv_teacher_note_count.setVisibility(View.VISIBLE);
			} else
			{
				holder.tv_teacher_note_count.setVisibility(View.GONE);
			}
			return oldview;
		}
	}

	static class ViewHolder
	{
		ImageView iv_teacher_note_stuhead;
		TextView tv_teacher_note_stuname;
		TextView tv_teacher_note_count;
		TextView tv_teacher_note_stunotecount;
	}
}
