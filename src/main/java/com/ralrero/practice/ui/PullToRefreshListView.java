/*
 * A ListView with a pull-down header for refresh and a footer that loads the next page when
 * scrolling stops at the bottom. One state field drives both. DONE is idle; touch moves switch
 * between PULL_To_REFRESH and RELEASE_To_REFRESH; a release past the header height enters
 * REFRESHING; an idle stop at the bottom enters LOADING. While REFRESHING or LOADING, touches
 * leave the header alone and no further page load starts. The owner ends these states with
 * onRefreshComplete or onNextPageComplete.
 */
package com.ralrero.practice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrero.practice.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、滑到底部加载下一页的列表
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	private final static int RELEASE_To_REFRESH = 0;// 松开刷新
	private final static int PULL_To_REFRESH = 1;// 下拉中
	private final static int REFRESHING = 2;// 正在刷新
	private final static int DONE = 3;// 完成
	private final static int LOADING = 4;// 正在加载下一页
	private final static int RATIO = 3;// 手指移动距离与头部下拉距离之比

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ProgressBar footProgressBar;
	private TextView footTipsTextView;
	/**
	 * The header's natural height, measured once in init; DONE hides the header by setting its top
	 * padding to minus this value.
	 */
	private int headContentHeight;
	private int startY;
	private boolean isRecored;// 是否已记录下拉起点
	private int firstItemIndex;
	private int state = DONE;
	private boolean isScrollAllow = true;// 是否允许加载下一页
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();

		public void onNextPage();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = inflater.inflate(R.layout.pull_to_refresh_header, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with UNSPECIFIED before layout, so the full content height is known without a
		// parent.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Added as a non-selectable row at position 0, so firstItemIndex is 0 only while the
		// header row is visible.
		addHeaderView(headView, null, false);

		View footView = inflater.inflate(R.layout.pull_to_refresh_footer, null);
		footProgressBar = (ProgressBar) footView.findViewById(R.id.foot_progressBar);
		footTipsTextView = (TextView) footView.findViewById(R.id.foot_tipsTextView);
		addFooterView(footView, null, false);

		setOnScrollListener(this);
		changeHeaderViewByState();
		changeFooterView();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public int getFreshState() {
		return state;
	}

	/**
	 * false：数据已全部加载，滑到底部不再加载下一页
	 */
	public void setIsScrollAllow(boolean allow) {
		isScrollAllow = allow;
		changeFooterView();
	}

	/**
	 * 结束刷新状态，任何状态下都可调用
	 */
	public void onRefreshComplete() {
		// Resets from any state, LOADING included, so the footer is updated as well.
		state = DONE;
		lastUpdatedTextView.setText(getContext().getString(R.string.last_refresh_time)
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeaderViewByState();
		changeFooterView();
	}

	public void onNextPageComplete() {
		// Leaves REFRESHING alone, so a finished page load cannot cut short a refresh.
		if (state == LOADING) {
			state = DONE;
		}
		changeFooterView();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停在底部时加载下一页
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1
				&& isScrollAllow && state == DONE && refreshListener != null) {
			state = LOADING;
			changeFooterView();
			refreshListener.onNextPage();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (state != REFRESHING && state != LOADING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Records a start point only while the header is visible, so a pull can only begin
				// at the top of the list.
				if (firstItemIndex == 0) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// If the list reaches its top partway through a drag, the current point becomes
				// the start.
				if (!isRecored && firstItemIndex == 0) {
					isRecored = true;
					startY = tempY;
				}
				if (isRecored) {
					// Example with a 60 px header: a 240 px drag gives offset 80, at least 60, so
					// RELEASE_To_REFRESH with top padding 20; a 90 px drag gives offset 30,
					// PULL_To_REFRESH with padding -30.
					int offset = (tempY - startY) / RATIO;
					// Coming from DONE, the first positive move always goes to PULL_To_REFRESH;
					// the threshold is checked from the next move on.
					if (state == DONE && offset > 0) {
						state = PULL_To_REFRESH;
					} else if (offset <= 0) {
						state = DONE;
					} else {
						state = offset >= headContentHeight ? RELEASE_To_REFRESH : PULL_To_REFRESH;
					}
					if (state != DONE) {
						// Keeps the list pinned at its top while the header grows.
						setSelection(0);
						headView.setPadding(0, offset - headContentHeight, 0, 0);
					}
					changeHeaderViewByState();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a release past the threshold calls onRefresh; a shorter pull collapses back
				// to DONE.
				if (state == RELEASE_To_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					if (refreshListener != null)
						refreshListener.onRefresh();
				} else if (state == PULL_To_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				}
				isRecored = false;
				break;
			}
		}
		// Always passed on, so the list still scrolls and handles clicks.
		return super.onTouchEvent(event);
	}

	// 按状态改变头部显示
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_To_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("松开刷新");
			break;
		case PULL_To_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh);
			break;
		case REFRESHING:
			// Zero padding shows the header at its natural height while refreshing.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText("正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh);
			break;
		}
	}

	// 底部：加载中、可加载、已全部加载
	private void changeFooterView() {
		footProgressBar.setVisibility(state == LOADING ? View.VISIBLE : View.GONE);
		if (state == LOADING) {
			footTipsTextView.setText("正在加载...");
		} else if (isScrollAllow) {
			footTipsTextView.setText("加载更多");
		} else {
			footTipsTextView.setText(R.string.toast_no_data);
		}
	}
}
