/*
 * A ListView adapter that shows a caller-supplied header view at row 0 and builds every later row
 * from the JSON store object at the same index. The caller passes the header in the constructor
 * and sets the array through setData. getCount reports the full array length, so element 0 backs
 * the header row and its content is never read.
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
public class StoreAdaptered extends BaseAdapter {
	private LayoutInflater inflater; 
	/**
	 * Must be set before the list asks for rows, since getCount reads its length directly; index 0
	 * is counted but not read.
	 */
	private JSONArray data;
	public JSONArray getData() {
		return data;
	}
	public void setData(JSONArray data) {
		this.data = data;
	}
     /**
      * Header view, returned unchanged for position 0.
      */
     private View view;
	public StoreAdaptered(Context context,View view) 
	{
		inflater = LayoutInflater.from(context); 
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
		View storeView;
		// position 0 shows the header view passed to the constructor
		if (position == 0) {
			storeView = view;
		}
		else {
			ViewHolder viewHolder = new ViewHolder();
			storeView=inflater.inflate(R.layout.store_content, null);
			viewHolder.storeImg=(RoundRectImageView)storeView.findViewById(R.id.iv_store_img);
			viewHolder.storeName=(TextView)storeView.findViewById(R.id.tv_store_name);
			viewHolder.storeTime=(TextView)storeView.findViewById(R.id.tv_store_time);
			viewHolder.storeType=(TextView)storeView.findViewById(R.id.tv_store_type);
			viewHolder.storeNum=(TextView)storeView.findViewById(R.id.tv_store_num);
			viewHolder.storePhone=(TextView)storeView.findViewById(R.id.tv_store_phone);
			
			try 
			{
				 // Fields are read from data[position] one at a time. A missing key or a
				 // non-object element throws, and the catch only logs it. Fields set before the
				 // failure keep their text, the rest keep the layout's defaults, and the row is
				 // still returned.
				 ImageLoaderUtil.circleImageLoader(viewHolder.storeImg,data.getJSONObject(position).getString("url"));
				 viewHolder.storeName.setText(data.getJSONObject(position).getString("store_name"));
				 viewHolder.storeTime.setText("营业时间: "+data.getJSONObject(position).getString("store_time"));
				 viewHolder.storeType.setText("种类: "+data.getJSONObject(position).getString("store_variety"));
				 viewHolder.storeNum.setText("销售量: "+data.getJSONObject(position).getString("store_turnover"));
				 viewHolder.storePhone.setText("电话: "+data.getJSONObject(position).getString("store_tele"));
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return storeView;
	}
   /**
    * Bundles one row's child views for a single getView call; it is not stored on the row view.
    */
   class ViewHolder
   {
	   RoundRectImageView storeImg;
	   TextView storeName;
	   TextView storeTime;
	   TextView  storeType;
	   TextView storeNum;
	   TextView storePhone;
   }
}
