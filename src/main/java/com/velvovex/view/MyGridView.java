package com.velvovex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A grid inside a list row: it lays out all its rows and does not scroll. A touch on no cell is
 * put to the listener, whose answer says whether the grid takes it.
 */
public class MyGridView extends GridView {

	public interface OnTouchInvalidPositionListener {
		boolean onTouchInvalidPosition(int motionEvent);
	}

	private OnTouchInvalidPositionListener onTouchInvalidPositionListener;

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
		onTouchInvalidPositionListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (onTouchInvalidPositionListener != null
				&& pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
			return onTouchInvalidPositionListener.onTouchInvalidPosition(event.getActionMasked());
		}
		return super.onTouchEvent(event);
	}
}
