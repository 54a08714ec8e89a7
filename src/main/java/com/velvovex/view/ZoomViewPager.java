package com.velvovex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The photo viewer's pager. A two-finger zoom on a page can hand it a pointer index that it no
 * longer tracks; that touch is left to the page.
 */
public class ZoomViewPager extends ViewPager {

	public ZoomViewPager(Context context) {
		super(context);
	}

	public ZoomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
