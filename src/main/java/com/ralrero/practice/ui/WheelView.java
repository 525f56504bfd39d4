/*
 * A scroll wheel showing adapter items around a centred selection. Drags and flings feed doScroll,
 * which adds to scrollingOffset and steps currentItem each time the offset passes a whole row.
 * computeScroll replays Scroller motion through doScroll, and once that stops, justify snaps to
 * the nearest row. Listeners hear of every change to currentItem, whether it comes from gestures
 * or from setCurrentItem.
 */
package com.ralrero.practice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.ralrero.practice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：上下拖动或快速滑动选择一项，停下时对准中间一项
 */
public class WheelView extends View {
	private WheelAdapter adapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private int scrollingOffset = 0;// 内容相对当前项的偏移，向下为正
	private int lastScrollY;
	/**
	 * True from the first drag or fling until justify finds the offset at 0; computeScroll does
	 * nothing while it is false.
	 */
	private boolean isScrollingPerformed = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable centerDrawable;
	private GestureDetector gestureDetector;
	private Scroller scroller;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		centerDrawable = getResources().getDrawable(R.drawable.wheel_item_val);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling or snap, so the finger catches the wheel.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the previous y minus the current y, so it is negated to make
				// downward drags positive.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				// Fling positions start from 0, so computeScroll's deltas must start there too.
				lastScrollY = 0;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				invalidate();
				return true;
			}
		});
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/**
	 * 选中某项，超出范围时取边界项；只有选中项真正变化时才通知监听
	 */
	public void setCurrentItem(int index) {
		scrollingOffset = 0;
		changeItem(index);
		invalidate();
	}

	private void changeItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		// Example with 10 items: 12 becomes 9 and -1 becomes 0.
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	private int getItemHeight() {
		// Example: 36 px text gives 72 px rows.
		return (int) (paint.getTextSize() * 2);
	}

	/**
	 * 内容移动delta像素，越过整项时换选中项，到两端时不再移动
	 */
	private void doScroll(int delta) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		int count = adapter.getItemsCount();
		scrollingOffset += delta;
		// Integer division truncates toward zero. Example: 72 px rows, currentItem 3, offset 0,
		// delta 100: offset 100, pos 2, then offset 100 - 72 = 28 with item 2 selected, so
		// dragging down brings earlier items in.
		int pos = currentItem - scrollingOffset / itemHeight;
		// At either end the offset is set so that the subtraction below leaves it at 0, holding
		// the wheel on the first or last item.
		if (pos < 0) {
			scrollingOffset = currentItem * itemHeight;
			pos = 0;
		} else if (pos >= count) {
			scrollingOffset = -(count - 1 - currentItem) * itemHeight;
			pos = count - 1;
		}
		scrollingOffset -= (currentItem - pos) * itemHeight;
		changeItem(pos);
		invalidate();
	}

	private void startScrolling() {
		isScrollingPerformed = true;
	}

	/**
	 * 停下后滚到最近的整项，对准后结束滚动
	 */
	private void justify() {
		if (scrollingOffset == 0) {
			isScrollingPerformed = false;
			return;
		}
		int itemHeight = getItemHeight();
		int distance = -scrollingOffset;
		// Example with 72 px rows: offset 28 snaps back by -28; offset 50 moves on by 22 to 72,
		// which doScroll turns into the previous item at offset 0; -50 moves by -22 to the next
		// item.
		if (Math.abs(scrollingOffset) > itemHeight / 2) {
			distance = scrollingOffset > 0 ? itemHeight - scrollingOffset : -itemHeight - scrollingOffset;
		}
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, distance, 300);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (!isScrollingPerformed) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			// Passes only the change since the last frame, because doScroll adds to the offset.
			doScroll(y - lastScrollY);
			lastScrollY = y;
			invalidate();
		} else {
			// When the snap's own scroll ends, justify runs again, finds the offset 0 and ends
			// scrolling.
			justify();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// A running fling is left alone; computeScroll calls justify once it finishes.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxLength = adapter == null ? 0 : adapter.getMaximumLength();
		// Example: a 4-character longest item with 36 px text gives 216 px; the height is 72 px
		// rows times visibleItems, 360 px for 5.
		int width = (int) (paint.getTextSize() * (maxLength + 2));
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(getItemHeight() * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		int center = getHeight() / 2;
		centerDrawable.setBounds(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2);
		centerDrawable.draw(canvas);
		if (adapter == null) {
			return;
		}
		// 文字基线相对项中心的偏移
		float baseline = -(paint.descent() + paint.ascent()) / 2;
		// Draws one extra row past each edge so rows sliding in during a scroll appear; with 5
		// visible items, i runs from -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = adapter.getItem(currentItem + i);
			if (text != null) {
				paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
				canvas.drawText(text, getWidth() / 2f, center + i * itemHeight + scrollingOffset + baseline, paint);
			}
		}
	}
}
