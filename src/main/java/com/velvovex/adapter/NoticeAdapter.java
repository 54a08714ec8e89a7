/*
 * Lists a JSON array of notice objects, each row showing title, time and content from the entry at
 * its position.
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
 * 公告列表: a row per notice with its title, time and content.
 */
public class NoticeAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Empty until setData; setData does not notify, so the caller must call notifyDataSetChanged.
	 */
	private JSONArray data = new JSONArray();

	public NoticeAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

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
			convertView = inflater.inflate(R.layout.notice_list_content, parent, false);
		}
		// Each entry must be an object, else optJSONObject gives null and the next line throws;
		// missing keys read as empty strings.
		JSONObject notice = data.optJSONObject(position);
		// Shown at most 19 characters long: a 23-character time keeps its first 19, a shorter one
		// is shown whole.
		String time = notice.optString("time");
		((TextView) convertView.findViewById(R.id.tv_title)).setText(notice.optString("title"));
		((TextView) convertView.findViewById(R.id.tv_time)).setText(time.length() > 19 ? time.substring(0, 19) : time);
		((TextView) convertView.findViewById(R.id.tv_content)).setText(notice.optString("content"));
		return convertView;
	}
}
