/*
 * Shows a grid of community service entries and, on first view creation, posts the user's city,
 * area and village as a community advert request. onCreateView inflates the layout once and caches
 * it in view, so later calls return the same view without another request. init reads the
 * location, fills the grid adapter, creates the handler and wires clicks. It must run before the
 * request, because the handler and location fields it sets are what the request uses.
 */
package com.velvovex.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.velvovex.activity.CommunicationActivity;
import com.velvovex.activity.NeighborListActivity;
import com.velvovex.activity.NoticeActivity;
import com.velvovex.activity.RepairListActivity;
import com.velvovex.adapter.GridViewAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"InflateParams","HandlerLeak"})
public class ComnunityFragment extends Fragment 
{
	private GridView gv_self;
	private int[] drawableimg;
	private String[] stringtext;
	private Handler handler;
	private View view;
	private String city;
	private String area;
	private String village;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// This guard keeps inflation, setup and the advert request to once per fragment instance,
		// even when the view is asked for again.
		if (view == null) {
			view = inflater.inflate(R.layout.community_fragment, null);
			init();
			JSONObject postjsondata = new JSONObject();
			// A JSONException here is only logged, and the request is still sent with whatever
			// keys were put.
			try {
				postjsondata.put("city", city);
				postjsondata.put("area", area);
				postjsondata.put("village", village);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			VolleyNet.loadRequest(getActivity(), handler, postjsondata,
					Action.COMMUNITYADVERT);
		}
		
		return view;
	}
	
	private void init()
	{
		city = new GetUser().getCity(getActivity());
		area = new GetUser().getArea(getActivity());
		village = new GetUser().getVillage(getActivity());
		stringtext = new String[] { "公告", "报修", "论坛", "号码通", "生活缴费",
				"物品租借", "代收快递" };
		drawableimg = new int[] { R.drawable.village_notice,
				R.drawable.village_repair, R.drawable.neighbor_help,
				R.drawable.haomatong, R.drawable.shenghoujiaofei,
				R.drawable.wupinzhujie, R.drawable.kuaididaishou,
				R.drawable.more };

		gv_self = (GridView) view.findViewById(R.id.gv_self);
		// 设置文本和图片
		gv_self.setAdapter(new GridViewAdapter(drawableimg, stringtext,getActivity(), gv_self));
		// 设置点击效果
		gv_self.setSelector(R.drawable.select_gridview);
		
		// Passed to VolleyNet as the reply target. It is created inside init so that it exists
		// before onCreateView sends the request.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		gv_self.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Branches follow the array order given above. Positions 0 to 3 open activities, 4
				// to 6 show one shared toast, and 7 shows a different one; any other position does
				// nothing.
				if (position == 0) {
					startActivity(new Intent().setClass(getActivity(),
							NoticeActivity.class));
				} else if (position == 1) {
					startActivity(new Intent().setClass(getActivity(),
							RepairListActivity.class));
				} else if (position == 2) {
					startActivity(new Intent().setClass(getActivity(),
							NeighborListActivity.class));
				} else if (position == 3) {
					startActivity(new Intent().setClass(getActivity(),
							CommunicationActivity.class));
				} else if (position == 4) {
					Toast.makeText(getActivity(), "尚未开通", Toast.LENGTH_SHORT)
							.show();
				} else if (position == 5) {
					Toast.makeText(getActivity(), "尚未开通", Toast.LENGTH_SHORT)
							.show();
				} else if (position == 6) {
					Toast.makeText(getActivity(), "尚未开通", Toast.LENGTH_SHORT)
							.show();
				} else if (position == 7) {
					Toast.makeText(getActivity(), "敬请期待更多精彩内容",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	} 
}
