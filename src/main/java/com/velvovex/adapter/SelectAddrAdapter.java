/*
 * Shows one row per JSON address object, with building and unit on the first line and area and
 * village on the second. Inflated rows are reused through a ViewHolder stored in each view's tag.
 * setData replaces the backing array, which starts empty.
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

@SuppressLint("InflateParams")
public class SelectAddrAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private JSONArray data=new JSONArray();
	
	public SelectAddrAdapter(Context context){
		this.inflater =LayoutInflater.from(context);
		
	}
	public JSONArray getData() {
		return data;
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
		// getItem and getItemId carry no data, so callers that need an entry read it through
		// getData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder=null;
		if(convertView==null){
			convertView =inflater.inflate(R.layout.addr_content, null);
			viewholder =new ViewHolder();
			viewholder.tv_addr1 =(TextView)convertView.findViewById(R.id.tv_addr1);
			viewholder.tv_addr2 =(TextView)convertView.findViewById(R.id.tv_addr2);
			convertView.setTag(viewholder);
		}else{
			viewholder =(ViewHolder)convertView.getTag();
		}
		try {
			// Building and unit are joined by a space and area and village with none, so building
			// "3" and unit "2" give "3 2". A missing key is logged, and a recycled row keeps its
			// earlier text.
			viewholder.tv_addr1.setText(data.getJSONObject(position).getString("building")+" "+
                 data.getJSONObject(position).getString("unit"));
            viewholder.tv_addr2.setText(data.getJSONObject(position).getString("area")+
           		 data.getJSONObject(position).getString("village"));
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	class ViewHolder{
		TextView tv_addr1;
		 TextView tv_addr2;
	}

}
