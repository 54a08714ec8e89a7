/*
 * Scales and pans a network image from touch input. Both gesture detectors see every event: a
 * pinch sets the scale directly through zoomTo, a double tap moves it frame by frame through
 * animateTo, and a drag moves the image only while the scale is above 1. The scale stays between 1
 * and 4, and the image is re-centred whenever it returns to 1.
 */
package com.velvovex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.android.volley.toolbox.NetworkImageView;
import com.velvovex.photo.zoom.SDK16;

/**
 * A network image that zooms with two fingers or a double tap, pans while zoomed, and reports a
 * single tap to the registered listener.
 */
public class ZoomImageView extends NetworkImageView {
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	public interface OnSingleTouchListener {
		void onSingTouch();
	}

	/**
	 * Static, so one listener serves every instance, and setting it again replaces the listener
	 * for all of them.
	 */
	private static OnSingleTouchListener onSingleTouchListener;

	public static void setOnSingleTouchListener(OnSingleTouchListener listener) {
		onSingleTouchListener = listener;
	}

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the previous scale event, so it multiplies the current
				// scale; at 3, a factor of 1.5 asks for 4.5, which zoomTo clamps to 4.
				zoomTo(getScaleX() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onSingleTouchListener != null) {
					onSingleTouchListener.onSingTouch();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap on an enlarged image goes back to 1; otherwise it zooms to 2 around
				// the tapped point.
				animateTo(getScaleX() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (getScaleX() > 1f) {
					// dx and dy are the distance moved since the last scroll event, so subtracting
					// them moves the image with the finger.
					setTranslationX(getTranslationX() - dx);
					setTranslationY(getTranslationY() - dy);
				}
				return true;
			}
		});
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		setPivotX(focusX);
		setPivotY(focusY);
		setScaleX(scale);
		setScaleY(scale);
		if (scale == 1f) {
			setTranslationX(0);
			setTranslationY(0);
		}
	}

	/** Steps the scale toward target, one animation frame at a time. */
	private void animateTo(final float target, final float focusX, final float focusY) {
		SDK16.postOnAnimation(this, new Runnable() {
			@Override
			public void run() {
				float scale = getScaleX();
				// Each frame covers 30% of the remaining gap. From 1 toward 2 the scale goes 1.3,
				// 1.51 and so on; on the eleventh frame the gap, 0.7^11 ≈ 0.0198, is under 0.02,
				// so the scale snaps to the target and no further frame is posted.
				float next = scale + (target - scale) * 0.3f;
				if (Math.abs(target - next) < 0.02f) {
					zoomTo(target, focusX, focusY);
				} else {
					zoomTo(next, focusX, focusY);
					SDK16.postOnAnimation(ZoomImageView.this, this);
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed the pager must not take the drag as a page swipe.
		getParent().requestDisallowInterceptTouchEvent(getScaleX() > 1f);
		// Always consumes the event, so this view keeps receiving the rest of the gesture.
		return true;
	}
}
