/*
 * Shows a pull-to-refresh list of stores for the city, area and village read from GetUser, paged
 * by number. onCreate wires the views and the handler first, then postdata asks for page 1.
 * Pulling down asks for page 1 again and replaces the list; pulling up asks for the page held in
 * current and appends to it. Every server reply comes back to the one Handler, which branches on
 * msg.what and keeps data and current in step with what the adapter shows.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovex.adapter.StoreAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FastBreakActivity extends Activity {

	private Handler handler;
	private TextView back;
	private StoreAdapter adapter;
	/**
	 * The rows the adapter shows; pull-up replies are appended into this same array before it is
	 * handed back to the adapter.
	 */
	private JSONArray data = new JSONArray();
	private String city;
	private String area;
	private String village;
	private PullToRefreshListView listview;
	/**
	 * Next page to request; it stays 1 until the first successful reply moves it on.
	 */
	private int current = 1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_type);
		init();
		// Runs after init because it reads city, area, village and handler, which init sets.
		postdata();
		MyApp.getInstance().addActivity(this); 
	}
	private void init() {
		city = new GetUser().getCity(this);
		area = new GetUser().getArea(this);
		village = new GetUser().getVillage(this);
		back = (TextView) findViewById(R.id.tv_back);
		listview = (PullToRefreshListView) findViewById(R.id.lv_store);
		adapter = new StoreAdapter(this);
		listview.setAdapter(adapter);
		// BOTH enables pull-down (refresh) and pull-up (load more), so both callbacks below can
		// fire.
		listview.setMode(PullToRefreshBase.Mode.BOTH);    
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					if (Action.STORELISTED == msg.what) {
						if (1 == ((JSONObject) msg.obj).getInt("result")) {
							data = ((JSONObject) msg.obj)
									.getJSONArray("data");
		                    adapter.setData(data); 
		                    adapter.notifyDataSetChanged();
		                    // When the first load of page 1 succeeds, current goes from 1 to 2 and
		                    // the next pull-up asks for page 2.
		                    current ++;
						} else {
		            		Toast.makeText(FastBreakActivity.this, "该小区暂时无商家入驻", Toast.LENGTH_SHORT).show();
						}
					} 
					if (Action.REFRESH == msg.what) {
						if (1 == ((JSONObject) msg.obj).getInt("result")) {
		            		data = ((JSONObject) msg.obj).getJSONArray("data");
		                    adapter.setData(data); 
		                    adapter.notifyDataSetChanged();
		                    // A refresh always reloads page 1, so the next page to fetch is 2
		                    // however far paging had gone.
		                    current = 2;
						}else {
		            		Toast.makeText(FastBreakActivity.this, "该小区暂时无商家入驻", Toast.LENGTH_SHORT).show();
						}
                        // Called on success and failure alike, so the pull-down indicator does not
                        // keep spinning.
                        listview.onRefreshComplete(); 
					}
					if(Action.LOAD == msg.what)
					{
						if (1 == ((JSONObject) msg.obj).getInt("result")) {
		            		JSONArray loaddata = ((JSONObject) msg.obj).getJSONArray("data");
		            		for(int i = 0; i < loaddata.length(); i++)
		            		{  
		            			data.put(loaddata.getJSONObject(i));
		            		}
                            adapter.setData(data); 
                            adapter.notifyDataSetChanged();
                            // Only a successful page advances the counter; on failure current is
                            // unchanged and the next pull-up asks for the same page again.
                            current ++;
						}else {
		            		Toast.makeText(FastBreakActivity.this, "到底了", Toast.LENGTH_SHORT).show();
						}
                        listview.onRefreshComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				JSONObject postjsondata = new JSONObject();
				try {
					// 创建请求数据
					postjsondata.put("city", city);
					postjsondata.put("area", area);
					postjsondata.put("village", village);
					// Pull-down ignores current and always asks for the first page.
					postjsondata.put("page", 1);
					postjsondata.put("flag", 1);
					VolleyNet.loadRequestAction(FastBreakActivity.this, handler,
							postjsondata, Action.STORELISTED,Action.REFRESH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				JSONObject postjsondata = new JSONObject();
				try {
					// 创建请求数据
					postjsondata.put("city", city);
					postjsondata.put("area", area);
					postjsondata.put("village", village);
					// Pull-up asks for the page after the last one loaded, for example page 3 once
					// pages 1 and 2 are shown.
					postjsondata.put("page", current);
					postjsondata.put("flag", 1);
					VolleyNet.loadRequestAction(FastBreakActivity.this, handler,
							postjsondata, Action.STORELISTED,Action.LOAD);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void postdata() {
		JSONObject postjsondata = new JSONObject();
		try {
			// 创建请求数据
			postjsondata.put("city", city);
			postjsondata.put("area", area);
			postjsondata.put("village", village);
			postjsondata.put("page", current);
			postjsondata.put("flag", 1);
			VolleyNet.loadRequest(FastBreakActivity.this, handler,
					postjsondata, Action.STORELISTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
