/*
 * Shows a JSON array of contact groups as a list, one row per entry. Each row has a type title and
 * three "name: phone" lines. Rows are recycled through a ViewHolder kept in the view's tag.
 * setData swaps in a whole new array, and the list takes its row count from that array's length.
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

public class CommunicationAdapter  extends BaseAdapter{
	private LayoutInflater inflater;
	/**
	 * Starts as an empty array, so getCount returns 0 until setData is called.
	 */
	private JSONArray data=new JSONArray();
	public CommunicationAdapter(Context context){
		inflater=LayoutInflater.from(context);
	}
	
	public JSONArray getData() {
		return data;
	}

	public void setData(JSONArray data) {
		// Only the reference is replaced and no change notification is sent, so the caller must
		// refresh the list after swapping data.
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// Any position gives null here and id 0 below, because getView reads each row straight
		// from data by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a new row is inflated and has its views looked up; a recycled row gets its holder
		// back from the tag and skips findViewById.
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=inflater.inflate(R.layout.communication_list_content, null);
			viewHolder.tv_type=(TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_phone1=(TextView) convertView.findViewById(R.id.tv_phone1);
			viewHolder.tv_phone2=(TextView) convertView.findViewById(R.id.tv_phone2);
			viewHolder.tv_phone3=(TextView) convertView.findViewById(R.id.tv_phone3);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		try {
			// Each entry needs a "type" string and a "name_phone" array with at least three
			// objects holding "name" and "phone". For example, {"name":"A","phone":"1"} shows as
			// "A: 1". A missing key or index throws, the remaining setText calls are skipped, and
			// a recycled row keeps its old text in those fields.
			viewHolder.tv_type.setText(data.getJSONObject(position).getString("type"));
			viewHolder.tv_phone1.setText(data.getJSONObject(position).getJSONArray("name_phone").getJSONObject(0).getString("name")
					+": "+data.getJSONObject(position).getJSONArray("name_phone").getJSONObject(0).getString("phone"));
			viewHolder.tv_phone2.setText(data.getJSONObject(position).getJSONArray("name_phone").getJSONObject(1).getString("name")
					+": "+data.getJSONObject(position).getJSONArray("name_phone").getJSONObject(1).getString("phone"));
			viewHolder.tv_phone3.setText(data.getJSONObject(position).getJSONArray("name_phone").getJSONObject(2).getString("name")
					+": "+data.getJSONObject(position).getJSONArray("name_phone").getJSONObject(2).getString("phone"));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	class ViewHolder{
		TextView tv_type,
					tv_phone1,
					tv_phone2,
					tv_phone3;
	}
}
