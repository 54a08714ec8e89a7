/*
 * Shows address entries from a JSON array given at construction. Each row shows village, building
 * and unit run together on one line, and city and area on another. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovex.bluetoothkey.R;

import org.json.JSONArray;

@SuppressLint("InflateParams") public class PopAdapter extends BaseAdapter {
	/**
	 * The constructor overwrites this empty array with the array passed in.
	 */
	private JSONArray data = new JSONArray();
	private LayoutInflater inflater;

	public PopAdapter(JSONArray data, Context context) {
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a new row is inflated; a recycled row gets its holder back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.village_listview_content, null);
			viewHolder.city = (TextView) convertView.findViewById(R.id.tv_city);
			viewHolder.village = (TextView) convertView.findViewById(R.id.tv_village);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		try {
			// The parts are joined with no separator, so village "A", building "3" and unit "2"
			// show as "A32". The village line is set first, so a missing city or area key leaves a
			// recycled row's city line with its old text.
			viewHolder.village.setText(data.getJSONObject(position).getString("village")
					+data.getJSONObject(position).getString("building")
					+data.getJSONObject(position).getString("unit"));
			viewHolder.city.setText(data.getJSONObject(position).getString("city")
					+data.getJSONObject(position).getString("area"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		TextView city,village;
	}
}
