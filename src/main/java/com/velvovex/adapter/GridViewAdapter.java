/*
 * Fills a grid from parallel arrays of drawable ids and labels, one inflated cell per image with
 * its label below.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovex.bluetoothkey.R;

/**
 * 社区九宫格: one cell per image, its text under it where there is one.
 */
public class GridViewAdapter extends BaseAdapter {
	private final int[] images;
	private final String[] texts;
	private final LayoutInflater inflater;

	public GridViewAdapter(int[] images, String[] texts, Context context, GridView gridView) {
		this.images = images;
		this.texts = texts;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Count follows images only: with 9 images and 8 texts the ninth cell gets empty text, and
		// texts past the last image are never shown.
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled cell when given one; both views are set on every bind, so no old value
		// remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_content, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.iv_image)).setImageResource(images[position]);
		((TextView) convertView.findViewById(R.id.tv_text)).setText(position < texts.length ? texts[position] : "");
		return convertView;
	}
}
