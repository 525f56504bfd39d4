/*
 * Draws a vertical strip of 27 index labels and turns touches on it into letter-change callbacks.
 * onDraw splits the height evenly and highlights the label at choose. onTouchEvent maps the
 * finger's y to an index, notifies only when it changes, and clears the highlight on release.
 */
package com.ralrero.practice.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralrero.practice.R;

/**
 * 右侧字母索引条，手指按下或滑动到某字母时通知监听
 */
public class AlphaIndex extends View {
	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z", "#" };
	private OnTouchingLetterChangedListener listener;
	/**
	 * -1 matches no label, so the first touch after a release always notifies, even on the same
	 * letter.
	 */
	private int choose = -1;// 当前选中的字母
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public AlphaIndex(Context context) {
		super(context);
	}

	public AlphaIndex(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphaIndex(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: a 540 px strip gives 20 px per label; the text size is then the smaller of 16
		// px and 12 sp, and each baseline sits half the leftover space above the bottom of its
		// slot.
		float singleHeight = (float) getHeight() / letters.length;
		paint.setTextSize(Math.min(singleHeight * 0.8f,
				12 * getResources().getDisplayMetrics().scaledDensity));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.BLUE : Color.GRAY);
			canvas.drawText(letters[i], getWidth() / 2f, singleHeight * (i + 1)
					- (singleHeight - paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: y 105 on a 540 px strip gives (int)(105 / 540 * 27) = 5, the label "F".
		int c = (int) (event.getY() / getHeight() * letters.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundResource(R.drawable.letter_bg);
		// ACTION_DOWN has no break, so a press also selects the label under the finger.
		case MotionEvent.ACTION_MOVE:
			// 字母变化时才通知
			if (c != choose && c >= 0 && c < letters.length) {
				choose = c;
				if (listener != null)
					listener.onTouchingLetterChanged(letters[c]);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			invalidate();
			break;
		}
		// Returning true keeps the following MOVE and UP events coming to this view.
		return true;
	}
}
