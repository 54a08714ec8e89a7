/*
 * Shows a paged list of repair records for the user's city, area and village, loaded from the
 * network, with pull-to-refresh at both ends of the list. One Handler, built in init, receives the
 * replies and uses the message code to decide whether to replace the list, append a page, or
 * reload after a comment. The page field is shared by the handler and the pull listeners: each
 * successful first-page load sets it to 2, and each appended page advances it by one. Static
 * callbacks let other screens react to the soft keyboard's height and to it closing, and this
 * activity registers itself so that adding a repair triggers a reload.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovex.adapter.RepairListAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AddFinsh so the add screen can call fnish on this instance after a repair is added.
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class RepairListActivity extends Activity implements AddRepairPhoneActivity.AddFinsh {
	private ImageView tv_back, iv_add;
	private PullToRefreshListView listview;
	private View view;
	private RepairListAdapter adapter;
	private View activityRootView;
	private Handler handler;
	private DisplayMetrics displayMetrics;
	// Rows currently bound to the adapter; first-page replies replace this array, and LOAD replies
	// add to it in place.
	private JSONArray data = new JSONArray();// 数据
	private String city, area, village;
	private TextView tv_village;
	// Next page number to request; it is 1 before anything loads and is reset to 1 before each
	// reload.
	private int page = 1;

	public interface GetHeight {
		void height(int i);
	}

	/** listview加载getheight */
	public static GetHeight getHeight;

	public static GetHeight getGetHeight() {
		return getHeight;
	}

	public static void setGetHeight(GetHeight getHeight) {
		RepairListActivity.getHeight = getHeight;
	}

	public interface Closeinput {
		void close();
	}

	/** 设置关闭键盘 */
	public static Closeinput closeinput;
	// Set after the first keyboard-height report and never cleared, so getHeight is called at most
	// once per activity instance.
	private boolean flag = false;

	public static Closeinput getCloseinput() {
		return closeinput;
	}

	public static void setCloseinput(Closeinput closeinput) {
		RepairListActivity.closeinput = closeinput;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = LayoutInflater.from(this).inflate(R.layout.repair_list, null);
		setContentView(view);
		// init must run before postData, because postData reads the city, area, village and
		// handler that init sets up.
		init();
		postData();
		// Registers this instance through a static setter so that AddRepairPhoneActivity can call
		// fnish on it.
		AddRepairPhoneActivity.setAddFinsh(this);
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		activityRootView = findViewById(R.id.ll_list);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		city = new GetUser().getCity(this);
		area = new GetUser().getArea(this);
		village = new GetUser().getVillage(this);
		tv_back = (ImageView) findViewById(R.id.iv_back);
		tv_village = (TextView) findViewById(R.id.tv_title);
		tv_village.setText(village);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		listview = (PullToRefreshListView) findViewById(R.id.lv_repair_list);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					if (msg.what == Action.REPAIRLIST) {
						// A result of 0 means there is nothing to show; only the toast appears,
						// and the current rows and page stay as they were.
						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(RepairListActivity.this, "该小区暂无报修", Toast.LENGTH_SHORT).show();
						} else {
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// The first page is loaded, so the next pull-up asks for page 2.
							page = 2;
						}
					} else if (msg.what == Action.REFRESH) {
						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(RepairListActivity.this, "该小区暂无报修", Toast.LENGTH_SHORT).show();
						} else {
							data = new JSONArray();
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							page = 2;
						}
						// Ends the pull-down indicator whether or not rows came back, unless an
						// exception was thrown before this line.
						listview.onRefreshComplete();
					} else if (msg.what == Action.LOAD) {
						// Adds the new page's rows to the existing array instead of replacing it;
						// for example, if page 2 was requested, a non-zero result appends those
						// rows and page becomes 3 for the next pull-up.
						if (((JSONObject) msg.obj).getInt("result") != 0) {
							JSONArray loaddata = ((JSONObject) msg.obj).getJSONArray("data");
							for (int i = 0; i < loaddata.length(); i++) {
								data.put(loaddata.getJSONObject(i));
							}
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							page++;
						} else {
							Toast.makeText(RepairListActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
						}
						listview.onRefreshComplete();
					} else if (msg.what == Action.REPAIRCOMMENT) {
						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(RepairListActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
						} else {
							page = 1;
							JSONObject data = new JSONObject();
							data.put("city", city);
							data.put("area", area);
							data.put("village", village);
							data.put("page", page);
							VolleyNet.loadRequestAction(RepairListActivity.this, handler, data, Action.REPAIRLIST, Action.REFRESH);
						}
					}
				} catch (Exception e) {
					// Any JSON error, such as a missing result or data key, is logged and leaves
					// the list unchanged.
					e.printStackTrace();
				}
			};
		};
		adapter = new RepairListAdapter(RepairListActivity.this, view, handler);
		listview.setAdapter(adapter);

		// BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
		// page.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				JSONObject data = new JSONObject();
				try {
					data.put("city", city);
					data.put("area", area);
					data.put("village", village);
					data.put("page", page);

				} catch (Exception e) {
					e.printStackTrace();
				}
				// The extra REFRESH code pairs this reply with the handler branch that replaces
				// the rows and ends the refresh animation.
				VolleyNet.loadRequestAction(RepairListActivity.this, handler, data, Action.REPAIRLIST, Action.REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				JSONObject data = new JSONObject();
				try {
					data.put("city", city);
					data.put("area", area);
					data.put("village", village);
					// page is not incremented here; it advances only when the LOAD reply succeeds,
					// so a failed pull-up asks for the same page again.
					data.put("page", page);
				} catch (Exception e) {
					e.printStackTrace();
				}
				VolleyNet.loadRequestAction(RepairListActivity.this, handler, data, Action.REPAIRLIST, Action.LOAD);
			}
		});
		setClick();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);
				int height = activityRootView.getRootView().getHeight();
				// Keyboard space is the root view's height minus the visible frame's top plus
				// bottom; for example, a root of 1920 with a frame from top 72 to bottom 1000
				// gives 1920 - 1072 = 848.
				int heightDifference = height - (r.bottom + r.top);

				// 键盘弹出时heightDifference会变长。
				if (!flag) {
					// A difference above 150 pixels is taken as the keyboard being shown, and the
					// first such difference is reported once through the static getHeight
					// callback.
					if (heightDifference > 150) {
						getHeight.height(heightDifference);
						flag = true;
					}
				}
				// When the visible frame reaches the full root height, the keyboard is taken as
				// hidden, and the static closeinput callback runs on every layout pass where this
				// holds.
				if (height == r.bottom) {
					closeinput.close();
				}
			}
		});
	}

	private void setClick() {
		iv_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(RepairListActivity.this,
						AddRepairPhoneActivity.class));

			}
		});
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	// Initial load of the current page (1 at creation), sent with only the REPAIRLIST code, which
	// matches the handler's first branch.
	private void postData() {
		JSONObject data = new JSONObject();
		try {
			data.put("city", city);
			data.put("area", area);
			data.put("village", village);
			data.put("page", page);
			VolleyNet.loadRequest(this, handler, data, Action.REPAIRLIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Reloads page one and replaces the list through the REFRESH branch.
	@Override
	public void fnish() {
		page = 1;
		JSONObject data = new JSONObject();
		try {
			data.put("city", city);
			data.put("area", area);
			data.put("village", village);
			data.put("page", page);
		} catch (Exception e) {
			e.printStackTrace();
		}
		VolleyNet.loadRequestAction(RepairListActivity.this, handler, data, Action.REPAIRLIST, Action.REFRESH);
	}
}
