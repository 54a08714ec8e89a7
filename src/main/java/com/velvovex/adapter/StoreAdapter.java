/*
 * Lists stores from a JSON array of objects, one row per object, each showing an image loaded
 * through ImageLoaderUtil.circleImageLoader and five labelled text fields. getView inflates a row
 * only when no recycled view is given, and caches the row's six views in a ViewHolder tag. setData
 * replaces the backing array, which starts empty.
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
public class StoreAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private JSONArray data =new JSONArray();
	public StoreAdapter(Context context){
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
		// getItem returns null and getItemId returns 0 for every position, so callers that need an
		// entry read it through getData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder =null;
		if(convertView==null){
			viewHolder =new ViewHolder();
			convertView =inflater.inflate(R.layout.store_content, null);
			viewHolder.storeImg =(RoundRectImageView)convertView.findViewById(R.id.iv_store_img);
			viewHolder.storeName =(TextView)convertView.findViewById(R.id.tv_store_name);
			viewHolder.storeTime =(TextView)convertView.findViewById(R.id.tv_store_time);
			viewHolder.storeType =(TextView)convertView.findViewById(R.id.tv_store_type);
			viewHolder.storeNum =(TextView)convertView.findViewById(R.id.tv_store_num);
			viewHolder.storePhone =(TextView)convertView.findViewById(R.id.tv_store_phone);
			convertView.setTag(viewHolder);
		}else{
			viewHolder =(ViewHolder)convertView.getTag();
		}
		
		
		// Fields are filled in order; if a key such as store_tele is missing, the JSONException
		// stops the remaining calls, and a recycled row still shows the previous store's values in
		// the skipped fields.
		try {
			ImageLoaderUtil.circleImageLoader(viewHolder.storeImg,data.getJSONObject(position).getString("url"));
			viewHolder.storeName.setText(data.getJSONObject(position).getString("store_name"));
			// Label spacing differs: hours and variety get a colon plus two spaces before the
			// value, turnover a colon plus three, and phone a colon plus one.
			viewHolder.storeTime.setText("营业时间: "+" "+data.getJSONObject(position).getString("store_time"));
			viewHolder.storeType.setText("销售品种: "+" "+data.getJSONObject(position).getString("store_variety"));
			viewHolder.storeNum.setText("销售量:"+"   "+data.getJSONObject(position).getString("store_turnover"));
			viewHolder.storePhone.setText("电话:"+" "+data.getJSONObject(position).getString("store_tele"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	class ViewHolder{
		RoundRectImageView storeImg;
		TextView storeName,storeTime,storeType,storeNum,storePhone;
	}

}
