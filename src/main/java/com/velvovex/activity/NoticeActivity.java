/*
 * Lists the property notices for the user's city, area and village with pull-down refresh and
 * pull-up paging. Tapping a notice opens its detail screen, and a popup offers to dial the
 * property phone number. onCreate fires two requests, the first notice page and the phone number,
 * and their replies land in the one Handler built in init(). That handler picks a branch by
 * message code: the first load and refresh replace the rows, load appends them and advances page,
 * and the phone reply fills the popup text. The data array is shared with the item click listener,
 * which reads rows by list position.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovex.adapter.NoticeAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility", "HandlerLeak" })
public class NoticeActivity extends Activity {
	private PullToRefreshListView listview;
	private Handler handler;

	private NoticeAdapter adapter;

	private ImageView tv_back, iv_phone;
	private String city, area, village;
	// Set when the phone icon is tapped and cleared by the dismiss listener.
	private PopupWindow popupwindow;
	private TextView tv_phone_text, tv_cancel, tv_call;
	private JSONArray data = new JSONArray();
	// Stays null until a non-empty PROPERTYTELE reply; the call button checks it.
	private String phone_num = null;
	// Popup content from call_phone, built once and reused each time the popup opens.
	private View view = null;
	// Next page a pull-up sends; first-page replies set it to 2, pull-up replies add one.
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_list);
		view = LayoutInflater.from(this).inflate(R.layout.call_phone, null);
		// init() must run before postdata() because it creates the handler. initcallphone() binds
		// the text view that the PROPERTYTELE reply fills in.
		init();
		initcallphone();
		postdata();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		city = new GetUser().getCity(this);
		area = new GetUser().getArea(this);
		village = new GetUser().getVillage(this);
		adapter = new NoticeAdapter(this);
		tv_back = (ImageView) findViewById(R.id.iv_back);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		listview = (PullToRefreshListView) findViewById(R.id.lv_notice_list);
		listview.setMode(PullToRefreshBase.Mode.BOTH);

		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down restarts from page 1 and is sent with REFRESH so the handler replaces
				// rows rather than appending.
				page = 1;
				JSONObject postjsondata = new JSONObject();
				try {
					postjsondata.put("city", city);
					postjsondata.put("area", area);
					postjsondata.put("village", village);
					postjsondata.put("page", page);
					VolleyNet.loadRequestAction(NoticeActivity.this, handler,
							postjsondata, Action.NOTICELIST, Action.REFRESH);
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
					// Sends the current page, e.g. 2 right after the first page, and leaves it
					// unchanged until a LOAD reply has rows.
					postjsondata.put("page", page);
					VolleyNet.loadRequestAction(NoticeActivity.this, handler,
							postjsondata, Action.NOTICELIST, Action.LOAD);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		listview.setAdapter(adapter);
		// Assigned after the refresh listener is set, which works because the listener reads this
		// field only when a pull happens.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Reply to postdata(); a result of 0 shows a toast and keeps the list,
					// otherwise the rows are replaced and page becomes 2.
					if (msg.what == Action.NOTICELIST) {
						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(NoticeActivity.this, "该小区暂无公告",
									Toast.LENGTH_SHORT).show();
						} else {
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							page = 2;
						}
					} else if (msg.what == Action.REFRESH) {

						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(NoticeActivity.this, "该小区暂无公告",
									Toast.LENGTH_SHORT).show();
						} else {
							// Replaces everything shown, as in the first load, and then ends the
							// pull-down indicator.
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							page = 2;
						}
						listview.onRefreshComplete();
					} else if (msg.what == Action.LOAD) {

						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(NoticeActivity.this, "没有更多了",
									Toast.LENGTH_SHORT).show();
						} else {
							// A pull-up appends the loaded page to the shown rows.
							JSONArray loaddata = ((JSONObject) msg.obj).getJSONArray("data");
							for (int i = 0; i < loaddata.length(); i++) {
								data.put(loaddata.getJSONObject(i));
							}
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// The next pull-up asks for the page after this one.
							page++;
						}
						// Ends the pull-up indicator whether rows came or not.
						listview.onRefreshComplete();
					} else if (msg.what == Action.PROPERTYTELE) {
						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(NoticeActivity.this, "暂无物业电话",
									Toast.LENGTH_SHORT).show();
						} else {
							// Only the first entry's tele field is used; an empty data array
							// throws, and the catch below prints it.
							phone_num = ((JSONObject) msg.obj)
									.getJSONArray("data").getJSONObject(0)
									.getString("tele");
							// Updates the popup's text view, so a popup that is already open shows
							// the number at once.
							tv_phone_text.setText(phone_num);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		setonclick();
	}

	private void setonclick() {
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new PopupWindow is made on each tap, but it reuses the single inflated view as
				// content.
				popupwindow = new PopupWindow(NoticeActivity.this);
				// Fixed width of 600 pixels; height follows the content.
				popupwindow.setWidth(600);
				popupwindow.setOutsideTouchable(true);
				popupwindow.setTouchable(true);
				popupwindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
				popupwindow.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.openpopshape));
				popupwindow.setContentView(view);
				popupwindow
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								listview.setAlpha(1);
								popupwindow = null;
							}
						});
				popupwindow.showAtLocation(v, Gravity.CENTER, 0, 0);
				// Dims the list to half opacity while the popup is shown; the dismiss listener
				// restores it.
				listview.setAlpha(0.5f);
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					Intent i = new Intent();

					// position counts one row before the first notice, so position - 1 indexes
					// data; tapping position 1 opens data[0].
					i.putExtra("title", data.getJSONObject(position - 1)
							.getString("title"));
					// Keeps only the first 19 characters of time; a shorter string throws, and the
					// tap then opens nothing.
					i.putExtra("time", data.getJSONObject(position - 1)
							.getString("time").substring(0, 19));
					i.putExtra("content", data.getJSONObject(position - 1)
							.getString("content"));
					i.setClass(NoticeActivity.this, NoticeDetailActivity.class);
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	private void initcallphone() {
		tv_phone_text = (TextView) view.findViewById(R.id.tv_phone_num);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_call = (TextView) view.findViewById(R.id.tv_call);
		// phone_num is still null here, so the text starts empty until the PROPERTYTELE reply.
		tv_phone_text.setText(phone_num);
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These buttons live in the popup's content view, so popupwindow is set whenever
				// they can be tapped.
				popupwindow.dismiss();
			}
		});
		tv_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_CALL dials directly and needs the CALL_PHONE permission. There is nothing
				// to call until the property's number has come.
				if (phone_num != null) {
					startActivity(new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + phone_num)));
				}
				popupwindow.dismiss();
			}
		});

	}

	private void postdata() {
		JSONObject data = new JSONObject();
		try {
			data.put("city", city);
			data.put("area", area);
			data.put("village", village);
			data.put("page", page);
			// Sent with NOTICELIST so the handler's first branch takes the reply.
			VolleyNet.loadRequest(this, handler, data, Action.NOTICELIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A separate object and try block, so a failure building the notice request still lets the
		// phone request go out.
		JSONObject phoneData = new JSONObject();
		try {
			phoneData.put("city", city);
			phoneData.put("area", area);
			phoneData.put("village", village);
			VolleyNet.loadRequest(this, handler, phoneData, Action.PROPERTYTELE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
