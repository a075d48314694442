// Stand-in for the WheelPicker view library (not served by Maven Central): a small wheel that
// shows the entries of its wheel_data attribute, the selected one in the middle with its
// neighbours above and below. Dragging up or down turns it; a tap above or below the middle moves
// one entry.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.selrenor.appocrcustomer.R;

public class WheelPicker extends View {

	private static final int VISIBLE_ROWS = 5;

	private CharSequence[] data = new CharSequence[0];
	private int selected;
	/** Fractional position while dragging; equals selected otherwise. */
	private float position;
	private float downY;
	private float downPosition;
	private boolean dragging;
	private final int touchSlop;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();

	public WheelPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelPicker);
		// Only wheel_data is read here; the library's other wheel_ attributes, such as
		// wheel_visible_item_count, are ignored, and five rows are always drawn.
		CharSequence[] entries = a.getTextArray(R.styleable.WheelPicker_wheel_data);
		a.recycle();
		if (entries != null) {
			data = entries;
		}
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.GRAY);
	}

	public void setSelectedItemPosition(int position) {
		selected = Math.max(0, Math.min(position, data.length - 1));
		this.position = selected;
		invalidate();
	}

	public int getCurrentItemPosition() {
		return selected;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float rowHeight = (float) getHeight() / VISIBLE_ROWS;
		float centerY = getHeight() / 2f;
		textPaint.setTextSize(rowHeight * 0.7f);
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
		canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, linePaint);
		canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, linePaint);
		for (int i = 0; i < data.length; i++) {
			float distance = i - position;
			if (Math.abs(distance) > VISIBLE_ROWS / 2 + 1) {
				continue;
			}
			textPaint.setColor(i == Math.round(position) ? Color.BLACK : Color.LTGRAY);
			canvas.drawText(data[i].toString(), getWidth() / 2f, centerY + distance * rowHeight + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (data.length == 0) {
			return false;
		}
		float rowHeight = (float) getHeight() / VISIBLE_ROWS;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				downPosition = selected;
				dragging = false;
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getY() - downY) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					position = Math.max(0, Math.min(downPosition - (event.getY() - downY) / rowHeight, data.length - 1));
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// Lifting the finger selects the row under it, with no fling as the library's
					// scroller gives, and the ends clamp rather than wrap around.
					setSelectedItemPosition(Math.round(downPosition - (event.getY() - downY) / rowHeight));
				} else if (event.getY() < getHeight() / 2f - rowHeight / 2) {
					setSelectedItemPosition(selected - 1);
				} else if (event.getY() > getHeight() / 2f + rowHeight / 2) {
					setSelectedItemPosition(selected + 1);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				setSelectedItemPosition(Math.round(position));
				return true;
		}
		return super.onTouchEvent(event);
	}
}
