/*
 * Shows sorted addresses, putting a letter header on a row when it is the first row whose sort
 * letter starts with that character; getPositionForSection finds that row by scanning from the
 * top, so each group must be contiguous for every row to get the right header.
 */
package com.velvovex.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovex.bluetoothkey.R;

import java.util.List;

/**
 * A row per address: the village name, with its letter above the first row of each letter.
 */
public class SortAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<SortModel> list;

	public SortAdapter(Context context, List<SortModel> list) {
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	/**
	 * Replaces the list and redraws; the list is held as given, not copied.
	 */
	public void updateListView(List<SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item, parent, false);
		}
		SortModel model = list.get(position);
		TextView catalog = (TextView) convertView.findViewById(R.id.tv_catalog);
		// A header shows only on the group's first row: with letters A, A, B, rows 0 and 2 get
		// headers. Sort letters must be non-empty.
		if (position == getPositionForSection(model.getSortLetters().charAt(0))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(model.getSortLetters());
		} else {
			catalog.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.tv_title)).setText(model.getVillage() + model.getBuilding() + model.getUnit());
		return convertView;
	}

	/** The first row under the given letter, or -1. */
	public int getPositionForSection(int section) {
		// Linear scan, repeated for every bound row.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}
}
