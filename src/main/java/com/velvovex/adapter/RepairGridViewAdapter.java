/*
 * Fills one grid cell per entry of a JSON array of strings, passing each string and the cell's
 * NetworkImageView to ImageLoaderUtil.imageloader. The data field starts null, so setData must be
 * called before the grid asks for its count. getView reuses recycled cells through the GridHolder
 * kept in each view's tag.
 */
package com.velvovex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.ImageLoaderUtil;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("InflateParams")
public class RepairGridViewAdapter extends BaseAdapter {
	private JSONArray data;
	private LayoutInflater inflater =null;
	public JSONArray getData() {
		return data;
	}
	public void setData(JSONArray data) {
		this.data = data;
	}
	public RepairGridViewAdapter(Context context){
		inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return data.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, rather than the array entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridHolder holder = null;
		// Only the first use of a cell inflates the layout and caches its image view in the tag; a
		// recycled cell reuses both.
		if(convertView==null){
			holder =new GridHolder();
			convertView =inflater.inflate(R.layout.repair_phone_content, null);
			holder.iv_img =(NetworkImageView)convertView.findViewById(R.id.iv_phone);
			convertView.setTag(holder);
		}else{
			holder =(GridHolder)convertView.getTag();
		}
		try {
			ImageLoaderUtil.imageloader(holder.iv_img,data.getString(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	class GridHolder{
		NetworkImageView iv_img;
	}

}
