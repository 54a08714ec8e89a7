package com.velvovex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.ImageLoaderUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Endless advert pager: item p shows advert p % length on pages[p % length]. A single advert is
 * a single item, so its one page is never moved off screen.
 */
public class MainAdvertPageAdapter extends PagerAdapter {
	private final ArrayList<View> pages;
	private final JSONArray adverts;

	public MainAdvertPageAdapter(ArrayList<View> pages, JSONArray adverts, Context context) {
		this.pages = pages;
		this.adverts = adverts;
	}

	@Override
	public int getCount() {
		return adverts.length() <= 1 ? adverts.length() : Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int index = position % adverts.length();
		View page = pages.get(index);
		// With fewer than three adverts one page serves two neighbouring items: it moves, it is
		// never added twice.
		if (page.getParent() != null) {
			((ViewGroup) page.getParent()).removeView(page);
		}
		try {
			ImageLoaderUtil.imageloader((NetworkImageView) page.findViewById(R.id.iv_image),
					adverts.getJSONObject(index).getString("url"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		page.setTag(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View page = (View) object;
		// Only the item that the page still serves takes it away.
		if (Integer.valueOf(position).equals(page.getTag())) {
			container.removeView(page);
		}
	}
}
