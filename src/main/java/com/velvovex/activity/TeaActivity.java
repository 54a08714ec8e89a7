/*
 * Shows the stores for the user's city, area and village in a pull-to-refresh list that can be
 * pulled from both ends. onCreate reads the location, wires the list and handler in init, then
 * requests page 1. The field current holds the next page to ask for, and data holds every row
 * shown so far. The handler updates both according to the request code the reply carries.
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
public class TeaActivity extends Activity {

	private TextView title;
	private Handler handler;
	private PullToRefreshListView listview;
	private StoreAdapter adapter;
	/**
	 * Starts as an empty array, so a LOAD reply can append to it even if no earlier page has
	 * arrived.
	 */
	private JSONArray data = new JSONArray();
	private String city, area, village;
	private TextView back;
	/**
	 * Next page number to request. The first load asks for 1 and moves this to 2. A successful
	 * pull-up then asks for 2 and moves it to 3. A pull-down sets it back to 2. A failed LOAD
	 * leaves it unchanged, so the next pull-up asks for the same page again.
	 */
	private int current = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_type);
		// init must come first, because postdata reads the location fields and passes on the
		// handler that init sets.
		init();
		postdata();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		city = new GetUser().getCity(TeaActivity.this);
		area = new GetUser().getArea(TeaActivity.this);
		village = new GetUser().getVillage(TeaActivity.this);
		back = (TextView) findViewById(R.id.tv_back);
		listview = (PullToRefreshListView) findViewById(R.id.lv_store);
		adapter = new StoreAdapter(TeaActivity.this);
		listview.setAdapter(adapter);
		// BOTH turns on the pull-down reload and the pull-up paging handled by the listener below.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.tea);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// STORELISTED is the first load. It replaces the list.
					if (Action.STORELISTED == msg.what) {
						// Any result other than 1 shows a toast and keeps the current rows and
						// page number.
						if (1 == ((JSONObject) msg.obj).getInt("result")) {
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							current++;
						} else {
							Toast.makeText(TeaActivity.this, "该小区暂时无商家入驻", Toast.LENGTH_SHORT).show();
						}
					}
					// REFRESH is a pull-down reload. It replaces the list and must end the refresh
					// animation whatever the result.
					if (Action.REFRESH == msg.what) {
						if (1 == ((JSONObject) msg.obj).getInt("result")) {
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// Set to 2 instead of incremented, because the reload fetched page 1
							// no matter how far paging had gone.
							current = 2;
						} else {
							Toast.makeText(TeaActivity.this, "该小区暂时无商家入驻", Toast.LENGTH_SHORT).show();
						}
						listview.onRefreshComplete();
					}
					// LOAD appends a page to data.
					if (Action.LOAD == msg.what) {
						if (1 == ((JSONObject) msg.obj).getInt("result")) {
							JSONArray loaddata = ((JSONObject) msg.obj).getJSONArray("data");
							// Each item is copied into the existing array, so earlier pages stay,
							// and the adapter is handed the whole list again.
							for (int i = 0; i < loaddata.length(); i++) {
								data.put(loaddata.getJSONObject(i));
							}
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							current++;
						} else {
							Toast.makeText(TeaActivity.this, "到底了", Toast.LENGTH_SHORT).show();
						}
						listview.onRefreshComplete();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		};
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The reload asks for page 1, and its reply restarts the paging.
				JSONObject postjsondata = new JSONObject();
				try {
					postjsondata.put("city", city);
					postjsondata.put("area", area);
					postjsondata.put("village", village);
					postjsondata.put("page", 1);
					// flag is 3 in every request this screen sends.
					postjsondata.put("flag", 3);
					// The handler tells a reload from an append by REFRESH versus LOAD. These codes
					// must match the branches above.
					VolleyNet.loadRequestAction(TeaActivity.this, handler, postjsondata, Action.STORELISTED, Action.REFRESH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				JSONObject postjsondata = new JSONObject();
				try {
					postjsondata.put("city", city);
					postjsondata.put("area", area);
					postjsondata.put("village", village);
					// Sends current, which the last successful load has already moved to the next
					// page.
					postjsondata.put("page", current);
					postjsondata.put("flag", 3);
					VolleyNet.loadRequestAction(TeaActivity.this, handler, postjsondata, Action.STORELISTED, Action.LOAD);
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
			postjsondata.put("city", city);
			postjsondata.put("area", area);
			postjsondata.put("village", village);
			postjsondata.put("page", current);
			postjsondata.put("flag", 3);
			VolleyNet.loadRequest(TeaActivity.this, handler, postjsondata, Action.STORELISTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
