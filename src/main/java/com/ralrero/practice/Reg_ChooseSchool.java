/*
 * Shows the school list from CommonDBO.getSchools() during registration and returns the chosen
 * school's name and number to the calling screen through setResult with RESULT_REGIST. Text typed
 * in the search header filters the full list into searchList by substring on the school name. The
 * adapter and the letter index read only searchList, so after every change indexLetters() must run
 * before notifyDataSetChanged(). Touching a letter on the AlphaIndex scrolls to the first row of
 * that group. It also shows the letter briefly in a TextView added straight to the WindowManager,
 * which a delayed FirstLetterHider hides and onDestroy removes.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.DBOperationDB;
import com.ralrero.practice.ui.AlphaIndex;
import com.ralrero.practice.util.EditTextUtil;
import com.ralrero.practice.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class Reg_ChooseSchool extends Activity {
	// 返回注册页时使用的结果码
	public static int RESULT_REGIST = 2001;

	private ArrayList<HashMap<String, String>> schools; // 学校列表数据
	private SchoolAdapter adapter; // 学校名称的Adapter
	private Button bt_reg_choose_school_back;
	private ListView lv_reg_choose_school;
	private LinearLayout llSearch;
	private EditText et_search;
	/**
	 * Holds the rows currently shown. It starts as a copy of schools and the watcher refills it in
	 * place but never replaces it, so the adapter always reads the same list object.
	 */
	private ArrayList<HashMap<String, String>> searchList = null; // 用于模糊查询的ArrayList
	private AlphaIndex contactIndex;
	/**
	 * Built by indexLetters from searchList, so the stored index points into the filtered list,
	 * not into schools.
	 */
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	/**
	 * Group value of every row by list index, so sections[i] is the header letter of row i.
	 */
	private String[] sections;// 存放存在的汉语拼音首字母
	private TextView firstLetter;
	private Handler handler;
	private WindowManager windowManager;
	private FirstLetterHider firstLetterHider;

	// 删除模糊查询按钮
	private ImageView iv_search_del;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_school);
		// 获取list数据
		schools = CommonDBO.getSchools();
		// 绑定页面元素，并添加监听
		bt_reg_choose_school_back = (Button) findViewById(R.id.bt_reg_choose_school_back);
		bt_reg_choose_school_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果按照返回键，则直接跳转到最初的页面，重新选择学校，获取学校名称为常量。"请选择学校"
				setResult(
						RESULT_REGIST,
						getIntent().putExtra("schoolName", "请选择学校").putExtra(
								"schoolNum", "0"));
				finish();
			}
		});
		lv_reg_choose_school = (ListView) findViewById(R.id.lv_reg_choose_school);
		// 将列表inflate成view用作ListView的头布局
		llSearch = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.search, null);
		// 将search布局插入到Listview中
		lv_reg_choose_school.addHeaderView(llSearch);
		et_search = (EditText) llSearch.findViewById(R.id.et_search);
		iv_search_del = (ImageView) llSearch.findViewById(R.id.iv_search_del);
		EditTextUtil.setEditTextClear(et_search, iv_search_del); // 点击按钮，清楚模糊查询框中的内容
		et_search.addTextChangedListener(watcher);

		contactIndex = (AlphaIndex) findViewById(R.id.reg_choose_school_contact_index);
		contactIndex
				.setOnTouchingLetterChangedListener(new AlphaIndex.OnTouchingLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(String s) {
						// A letter with no school in the current filtered list is ignored, so the
						// list does not move and no overlay appears.
						if (alphaIndexer.get(s) != null) {
							int position = alphaIndexer.get(s);
							// Adding the header count lands on the school row: a group whose first
							// row is searchList index 3 scrolls to ListView position 4.
							lv_reg_choose_school.setSelection(position + lv_reg_choose_school.getHeaderViewsCount());
							// sections at the group's first index holds that group value, so the
							// overlay shows the touched letter s itself.
							firstLetter.setText(sections[position]);
							firstLetter.setVisibility(View.VISIBLE);

							// 将之前消失page的线程撤销，保证每次底部点击字母的时候，不会因为之前的线程在执行而将执行放大镜消失
							handler.removeCallbacks(firstLetterHider);
							// 延迟1.5秒执行放大镜消失
							handler.postDelayed(firstLetterHider, 1500);

						}
					}
				});
		
		// A copy rather than the same list, because the watcher clears searchList and clearing
		// schools would lose the source data.
		searchList =new ArrayList<HashMap<String,String>>();
		searchList.addAll(schools);
		
		// Must come after searchList is filled, since the adapter constructor builds the letter
		// index from it.
		adapter = new SchoolAdapter(this);
		lv_reg_choose_school.setAdapter(adapter);
		// 为list绑定监听器，选择之后跳回第一个注册页，并将学校信息带回
		lv_reg_choose_school.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击的是搜索框头布局，不是学校
				if (position < 1) {
					return;
				}
				// 跳回第一个注册页，并将选择好的学校信息带回
				Intent intentBack = getIntent();
				// position-1 turns a ListView position into a searchList index: tapping position 3
				// returns the name and number of searchList.get(2).
				intentBack.putExtra("schoolName", adapter.getItem(position-1)
						.toString());
				intentBack.putExtra("schoolNum",searchList.get(position-1).get(DBOperationDB.TABLE_UNIVER_NUM));
				setResult(RESULT_REGIST, intentBack);
				finish();
			}
		});

		// 设置handler和线程，用于隐藏放大镜
		handler = new Handler();
		// Both handler and firstLetterHider are used only inside the letter callback, so creating
		// them here, before any touch can arrive, is enough.
		firstLetterHider = new FirstLetterHider();

		// 放大镜View初始化
		initFirstLetter();
	}

	/**
	 * 搜索框监听器
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		/**
		 * 模糊查询的时候
		 */
		@Override
		public void afterTextChanged(Editable s) {

			// Trimmed, so a query of only spaces counts as empty and restores the full list.
			String key = et_search.getText().toString().trim();
			if (StringHelper.isText(key)) {
				searchList.clear();
				for (int i = 0; i < schools.size(); i++) {
					String value = schools.get(i).get(DBOperationDB.TABLE_UNIVER_NAME);
					// Case-sensitive substring match on the name, and matches keep the order they
					// have in schools.
					if (value.contains(key)) {
						searchList.add(schools.get(i));
					}
				}
			} else {
				// An empty key shows every school again.
				searchList.clear();
				searchList.addAll(schools);
			}
			// 字母索引跟随当前列表，如adapter构造时
			adapter.indexLetters();
			// 刷新列表
			adapter.notifyDataSetChanged();

		}
	};

	/**
	 * 这里主要初始化“放大镜”。 并没有把它和xml写在一起，而是用代码生成的。
	 */
	private void initFirstLetter() {
		// 这里的R.layout.contact_overlay是一个TextView，就简单的一个TextView而已~~~
		firstLetter = (TextView) LayoutInflater.from(this).inflate(
				R.layout.contact_overlay, null);
		// Starts hidden; the letter callback makes it visible and FirstLetterHider hides it again.
		firstLetter.setVisibility(View.INVISIBLE);

		// Not focusable and not touchable, so the overlay never takes input away from the list and
		// index beneath it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Added directly to the window manager rather than to the layout, so it is not torn down
		// with the activity's views and must be removed in onDestroy.
		windowManager.addView(firstLetter, lp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 页面结束的时候，将放大镜也remove掉 ，不然会报错！！
		windowManager.removeView(firstLetter);
	}

	// “放大镜”的那个消失的线程
	private class FirstLetterHider implements Runnable {

		@Override
		public void run() {
			// The next letter touch sets it back to VISIBLE and restarts the 1500 ms delay.
			firstLetter.setVisibility(View.GONE);
		}
	}

	/**
	 * 用于装载学校名称的adapter
	 */
	private class SchoolAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public SchoolAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			// 首字符数组，alphaIndexer用来保存首字符。
			alphaIndexer = new HashMap<String, Integer>();
			// Runs here so that alphaIndexer and sections exist before the first getView or letter
			// touch.
			indexLetters();
		}

		private void indexLetters() {
			// Cleared, and sections reallocated, on every call so that entries from an earlier
			// filter do not remain.
			alphaIndexer.clear();
			// 下标索引。
			sections = new String[searchList.size()];
			// 取出数据中的首字符，并保存到首字符数组中。
			for (int i = 0; i < searchList.size(); i++) {
				String name = searchList.get(i).get(DBOperationDB.TABLE_UNIVER_GROUP);
				// Only the first index of each group is kept, which is where a letter touch jumps.
				if (!alphaIndexer.containsKey(name))
					alphaIndexer.put(name, i);
				sections[i] = name;
			}
		}

		@Override
		public int getCount() {
			return searchList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchList.get(position).get(DBOperationDB.TABLE_UNIVER_NAME);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// A recycled row is reused only if it is a RelativeLayout; anything else is inflated
			// fresh with a new holder.
			if (convertView != null && convertView instanceof RelativeLayout) {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			} else {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.choose_school_item, null);
				holder.tv_school = (TextView) view.findViewById(R.id.tv_school);
				holder.tv_alpha = (TextView) view.findViewById(R.id.tv_alpha);
				view.setTag(holder);

			}

			holder.tv_school.setText(searchList.get(position).get(DBOperationDB.TABLE_UNIVER_NAME));
			// 当前首字符和上一次首字符比较，不同则显示新的首字符，相同则隐藏。
			String currentStr = searchList.get(position).get(DBOperationDB.TABLE_UNIVER_GROUP);
			// For later rows the label appears only where the group differs from the row above:
			// groups A, A, B show it on rows 0 and 2.
			String previousStr = (position - 1) >= 0 ? searchList.get(position - 1).get(DBOperationDB.TABLE_UNIVER_GROUP)
					: "";
			if (!previousStr.equals(currentStr)) {
				holder.tv_alpha.setVisibility(View.VISIBLE);
				holder.tv_alpha.setText(currentStr);
			} else {
				holder.tv_alpha.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Caches a row's two TextViews in its tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView tv_alpha;
		TextView tv_school;
	}
}
