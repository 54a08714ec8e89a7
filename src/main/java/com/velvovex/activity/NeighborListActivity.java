/*
 * Shows a pull-to-refresh list of neighbor help posts for the user's city, area and village,
 * fetched page by page through VolleyNet. Each request carries the same four fields, and one
 * Handler built in init() takes every reply. By message code it replaces the rows, appends them,
 * or reloads page 1 after a comment. init() must run before postData() because postData() needs
 * the handler. A global layout listener on the root view measures the soft keyboard and reports
 * through two static callbacks that other code registers.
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
import com.velvovex.adapter.NeighborHelpListAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class NeighborListActivity extends Activity implements AddNeighborHelpActivity.AddFinsh {
	private NeighborHelpListAdapter adapter;
	private PullToRefreshListView listview;
	private Handler handler;
	private ImageView iv_add, tv_back;
	private String city, area, village;
	private TextView tv_village;
	private View view;
	private DisplayMetrics displayMetrics;
	private View activityRootView;
	// Static, so whichever object last called setGetHeight receives the keyboard height the first
	// time it passes 150 pixels.
	public static GetHeight getHeight;
	// Set after the first report so the height callback fires only once for this activity
	// instance.
	private boolean flag = false;
	// Runs when the visible frame's bottom equals the root view height, meaning no keyboard takes
	// space.
	public static Closeinput closeinput;

	public static GetHeight getGetHeight() {
		return getHeight;
	}

	public static void setGetHeight(GetHeight getHeight) {
		NeighborListActivity.getHeight = getHeight;
	}

	public interface GetHeight {
		void height(int height);
	}

	public static Closeinput getCloseinput() {
		return closeinput;
	}

	public static void setCloseinput(Closeinput closeinput) {
		NeighborListActivity.closeinput = closeinput;
	}

	public interface Closeinput {
		void close();
	}

	// Rows currently shown; first-page replies replace them and pull-up replies extend them.
	private JSONArray data = new JSONArray();
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root view is kept because the adapter receives it too.
		view = LayoutInflater.from(this).inflate(R.layout.repair_list, null);
		setContentView(view);
		init();
		postData();
		// Registers this activity as the AddFinsh listener; fnish() below reloads page 1.
		AddNeighborHelpActivity.setAddFinsh(this);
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
		// The handler is also given to the adapter, which is the only sender of NEIGHBORCOMMENT here.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Reply to postData(); a result of 0 only shows a toast and leaves the list as
					// it was.
					if (msg.what == Action.NEIGHBORLIST) {
						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(NeighborListActivity.this,
									"该小区暂无报修", Toast.LENGTH_SHORT).show();
						} else {
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// The first page is now shown, so the next pull-up asks for page 2.
							page = 2;
						}
					} else if (msg.what == Action.REFRESH) {// 顶部刷新
						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(NeighborListActivity.this,
									"该小区暂无报修", Toast.LENGTH_SHORT).show();
						} else {
							// Pull-down replaces all rows with page 1 and resets page to 2,
							// whatever pull-ups came before.
							data = new JSONArray();
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							page = 2;
						}
						listview.onRefreshComplete();
					} else if (msg.what == Action.LOAD) {// 底部加载
						if (((JSONObject) msg.obj).getInt("result") != 0) {

							JSONArray loaddata = ((JSONObject) msg.obj)
									.getJSONArray("data");
							// Appends each loaded row to the existing array, e.g. 10 shown rows
							// plus 10 loaded give 20.
							for (int i = 0; i < loaddata.length(); i++) {
								data.put(loaddata.getJSONObject(i));
							}
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// Page 2 was just appended, so page moves from 2 to 3; on an empty
							// result it stays, and the same page is asked for again.
							page++;
						} else {
							Toast.makeText(NeighborListActivity.this, "没有更多了",
									Toast.LENGTH_SHORT).show();
						}

						listview.onRefreshComplete();
					}

					else if (msg.what == Action.NEIGHBORCOMMENT) {

						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(NeighborListActivity.this,
									"评论失败", Toast.LENGTH_SHORT).show();
						} else {
							// A successful comment rebuilds the list from page 1, sent with the
							// REFRESH code.
							page = 1;
							// This local JSONObject hides the data field; the shown rows are
							// untouched until the REFRESH reply.
							JSONObject data = new JSONObject();
							data.put("city", city);
							data.put("area", area);
							data.put("village", village);
							data.put("page", page);
							VolleyNet.loadRequestAction(
									NeighborListActivity.this, handler, data,
									Action.NEIGHBORLIST, Action.REFRESH);

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		adapter = new NeighborHelpListAdapter(this, view, handler);
		listview.setAdapter(adapter);
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				// Pull-down restarts paging; the handler's REFRESH branch sets page to 2 when rows
				// arrive.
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
				VolleyNet.loadRequestAction(NeighborListActivity.this, handler,
						data, Action.NEIGHBORLIST, Action.REFRESH);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				JSONObject data = new JSONObject();
				try {
					data.put("city", city);
					data.put("area", area);
					data.put("village", village);
					// Sends the current page without changing it; only a non-empty LOAD reply
					// advances it.
					data.put("page", page);
				} catch (Exception e) {
					e.printStackTrace();
				}
				VolleyNet.loadRequestAction(NeighborListActivity.this, handler,
						data, Action.NEIGHBORLIST, Action.LOAD);
			}
		});
		setClick();
		// Runs on every layout pass, including when the soft keyboard opens or closes and resizes
		// the visible frame.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();

						activityRootView.getWindowVisibleDisplayFrame(r);

						int screenHeight = activityRootView.getRootView()
								.getHeight();

						// r.bottom is the position above soft keypad or device
						// button.
						// if keypad is shown, the r.bottom is smaller than that
						// before.

						int keypadHeight = screenHeight - (r.bottom + r.top);
						System.out.println(keypadHeight);
						// Example: root height 1920, r.top 72, r.bottom 1100 gives 1920 - 1172 =
						// 748, above 150, so the height is reported and flag blocks later reports.
						if (flag == false && keypadHeight > 150) {
							getHeight.height(keypadHeight);
							flag = true;
						}
						// With no keyboard the visible frame reaches the root height, and the
						// close callback runs on every such layout pass.
						if (screenHeight == r.bottom) {
							closeinput.close();
						}

					}
				});
	}

	private void setClick() {
		iv_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(NeighborListActivity.this,
						AddNeighborHelpActivity.class));
			}
		});
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Row taps do nothing here; the adapter gets the handler for comment actions instead.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
	}

	// The first load uses loadRequest with only NEIGHBORLIST, which matches the handler's first
	// branch.
	private void postData() {
		JSONObject data = new JSONObject();
		try {
			data.put("city", city);
			data.put("area", area);
			data.put("village", village);
			data.put("page", page);
			VolleyNet.loadRequest(this, handler, data, Action.NEIGHBORLIST);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fnish() {
		// AddFinsh callback: resets to page 1 and fetches with the REFRESH code so the new rows
		// replace the old list.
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
		VolleyNet.loadRequestAction(NeighborListActivity.this, handler, data,
				Action.NEIGHBORLIST, Action.REFRESH);
	}

}
