/*
 * Shows the phone directory for the user's city as a list and opens a detail screen for a tapped
 * entry. init builds the adapter and the handler, sends the request with only the city, then wires
 * the clicks. The reply's data array becomes both the adapter's content and the source the item
 * click reads from.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvovex.adapter.CommunicationAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CommunicationActivity extends Activity {

	private ImageView tv_back;
	private String city;
	private Handler handler;
	private ListView lv_listview;
	private CommunicationAdapter adapter;
	/**
	 * Replaced whole by each successful reply, so it matches what the adapter shows.
	 */
	private JSONArray data = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.communication);
		init();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		city = new GetUser().getCity(this);
		tv_back = (ImageView) findViewById(R.id.iv_back);
		lv_listview = (ListView) findViewById(R.id.lv_communication);
		adapter = new CommunicationAdapter(this);
		lv_listview.setAdapter(adapter);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Replies are filtered by msg.what; a result of 0 means no directory for the
					// city and leaves the list as it was.
					if (msg.what == Action.COMMUNICATION) {
						if (((JSONObject) msg.obj).getInt("result") == 0) {
							Toast.makeText(CommunicationActivity.this,
									"您所在的城市暂无通讯录", Toast.LENGTH_SHORT).show();
						} else {
							data = ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The handler must exist before the request is sent, since it is passed along with it.
		postdata();
		setonclick();
	}

	private void postdata() {
		try {
			JSONObject data = new JSONObject();
			data.put("city", city);
			// Only city is sent, so the directory is per city rather than per village.
			VolleyNet.loadRequest(this, handler, data, Action.COMMUNICATION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setonclick() {
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes this screen; here the back control is an image.
				finish();
			}
		});
		lv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				try {
					Intent intent_value = new Intent();
					intent_value.setClass(CommunicationActivity.this,
							CommunicationDetailActivity.class);
					// The tapped row's position indexes data directly. The entry is
					// passed as a JSON string, which the detail screen parses back.
					intent_value.putExtra("data", data.getJSONObject(position)
							.toString());
					startActivity(intent_value);
				} catch (JSONException e) {
					// A failure here starts no activity.
					e.printStackTrace();
				}
			}
		});

	}
}
