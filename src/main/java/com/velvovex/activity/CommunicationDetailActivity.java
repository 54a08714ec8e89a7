/*
 * Shows one directory category passed in as a JSON string: its type becomes the title and its
 * name_phone array fills the list. Tapping an entry splits its phone text on spaces and offers the
 * pieces in a dialog; picking one places the call directly.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovex.adapter.CommunicationDetailAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.util.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationDetailActivity extends Activity {

	private ImageView tv_back;
	private TextView tv_title;
	private JSONObject data = new JSONObject();
	private ListView lv_listview;
	private CommunicationDetailAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.communication_detail);
		init();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		try {
			// The extra is the JSON text written by the list screen; a JSONException here, or from
			// a missing key below, skips the rest of init.
			data = new JSONObject(getIntent().getStringExtra("data"));
			tv_back = (ImageView) findViewById(R.id.iv_back);
			tv_title = (TextView) findViewById(R.id.tv_title);
			lv_listview = (ListView) findViewById(R.id.lv_listview);
			tv_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			tv_title.setText(data.getString("type"));
			adapter = new CommunicationDetailAdapter(this);
			adapter.setData(data.getJSONArray("name_phone"));
			lv_listview.setAdapter(adapter);
			// Same array the adapter shows, so position picks the tapped entry.
			final JSONArray phone = data.getJSONArray("name_phone");
			lv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					try {
						// one entry may hold several numbers separated by spaces
						final String[] phoness = phone.getJSONObject(position)
								.getString("phone").split(" ");
						AlertDialog.Builder builder = new AlertDialog.Builder(
								CommunicationDetailActivity.this);
						builder.setIcon(R.drawable.phone);
						builder.setTitle("选择号码");
						// Dialog items are the split pieces in order, so which indexes phoness
						// directly; for example "123 456" gives two items, and which 1 dials 456.
						builder.setItems(phoness,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// ACTION_CALL dials at once instead of opening the dialer.
										startActivity(new Intent(
												"android.intent.action.CALL",
												Uri.parse("tel:" + phoness[which])));
									}
								});
						builder.show();
					} catch (Exception e) {
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
