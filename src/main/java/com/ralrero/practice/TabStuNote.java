/*
 * Lists the current student's weekly notes, with notes that have unread pushes ahead of the main
 * list. noteList is the main list. onResume loads it from a per-user cache or, when the cache
 * fails, from CommonDBO. PullToRefresh extends it by asking the server for newer or changed notes,
 * and LoadNextPage by taking older notes from the local store and then checking them with the
 * server. Both tasks merge server results through NoteDB.putNoteInto and CommonDBO.updateNote and
 * then post MSG_REFRESH_MAIN, which hands noteList to the adapter and writes it back to the cache.
 */
package com.ralrero.practice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBApplication;
import com.ralrero.practice.db.NoteDB;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.StuNoteInfoList;
import com.ralrero.practice.ui.BaseActivity;
import com.ralrero.practice.ui.PullToRefreshListView;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 我的周记列表（学生）
 */
public class TabStuNote extends BaseActivity
{
	private View tab_stu_note_nodata;
	private PullToRefreshListView lv_stu_note;
	private ImageView iv_stu_note_add;
	private StuNoteAdapter adapter;
	private ArrayList<StuNoteInfo> noteList;
	private ArrayList<StuNoteInfo> pushList;// 有新评论或新建的周记
	/**
	 * The server answer of the last task: set in doInBackground and merged in onPostExecute.
	 */
	private HashMap<String, ArrayList<StuNoteInfo>> updateNote;// 待刷新、更新的列表内容
	/**
	 * Once true, onNextPage starts no more LoadNextPage tasks and list scrolling is switched off.
	 */
	private boolean isLoadAll = false;
	private boolean isAdded = false;// 新建周记后需刷新
	private String currentUser;
	private String keyFile;
	private final int REQUEST_ADD = 2004;
	private final int MSG_LIST_SCROL = 2001;
	private final int MSG_REFRESH_PUSH = 2002;
	private final int MSG_REFRESH_MAIN = 2003;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case MSG_LIST_SCROL:
				// Posted from doInBackground, so the list view changes here, on the UI thread.
				lv_stu_note.setIsScrollAllow(false);
				break;
			case MSG_REFRESH_PUSH:
				pushList = CommonDBO.getNoteCommPush(currentUser);
				adapter.updateFresh(pushList);
				break;
			case MSG_REFRESH_MAIN:
				// The adapter keeps this same list, and freshList() may swap entries in it, so the
				// cache written next already holds the swapped items.
				adapter.updateMain(noteList);
				DBApplication.getInstance().saveObject(
						new StuNoteInfoList(noteList), keyFile);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_stu_note);

		if (!StringHelper.isText(CommonDBO.currentId))
		{
			SharedPreferences sp = getSharedPreferences("sp_practice", MODE_PRIVATE);
			CommonDBO.currentId = sp.getString("current_id", "");
		}
		currentUser = CommonDBO.currentId;
		keyFile = DBApplication.FLAG_MY_NOTELIST + currentUser;

		tab_stu_note_nodata = findViewById(R.id.tab_stu_note_nodata);
		lv_stu_note = (PullToRefreshListView) findViewById(R.id.lv_stu_note);
		iv_stu_note_add = (ImageView) findViewById(R.id.iv_stu_note_add);

		// 新建周记
		iv_stu_note_add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TabStuNote.this, StuNote_Add.class);
				startActivityForResult(intent, REQUEST_ADD);
			}
		});

		lv_stu_note.setonRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				new PullToRefresh().execute();
			}

			@Override
			public void onNextPage()
			{
				if (!isLoadAll)
				{
					new LoadNextPage().execute();
				}
			}
		});

		lv_stu_note.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// List positions run one ahead of the adapter's; getItem returns null out of
				// range, and the instanceof check turns that away.
				Object item = adapter.getItem(position - 1);
				if (!(item instanceof StuNoteInfo))
				{
					return;
				}
				StuNoteInfo info = (StuNoteInfo) item;
				CommonDBO.setNotePushRead(currentUser, info.getNoteId());// 评论设为已读
				info.setUnReadCount(0);
				// A note from the main list needs MSG_REFRESH_MAIN so the cleared count is cached
				// too; a note that is only in the unread list just needs a redraw.
				if (noteList.contains(info))
				{
					handler.sendEmptyMessage(MSG_REFRESH_MAIN);
				} else
				{
					adapter.notifyDataSetChanged();
				}
				Intent intent = new Intent(TabStuNote.this, StuNote_Detail.class);
				intent.putExtra("noteid", info.getNoteId());
				intent.putExtra("score", info.getScore());
				startActivity(intent);
			}
		});

		noteList = new ArrayList<StuNoteInfo>();
		adapter = new StuNoteAdapter();
		lv_stu_note.setAdapter(adapter);
	}

	@Override
	protected void onResume()
	{
		DBApplication application = DBApplication.getInstance();
		// With a usable cache the list shows at once; otherwise the first local page is loaded,
		// and PullToRefresh posts it.
		boolean cacheDataFailure = application.isCacheDataFailure(keyFile);
		if (!cacheDataFailure)
		{
			noteList = ((StuNoteInfoList) application.readObject(keyFile)).getNoteList();
			handler.sendEmptyMessage(MSG_REFRESH_MAIN);
		} else
		{
			noteList = CommonDBO.getPageNote(currentUser, null);
		}
		// A note created in StuNote_Add also forces a server refresh; onActivityResult has set
		// isAdded before this onResume runs.
		if (cacheDataFailure || isAdded)
		{
			isAdded = false;
			new PullToRefresh().execute();
		}
		// The unread list is reloaded from CommonDBO on every resume.
		handler.sendEmptyMessage(MSG_REFRESH_PUSH);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 新建成功后在onResume中刷新列表
		if (requestCode == REQUEST_ADD && resultCode == RESULT_OK)
		{
			isAdded = true;
		}
	}

	/**
	 * 下拉刷新线程
	 */
	private class PullToRefresh extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			ArrayList<StuNoteInfo> downList = new ArrayList<StuNoteInfo>(5);
			Accent accent = new Accent();
			if (noteList.size() > 0)
			{
				// With notes present, the top note's id is the upper bound and up to five leading
				// notes go along, so a list of 12 sends notes 0 to 4. An empty list asks from "0"
				// and counts as fully loaded.
				NoteDB.NoteListMaxId = noteList.get(0).getNoteId();
				for (int i = 0; i < noteList.size() && i < 5; i++)
				{
					downList.add(noteList.get(i));
				}
				updateNote = accent.getWeekly(downList, NoteDB.NoteListMaxId,
						currentUser, "1");
			} else
			{
				updateNote = accent.getWeekly(downList, "0", currentUser, "1");
				isLoadAll = true;
				handler.sendEmptyMessage(MSG_LIST_SCROL);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			lv_stu_note.onRefreshComplete(); // 刷新完成
			// Nothing is merged when the server sent nothing or failed, and an empty list posts no
			// refresh, leaving the adapter as it was.
			if (updateNote != null && updateNote.size() > 0)
			{
				CommonDBO.updateNote(updateNote, currentUser);
				noteList = NoteDB.putNoteInto(noteList, updateNote, NoteDB.ADD_FLAG_UP);
			}
			if (noteList.size() > 0)
			{
				handler.sendEmptyMessage(MSG_REFRESH_MAIN);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 加载下一页线程
	 */
	private class LoadNextPage extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// Cleared first, so an answer left by an earlier task is not merged again when no
			// older notes exist.
			updateNote = null;
			if (noteList.size() > 0)
			{
				// The bottom note's id bounds the local query for older notes.
				NoteDB.NoteListMinId = noteList.get(noteList.size() - 1).getNoteId();
				ArrayList<StuNoteInfo> downList = CommonDBO.getPageNote(currentUser,
						NoteDB.NoteListMinId);
				// A copy: the list the adapter shows changes only on the UI thread (MSG_REFRESH_MAIN).
				noteList = NoteDB.putNoteInto(new ArrayList<StuNoteInfo>(noteList), downList);
				// A page shorter than five ends paging: 3 older notes set isLoadAll and stop
				// scrolling.
				if (downList.size() < 5)
				{
					isLoadAll = true;
					handler.sendEmptyMessage(MSG_LIST_SCROL);
				}
				if (downList.size() > 0)
				{
					// Only the notes just read locally go to the server, with "2" where
					// PullToRefresh sends "1".
					updateNote = new Accent().getWeekly(downList,
							NoteDB.NoteListMinId, currentUser, "2");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			lv_stu_note.onNextPageComplete(); // 加载完成
			if (updateNote != null && updateNote.size() > 0)
			{
				CommonDBO.updateNote(updateNote, currentUser);
				noteList = NoteDB.putNoteInto(noteList, updateNote, NoteDB.ADD_FLAG_DOWN);
			}
			// Unlike PullToRefresh, this always posts, so the copied list reaches the adapter even
			// when the server merge is skipped.
			handler.sendEmptyMessage(MSG_REFRESH_MAIN);
			super.onPostExecute(result);
		}
	}

	/**
	 * 周记列表：未读列表（新评论、新建）在前，主列表在后
	 */
	private class StuNoteAdapter extends BaseAdapter
	{
		private ArrayList<StuNoteInfo> mainList = new ArrayList<StuNoteInfo>();
		private ArrayList<StuNoteInfo> freshList = new ArrayList<StuNoteInfo>();

		public void updateMain(ArrayList<StuNoteInfo> mainList)
		{
			this.mainList = mainList;
			freshList();
			notifyDataSetChanged();
		}

		public void updateFresh(ArrayList<StuNoteInfo> freshList)
		{
			this.freshList = freshList;
			freshList();
			notifyDataSetChanged();
		}

		/**
		 * 主列表中已有的项用未读项替换，并从未读列表中移除
		 */
		private void freshList()
		{
			// Example: main [A, B, C] and unread [X, B'], where B' has B's id, become main [A, B',
			// C] and unread [X], and B's push record is deleted. The break after remove moves on
			// to the next main entry, so j never runs on over the shifted list.
			for (int i = 0; i < mainList.size(); i++)
			{
				for (int j = 0; j < freshList.size(); j++)
				{
					String noteId = freshList.get(j).getNoteId();
					if (noteId.equals(mainList.get(i).getNoteId()))
					{
						mainList.set(i, freshList.remove(j));
						CommonDBO.delNotePush(currentUser, noteId);
						break;
					}
				}
			}
		}

		@Override
		public int getCount()
		{
			int count = mainList.size() + freshList.size();
			// Every count also toggles the empty-list view, so that view follows the data on each
			// redraw.
			tab_stu_note_nodata.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			if (position < 0 || position >= getCount())
			{
				return null;
			}
			// Unread items take positions 0 to freshList.size() - 1 and main items follow; with
			// one unread and three main notes, position 2 is mainList[1].
			if (position < freshList.size())
			{
				return freshList.get(position);
			}
			return mainList.get(position - freshList.size());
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
			if (oldview != null && oldview.getTag() instanceof ViewHolder)
			{
				holder = (ViewHolder) oldview.getTag();
			} else
			{
				oldview = View.inflate(getApplicationContext(),
						R.layout.stu_note_list_item, null);
				holder = new ViewHolder();
				holder.tv_stu_note_week = (TextView) oldview.findViewById(R.id.tv_stu_note_week);
				holder.tv_stu_note_count = (TextView) oldview.findViewById(R.id.tv_stu_note_count);
				holder.tv_stu_note_day = (TextView) oldview.findViewById(R.id.tv_stu_note_day);
				holder.tv_stu_note_content = (TextView) oldview.findViewById(R.id.tv_stu_note_content);
				holder.rl_stu_note_score = (RelativeLayout) oldview.findViewById(R.id.rl_stu_note_score);
				holder.tv_stu_note_score = (TextView) oldview.findViewById(R.id.tv_stu_note_score);
				holder.ll_tv_stu_note_state = (LinearLayout) oldview.findViewById(R.id.ll_tv_stu_note_state);
				oldview.setTag(holder);
			}
			StuNoteInfo info = (StuNoteInfo) getItem(position);
			int unreadCount = info.getUnReadCount();
			if (unreadCount > 0)
			{
				holder.tv_stu_note_count.setText(String.valueOf(unreadCount));
				holder.tv_stu_note_count.setVisibility(View.VISIBLE);
			} else
			{
				holder.tv_stu_note_count.setVisibility(View.GONE);
			}
			holder.tv_stu_note_week.setText(info.getTitle());
			holder.tv_stu_note_day.setText(info.showTime());
			HashMap<String, String> contentValue = StringHelper.replaceImg(
					info.getContent(), false);
			// StringHelper.replaceImg rewrites the content, and its "content" entry is rendered as
			// HTML.
			holder.tv_stu_note_content.setText(Html.fromHtml(contentValue.get("content")));
			String score = info.getScore();
			// A score above zero shows the score block; an empty or zero score shows the state
			// block instead.
			if (StringHelper.isText(score) && Float.parseFloat(score) > 0)
			{
				holder.tv_stu_note_score.setText(score);
				holder.rl_stu_note_score.setVisibility(View.VISIBLE);
				holder.ll_tv_stu_note_state.setVisibility(View.GONE);
			} else
			{
				holder.rl_stu_note_score.setVisibility(View.GONE);
				holder.ll_tv_stu_note_state.setVisibility(View.VISIBLE);
			}
			return oldview;
		}
	}

	static class ViewHolder
	{
		TextView tv_stu_note_week;
		TextView tv_stu_note_count;
		TextView tv_stu_note_day;
		TextView tv_stu_note_content;
		RelativeLayout rl_stu_note_score;
		TextView tv_stu_note_score;
		LinearLayout ll_tv_stu_note_state;
	}
}
