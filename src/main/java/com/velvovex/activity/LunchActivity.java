/*
 * Lists the stores for the user's city, area and village, with paging through a pull-to-refresh
 * list. init reads the address through GetUser, attaches a StoreAdapter and builds a handler that
 * branches on msg.what. onCreate then calls postdata, which requests page 1. Pulling down requests
 * page 1 tagged REFRESH, and pulling up requests page current tagged LOAD. The handler either
 * replaces or extends the shared data array and moves current, the page counter that pull-up
 * requests read.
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
public class LunchActivity extends Activity {
	private TextView back, title;// 返回、标题
	private PullToRefreshListView listview;// 联网获取的商家列表
	private StoreAdapter adapter;// 适配器
	private String city, area, village;// 存放登录用户的居住地址
	/**
	 * Everything currently shown: replaced by the first load and by refresh, extended by each
	 * pull-up.
	 */
	private JSONArray data = new JSONArray();// 存放联网获取的商家的Json数据
	private Handler handler;// 消息处理
	/**
	 * Next page to request. After the first load it is 2, a refresh resets it to 2, and each
	 * successful pull-up adds one.
	 */
	private int current = 1;// 上拉下拉加载页码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_type);
		init();
		postdata();
		MyApp.getInstance().addActivity(this);
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		city = new GetUser().getCity(this);
		area = new GetUser().getArea(this);
		village = new GetUser().getVillage(this);
		back = (TextView) findViewById(R.id.tv_back);
		listview = (PullToRefreshListView) findViewById(R.id.lv_store);
		adapter = new StoreAdapter(this);
		listview.setAdapter(adapter);
		listview.setMode(PullToRefreshBase.Mode.BOTH);// 设置是否支持上拉下拉来加载数据
		title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.lunch);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Three separate checks on msg.what: the first load, a pull-down refresh and a
					// pull-up load, each reading result and data from msg.obj.
					if (Action.STORELISTED == msg.what) {

						if (1 == ((JSONObject) msg.obj).getInt("result")) {
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// Page 1 is now shown, so the next pull-up asks for page 2.
							current++;
						} else {
							Toast.makeText(LunchActivity.this, "该小区暂时无商家入驻",
									Toast.LENGTH_SHORT).show();
						}

					}
					if (Action.REFRESH == msg.what) {
						if (1 == ((JSONObject) msg.obj).getInt("result")) {
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// Refresh fetched page 1 again, so paging restarts. Example: after
							// pages 1 to 3 current is 4, and a refresh sets it back to 2.
							current = 2;
						} else {
							Toast.makeText(LunchActivity.this, "该小区暂时无商家入驻",
									Toast.LENGTH_SHORT).show();
						}
						// Called after either branch so the pull indicator stops whether or not
						// stores came back.
						listview.onRefreshComplete();
					}
					if (Action.LOAD == msg.what) {
						JSONArray loaddata;
						if (1 == ((JSONObject) msg.obj).getInt("result")) {
							loaddata = ((JSONObject) msg.obj)
									.getJSONArray("data");
							// Copies each new object onto the existing array so earlier pages stay
							// in the list.
							for (int i = 0; i < loaddata.length(); i++) {
								data.put(loaddata.getJSONObject(i));
							}
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// Advances only on success, so after a failed reply the next pull-up
							// asks for the same page again.
							current++;
						} else {
							// Any result other than 1 on a pull-up is shown as the end of the
							// list.
							Toast.makeText(LunchActivity.this, "到底了",
									Toast.LENGTH_SHORT).show();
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
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				JSONObject postjsondata = new JSONObject();
				try {
					postjsondata.put("city", city);
					postjsondata.put("area", area);
					postjsondata.put("village", village);
					// A pull-down always asks for page 1, and the handler resets current to match.
					postjsondata.put("page", 1);
					postjsondata.put("flag", 2);
					VolleyNet.loadRequestAction(LunchActivity.this, handler,
							postjsondata, Action.STORELISTED, Action.REFRESH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				JSONObject postjsondata = new JSONObject();
				try {
					postjsondata.put("city", city);
					postjsondata.put("area", area);
					postjsondata.put("village", village);
					// Uses current, so each pull-up asks for the page after the last one loaded.
					postjsondata.put("page", current);
					postjsondata.put("flag", 2);
					VolleyNet.loadRequestAction(LunchActivity.this, handler,
							postjsondata, Action.STORELISTED, Action.LOAD);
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

	/**
	 * 首次联网获取商家信息
	 */
	private void postdata() {
		// Sends page current, which is still 1 because onCreate calls this before any reply
		// arrives; flag 2 matches the value sent by both pull handlers.
		JSONObject postjsondata = new JSONObject();
		try {
			postjsondata.put("city", city);
			postjsondata.put("area", area);
			postjsondata.put("village", village);
			postjsondata.put("page", current);
			postjsondata.put("flag", 2);
			VolleyNet.loadRequest(LunchActivity.this, handler, postjsondata,
					Action.STORELISTED);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
