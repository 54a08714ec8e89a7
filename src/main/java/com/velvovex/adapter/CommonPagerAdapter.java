/*
 * Gives a ViewPager one page per element of a JSON array, the count read from the array on each
 * call; a subclass must build the page, add it to the container and return it, since that view is
 * what isViewFromObject matches and destroyItem removes.
 */
package com.velvovex.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

/**
 * A pager over a JSON array; subclasses make each page.
 */
public abstract class CommonPagerAdapter<T> extends PagerAdapter {
	private final JSONArray data;

	public CommonPagerAdapter(JSONArray data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public abstract View instantiateItem(ViewGroup container, int position);

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
