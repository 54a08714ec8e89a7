/*
 * Lists a JSON array of contact objects, each row filling its name and phone text views from the
 * entry at its position.
 */
package com.velvovex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovex.bluetoothkey.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 号码通详情: a row per name_phone entry with its name and phone.
 */
public class CommunicationDetailAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Empty until setData, so the list first shows no rows.
	 */
	private JSONArray data = new JSONArray();

	public CommunicationDetailAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Does not notify the list; the caller must call notifyDataSetChanged. A null array would
	 * throw in getCount.
	 */
	public void setData(JSONArray data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		return data.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.communication_detail_list_content, parent, false);
		}
		// Each entry must be an object: optJSONObject gives null otherwise and the next line would
		// throw; a missing name or phone shows as empty text.
		JSONObject entry = data.optJSONObject(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(entry.optString("name"));
		((TextView) convertView.findViewById(R.id.tv_phone)).setText(entry.optString("phone"));
		return convertView;
	}
}
