/*
 * Lists the stores for the user's village with page-by-page loading. The first page loads in
 * onCreate; pull-down reloads page 1 and replaces the list, and pull-up fetches the page in
 * current and appends it. The handler keeps data and the adapter in step and moves current so it
 * names the next page to ask for. Every request sends the same city, area and village with flag 4.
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
public class BiteActivity extends Activity
{
	private String city ;
	private String area ;
	private String village ;
	private Handler handler ;
	/**
	 * Holds every store shown so far; a first-page reply replaces it and a pull-up reply appends
	 * to it.
	 */
	private JSONArray data = new JSONArray();
	private StoreAdapter adapter ;
	private PullToRefreshListView listview ;
	private TextView back ;
	private TextView title ;
	/**
	 * Next page to request. Example: the initial load of page 1 succeeds and current becomes 2; a
	 * pull-up then asks for page 2 and on success moves it to 3; a pull-down resets it to 2.
	 */
	private int current=1 ;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_type);
		init();
		postdata();
		MyApp.getInstance().addActivity(this);
	}
	private void init()
	{
		city = new GetUser().getCity(this);
		area = new GetUser().getArea(this);
		village = new GetUser().getVillage(this);
		back = (TextView) findViewById(R.id.tv_back);
		listview = (PullToRefreshListView)findViewById(R.id.lv_store);
		adapter = new StoreAdapter(this);
		listview.setAdapter(adapter);
		// BOTH enables the pull-down and pull-up gestures, which reach the two callbacks of the
		// listener set below.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.bite);
		
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				try
				{
					// Initial-load reply. It makes no onRefreshComplete call, since no pull
					// gesture is pending. On failure current stays 1, so the next pull-up asks for
					// page 1 again.
					if( Action.STORELISTED == msg.what )
					{
						 if( 1 == ((JSONObject)msg.obj).getInt("result") )
						 {
							 data = ((JSONObject) msg.obj).getJSONArray("data");
							 adapter.setData(data);
							 adapter.notifyDataSetChanged();
							 current++;
						 }else
						 {
							 Toast.makeText(BiteActivity.this, "该小区暂时无商家入驻", Toast.LENGTH_SHORT).show();
						 }
					}
					if( Action.REFRESH == msg.what )
					{
						 if( 1 == ((JSONObject)msg.obj).getInt("result") )
						 {
							 data = ((JSONObject) msg.obj).getJSONArray("data");
							 adapter.setData(data);
							 adapter.notifyDataSetChanged();
							 current = 2;
						 }else
						 {
							 Toast.makeText(BiteActivity.this, "该小区暂时无商家入驻", Toast.LENGTH_SHORT).show();
						 }
						  // Closes the pull indicator on either outcome so the list can be pulled
						  // again.
						  listview.onRefreshComplete();
					}
					// Pull-up reply. It appends the new entries to data. A result other than 1 means
					// no more pages.
					if( Action.LOAD == msg.what )
					{
						 if( 1 == ((JSONObject)msg.obj).getInt("result") )
						 {
							 JSONArray loaddata = ((JSONObject) msg.obj).getJSONArray("data");
							 for(int i =0 ;i< loaddata.length() ;i++ )
							 {
								 // Entries are copied one by one into the existing array, so
								 // earlier pages stay in place.
								 data.put(loaddata.getJSONObject(i));
							 }
							 adapter.setData(data);
							 adapter.notifyDataSetChanged();
							 current++;
						 }else
						 {
							 Toast.makeText(BiteActivity.this, "到底了", Toast.LENGTH_SHORT).show();
						 }
						 listview.onRefreshComplete();
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		};
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{

					// The refresh asks for page 1; its reply restarts the count.
					JSONObject postjsondata = new JSONObject();
					try {
						postjsondata.put("city", city);
						postjsondata.put("area", area);
						postjsondata.put("village", village);
						postjsondata.put("page", 1);
						postjsondata.put("flag", 4);
						// The handler tells replies apart by msg.what: REFRESH replaces the list and
						// LOAD appends to it.
						VolleyNet.loadRequestAction(BiteActivity.this, handler,
								postjsondata, Action.STORELISTED, Action.REFRESH);
					} catch (Exception e) {
						e.printStackTrace();
					}

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{

					JSONObject postjsondata = new JSONObject();
					try {
						postjsondata.put("city", city);
						postjsondata.put("area", area);
						postjsondata.put("village", village);
						// Only a successful reply advances current, so repeated pull-ups before a
						// reply ask for the same page.
						postjsondata.put("page", current);
						postjsondata.put("flag", 4);
						VolleyNet.loadRequestAction(BiteActivity.this, handler,
								postjsondata, Action.STORELISTED, Action.LOAD);
					} catch (Exception e) {
						e.printStackTrace();
					}

			}
		});
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	private void postdata()
	{
		JSONObject postjsondata =new JSONObject();
		try
		{
			postjsondata.put("city", city);
			postjsondata.put("area", area);
			postjsondata.put("village", village);
			postjsondata.put("page", current);
			postjsondata.put("flag", 4);
			// Plain loadRequest for the first load; its reply is handled by the STORELISTED branch
			// of the handler.
			VolleyNet.loadRequest(BiteActivity.this, handler, postjsondata, Action.STORELISTED);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
