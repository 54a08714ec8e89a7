/*
 * Shows a fixed list of prebuilt page views in a ViewPager, each given the drawable at the same
 * index in images.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.velvovex.bluetoothkey.R;

import java.util.ArrayList;

/**
 * 引导页: page i shows images[i].
 */
public class LeadPageAdapter extends PagerAdapter {
	private final ArrayList<View> pages;
	private final int[] images;

	/**
	 * images must have at least as many entries as pages, or instantiateItem runs past its end.
	 */
	public LeadPageAdapter(ArrayList<View> pages, int[] images, Context context) {
		this.pages = pages;
		this.images = images;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same view is added again each time its position comes back; destroyItem takes it out
		// when it leaves, so it can be added again.
		View page = pages.get(position);
		// The image view loads no URL, so it shows its default image.
		((NetworkImageView) page.findViewById(R.id.iv_image)).setDefaultImageResId(images[position]);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
