package com.ralrero.practice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBApplication;
import com.ralrero.practice.db.NoteDB;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.StuNoteInfoList;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.PullToRefreshListView;
import com.ralrero.practice.util.Accent;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 学生周记列表
 */
public class Tea_stuNoteActivity extends Activity
{

	private TextView teacher_stunote_list_nodata;
	private PullToRefreshListView lv_teacher_stunote;
	private Button bt_teacher_stunote_back;
	private TextView tv_teacher_stunote_head;
	private TeaStuNoteAdapter adapter;
	private ArrayList<StuNoteInfo> noteList;
	private HashMap<String, ArrayList<StuNoteInfo>> updateNote;// 待刷新、更新的列表内容
	private PullToRefresh getStuNoteAsync;// 下拉加载
	private boolean isLoadAll = false;
	private String currentStudent;
	private String keyFile;
	private final int MSG_LIST_SCROL = 2001;
	private final int MSG_REFRESH_PUSH = 2002;
	private final int MSG_REFRESH_MAIN = 2003;
	private ArrayList<StuNoteInfo> pushList;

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
				lv_teacher_stunote.setIsScrollAllow(false);
				break;
			case MSG_REFRESH_PUSH:
				pushList = CommonDBO.getNotePush(currentStudent);
				adapter.updateFresh(pushList);
				break;
			case MSG_REFRESH_MAIN:
				StuNoteInfoList noteInfoList = new StuNoteInfoList(noteList);
				DBApplication.getInstance().saveObject(noteInfoList, keyFile);
				adapter.updateMain(noteList);
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_stunote_list);

		currentStudent = getIntent().getStringExtra("studentId");// 学生id
		keyFile = DBApplication.FLAG_STU_NOTELIST + currentStudent;
		// 初始化控件
		initView();
		lv_teacher_stunote.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Object item = adapter.getItem(position - 1);
				if (!(item instanceof StuNoteInfo))
				{
					return;
				}
				Intent intent = new Intent(Tea_stuNoteActivity.this,
						Tea_stuNoteContent.class);
				StuNoteInfo info = (StuNoteInfo) adapter
						.getItem(position - 1);
				String noteid = info.getNoteId();
				CommonDBO.setNotePushRead(currentStudent, noteid);// 将阅读状态设置为已读
				int positionInMain = noteList.indexOf(info);
				if (positionInMain < 0)
				{
					positionInMain = pushList.indexOf(info);
					info.setUnReadCount(0);
					pushList.set(positionInMain, info);
					handler.sendEmptyMessage(MSG_REFRESH_PUSH);
				} else
				{
					info.setUnReadCount(0);
					noteList.set(positionInMain, info);
					handler.sendEmptyMessage(MSG_REFRESH_MAIN);
				}
				intent.putExtra("noteid", noteid);
				intent.putExtra("stu_userid", currentStudent);
				startActivity(intent);

			}
		});
		noteList = new ArrayList<StuNoteInfo>();
		adapter = new TeaStuNoteAdapter(noteList);
		lv_teacher_stunote.setAdapter(adapter);
	}

	private void initView()
	{
		lv_teacher_stunote = (PullToRefreshListView) findViewById(R.id.lv_teacher_stunote);
		bt_teacher_stunote_back = (Button) findViewById(R.id.bt_teacher_stunote_back);
		tv_teacher_stunote_head = (TextView) findViewById(R.id.tv_teacher_stunote_head);
		teacher_stunote_list_nodata = (TextView) findViewById(R.id.teacher_stunote_list_nodata);
		bt_teacher_stunote_back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if (getStuNoteAsync != null)
				{
					AsyncTask.Status status = getStuNoteAsync.getStatus();
					if (status != AsyncTask.Status.FINISHED)
					{
						getStuNoteAsync.cancel(true);
						int freshState = lv_teacher_stunote.getFreshState();
						// 正在刷新或下拉中时结束刷新状态
						if (freshState == 4
								|| freshState == 2)
						{
							lv_teacher_stunote.onRefreshComplete();
						}
					}
				}

				finish();
			}

		});
		// 设置下拉刷新监听
		lv_teacher_stunote
				.setonRefreshListener(new PullToRefreshListView.OnRefreshListener()
				{

					@Override
					public void onRefresh()
					{
						teacher_stunote_list_nodata.setVisibility(View.GONE);
						getStuNoteAsync = new PullToRefresh();
						getStuNoteAsync.execute();
					}

					@Override
					public void onNextPage()
					{
						if (!isLoadAll)
						{
							LoadNextPage task = new LoadNextPage();
							task.execute();
						}
					}
				});

	}

	@Override
	protected void onResume()
	{
		UserInfo student = CommonDBO.getUserInfo(currentStudent);// 本地获取用户
		tv_teacher_stunote_head.setText(student.getTrueName() + " 周记");
		// 取页面数据
		DBApplication application = DBApplication.getInstance();
		boolean cacheDataFailure = application.isCacheDataFailure(keyFile);
		if (!cacheDataFailure)
		{
			StuNoteInfoList infoList = (StuNoteInfoList) application
					.readObject(keyFile);
			noteList = infoList.getNoteList();
			handler.sendEmptyMessage(MSG_REFRESH_MAIN);
		} else
		{
			noteList = CommonDBO.getPageNote(currentStudent, null);
			if (noteList.size() > 0)
				handler.sendEmptyMessage(MSG_REFRESH_MAIN);// 无网络时也显示本地数据
			new PullToRefresh().execute();
		}

		handler.sendEmptyMessage(MSG_REFRESH_PUSH);
		super.onResume();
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
			if (updateNote != null)
				updateNote.clear();
			if (noteList.size() > 0)
			{
				String maxNoteId = noteList.get(0).getNoteId();
				System.out.println("max:" + maxNoteId + "---"
						+ noteList.get(0).getTitle());
				NoteDB.NoteListMaxId = maxNoteId;
				int count = 0;
				for (int i = 0; i < noteList.size(); i++)
				{
					downList.add(noteList.get(i));
					++count;
					if (count == 5)
					{
						break;
					}
				}
				Accent accent = new Accent();
				updateNote = accent.getWeekly(downList, NoteDB.NoteListMaxId,
						currentStudent, "1");
			} else
			{
				Accent accent = new Accent();
				updateNote = accent.getWeekly(downList, "0", currentStudent,
						"1");
				isLoadAll = true;
				handler.sendEmptyMessage(MSG_LIST_SCROL);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			lv_teacher_stunote.onRefreshComplete(); // 刷新完成
			if (updateNote != null && updateNote.size() > 0)
			{
				CommonDBO.updateNote(updateNote, currentStudent);
				noteList = NoteDB.putNoteInto(noteList, updateNote, NoteDB.ADD_FLAG_UP);
				if (noteList.size() > 0)
				{
					handler.sendEmptyMessage(MSG_REFRESH_MAIN);
				}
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
			ArrayList<StuNoteInfo> downList = new ArrayList<StuNoteInfo>(5);
			if (updateNote != null)
				updateNote.clear();
			if (noteList.size() > 0)
			{
				String minNoteId = noteList.get(noteList.size() - 1).getNoteId();
				NoteDB.NoteListMinId = minNoteId;
				downList = CommonDBO.getPageNote(currentStudent,
						NoteDB.NoteListMinId);
				// A copy: the list the adapter shows changes only on the UI thread (MSG_REFRESH_MAIN).
				noteList = NoteDB.putNoteInto(new ArrayList<StuNoteInfo>(noteList), downList);
				if (downList.size() < 5)
				{
					isLoadAll = true;
					handler.sendEmptyMessage(MSG_LIST_SCROL);
				}
				if (downList.size() > 0)
				{
					Accent accent = new Accent();
					updateNote = accent.getWeekly(downList,
							NoteDB.NoteListMinId, currentStudent, "2");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			lv_teacher_stunote.onNextPageComplete(); // 加载完成
			if (updateNote != null && updateNote.size() > 0)
			{
				CommonDBO.updateNote(updateNote, currentStudent);
				noteList = NoteDB.putNoteInto(noteList, updateNote, NoteDB.ADD_FLAG_DOWN);
				if (noteList.size() > 0)
				{
					handler.sendEmptyMessage(MSG_REFRESH_MAIN);
				}
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 周记列表内容
	 */
	private class TeaStuNoteAdapter extends BaseAdapter
	{
		private final int MAIN = 1; // 主列表
		private final int FRESH = 0; // 未读列表
		private ViewHolder holder;
		private ArrayList<StuNoteInfo> mainList;// 主列表
		private ArrayList<StuNoteInfo> freshList;// 未读列表
		private int mainPosition;

		public TeaStuNoteAdapter(ArrayList<StuNoteInfo> mainList)
		{
			super();
			this.mainList = mainList;
			freshList = new ArrayList<StuNoteInfo>();
		}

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
		 * 删除主列表与fresh中相同项，使fresh中不再出现
		 */
		private void freshList()
		{
			for (int i = 0; i < mainList.size(); i++)
			{
				for (int j = 0; j < freshList.size(); j++)
				{
					String noteId = freshList.get(j).getNoteId();
					if (noteId.equals(mainList.get(i).getNoteId()))
					{
						// 更新列表
						StuNoteInfo freshItem = freshList.get(j);
						mainList.set(i, freshItem);
						// 从未读列表移除
						freshList.remove(j);
						CommonDBO.delNotePush(currentStudent, noteId);
						break;
					}
				}
			}
		}

		@Override
		public int getCount()
		{
			if (mainList == null)
			{
				teacher_stunote_list_nodata.setVisibility(View.VISIBLE);
				return 0;
			} else
			{
				if (mainList.size() > 0)
				{
					teacher_stunote_list_nodata.setVisibility(View.GONE);
				} else
				{
					teacher_stunote_list_nodata.setVisibility(View.VISIBLE);
				}
				return mainList.size() + freshList.size();
			}
		}

		@Override
		public Object getItem(int position)
		{
			mainPosition = position - freshList.size();
			int count = mainList.size() + freshList.size();
			if (position < count)
			{
				if (freshList.size() > 0 && position < freshList.size())
				{
					return freshList.get(position);
				} else
				{
					return mainList.get(mainPosition);
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			int viewType = FRESH;
			if (freshList.size() > 0 && position < freshList.size())
			{
				viewType = FRESH;
			} else
			{
				viewType = MAIN;
			}
			return viewType;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public View getView(int position, View oldview, ViewGroup parent)
		{
			if (oldview != null && oldview instanceof RelativeLayout)
			{
				holder = (ViewHolder) oldview.getTag();
			} else
			{
				oldview = View.inflate(getApplicationContext(),
						R.layout.teacher_stunote_list_item, null);
				holder = new ViewHolder();
				holder.tv_teacher_stunote_week = (TextView) oldview
						.findViewById(R.id.tv_teacher_stunote_week);
				holder.tv_teacher_stunote_day = (TextView) oldview
						.findViewById(R.id.tv_teacher_stunote_day);
				holder.tv_teacher_stunote_content = (TextView) oldview
						.findViewById(R.id.tv_teacher_stunote_content);
				holder.rl_teacher_stunote_score = (RelativeLayout) oldview
						.findViewById(R.id.rl_teacher_stunote_score);
				holder.tv_teacher_stunote_score = (TextView) oldview
						.findViewById(R.id.tv_teacher_stunote_score);
				holder.ll_teacher_stunote_state = (LinearLayout) oldview
						.findViewById(R.id.ll_teacher_stunote_state);
				holder.tv_teacher_stunote_mark = (TextView) oldview
						.findViewById(R.id.tv_teacher_stunote_mark);
				oldview.setTag(holder);
			}
			int viewType = this.getItemViewType(position);
			switch (viewType)
			{
			case MAIN:
				mainPosition = position - freshList.size();
				bindRow(mainList, mainPosition);
				break;
			case FRESH:
				bindRow(freshList, position);
				break;
			}

			return oldview;
		}

		private void bindRow(ArrayList<StuNoteInfo> curlist, int position)
		{
			StuNoteInfo info = curlist.get(position);
			int unreadCount = info.getUnReadCount();
			if (unreadCount > 0)
			{
				holder.tv_teacher_stunote_mark.setVisibility(View.VISIBLE);
			} else
			{
				holder.tv_teacher_stunote_mark.setVisibility(View.GONE);
			}

			holder.tv_teacher_stunote_week.setText(curlist.get(position)
					.getTitle());
			holder.tv_teacher_stunote_day.setText(curlist.get(position)
					.showTime());
			String content = curlist.get(position).getContent();
			HashMap<String, String> contentValue = StringHelper.replaceImg(
					content, false);
			holder.tv_teacher_stunote_content.setText(Html.fromHtml(contentValue
					.get("content")));
			String score = curlist.get(position).getScore();
			if (StringHelper.isText(score))
			{
				float f = Float.parseFloat(score);
				if (f > 0)
				{
					holder.tv_teacher_stunote_score.setText(score);
					holder.rl_teacher_stunote_score.setVisibility(View.VISIBLE);
					holder.ll_teacher_stunote_state.setVisibility(View.GONE);
				} else
				{
					holder.rl_teacher_stunote_score.setVisibility(View.GONE);
					holder.ll_teacher_stunote_state.setVisibility(View.VISIBLE);
				}
			} else
			{
				holder.rl_teacher_stunote_score.setVisibility(View.GONE);
				holder.ll_teacher_stunote_state.setVisibility(View.VISIBLE);
			}

		}
	}

	static class ViewHolder
	{
		TextView tv_teacher_stunote_week;
		TextView tv_teacher_stunote_day;
		TextView tv_teacher_stunote_content;
		RelativeLayout rl_teacher_stunote_score;
		TextView tv_teacher_stunote_score;
		LinearLayout ll_teacher_stunote_state;
		TextView tv_teacher_stunote_mark;
	}
}
