/*
 * Shows a list whose first row is a header view given at construction. Every other row shows one
 * course entry from a JSON array: a round image loaded from "url" and six text fields, four of
 * them with a label in front. No row is recycled; each course row is inflated again on every call.
 * Data has to be set before the list asks for its count.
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
import com.velvovex.net.ImageLoaderUtil;
import com.velvovex.util.RoundRectImageView;

import org.json.JSONArray;

@SuppressLint("InflateParams") 
public class EduAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	/**
	 * Has no default array, and getCount reads its length, so setData must run before the adapter
	 * is attached.
	 */
	private JSONArray data;
	private View view;
	public JSONArray getData() {
		return data;
	}

	public void setData(JSONArray data) {
		this.data = data;
	}

	public EduAdapter(Context context,View view){
		inflater=LayoutInflater.from(context);
		// Returned as-is for position 0 and never filled from data.
		this.view=view;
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
		// Position 0 always gives the header, so data entry 0 is never shown and courses come from
		// index 1 onward. getCount still returns data.length(), so an array of 4 objects gives the
		// header plus three courses.
		if (position==0) {
			return view;
		}
		// convertView is ignored and a fresh row is inflated every time, so the header view is
		// never reused as a course row.
		ViewHolder viewHolder=new ViewHolder();
		convertView=inflater.inflate(R.layout.edu_content, null);
		viewHolder.eduImg=(RoundRectImageView) convertView.findViewById(R.id.iv_edu_img);
		viewHolder.eduName=(TextView) convertView.findViewById(R.id.tv_edu_name);
		viewHolder.eduTele=(TextView) convertView.findViewById(R.id.tv_edu_tele);
		viewHolder.eduCost=(TextView) convertView.findViewById(R.id.tv_edu_cost);
		viewHolder.eduTarget=(TextView) convertView.findViewById(R.id.tv_edu_target);
		viewHolder.eduArea=(TextView) convertView.findViewById(R.id.tv_edu_area);
		viewHolder.eduTime=(TextView) convertView.findViewById(R.id.tv_edu_time);
		try {
			// Entries need "url", "edu_name", "edu_tele", "edu_cost", "edu_target", "edu_addr" and
			// "edu_time". A missing key stops filling at that line, and the later fields keep
			// their defaults from the layout, because the row is always new.
			ImageLoaderUtil.circleImageLoader(viewHolder.eduImg, data.getJSONObject(position).getString("url"));
			viewHolder.eduName.setText(data.getJSONObject(position).getString("edu_name"));
			viewHolder.eduTele.setText(data.getJSONObject(position).getString("edu_tele"));
			// The Chinese prefixes label the value as course total price, target students, place
			// and time, in that order.
			viewHolder.eduCost.setText("课程总价:"+data.getJSONObject(position).getString("edu_cost"));
			viewHolder.eduTarget.setText("招生对象:"+data.getJSONObject(position).getString("edu_target"));
			viewHolder.eduArea.setText("地点:"+data.getJSONObject(position).getString("edu_addr"));
			viewHolder.eduTime.setText("时间:"+data.getJSONObject(position).getString("edu_time"));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	class ViewHolder{
		RoundRectImageView eduImg;
		TextView eduName,
					eduTele,
					eduCost,
					eduTarget,
					eduArea,
					eduTime;
	}

}
