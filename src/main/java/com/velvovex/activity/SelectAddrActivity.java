/*
 * Lets the user pick one of the addresses linked to their phone number, then passes the choice to
 * the registered Select callback and saves it into the local user record. The full list fetched
 * from the server is kept in AddrData, while showData holds what the list currently shows, so a
 * tap at a given position reads from the same array the adapter was given. Typing in the search
 * box rebuilds showData from AddrData by substring match, and the fetch reply resets both to the
 * server list.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvovex.adapter.SelectAddrAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.db.DbHelper;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetPhone;
import com.velvovex.util.GetUser;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SelectAddrActivity extends Activity {
	private ListView lv_addr;
	private Handler handler;
	private SelectAddrAdapter adapter;
	private ImageView tv_back;
	private String phone;
	/**
	 * Full server list; the filter always searches this array, never the filtered view.
	 */
	private JSONArray AddrData = new JSONArray();
	/** 列表当前显示的地址 */
	private JSONArray showData = new JSONArray();

	public interface Select {
		void select(String city, String area, String village, String building, String unit);
	}

	/** 查询地址回调 */
	public static Select select;
	private EditText et_find;

	public static Select getSelect() {
		return select;
	}

	public static void setSelect(Select select) {
		SelectAddrActivity.select = select;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_addr);
		init();
		postData();
	}

	private void init() {
		et_find = (EditText) findViewById(R.id.et_content);
		phone = new GetPhone().getPhone(this);
		tv_back = (ImageView) findViewById(R.id.iv_back);
		lv_addr = (ListView) findViewById(R.id.lv_addr);
		adapter = new SelectAddrAdapter(this);
		lv_addr.setAdapter(adapter);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Every message is treated as the VILLAGELIST reply, because the message code
					// is not checked.
					JSONObject reservice = ((JSONObject) msg.obj);
					if (reservice.getInt("result") == 0) {
						Toast.makeText(SelectAddrActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
					} else {
						JSONArray addr = reservice.getJSONArray("data");
						AddrData = addr;
						// Both fields refer to the same array until the first filter replaces
						// showData with a new one.
						showData = addr;
						adapter.setData(addr);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		};
		lv_addr.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Reads by position from showData, which matches the adapter's rows whether or
					// not a filter is active.
					select.select(showData.getJSONObject(position).getString("city"),
							showData.getJSONObject(position).getString("area"),
							showData.getJSONObject(position).getString("village"),
							showData.getJSONObject(position).getString("building"),
							showData.getJSONObject(position).getString("unit"));
					updateVillage(showData.getJSONObject(position));

				} catch (Exception e) {
					e.printStackTrace();
				}
				// The screen closes even if reading the row or saving it failed.
				finish();
			}
		});
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_find.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// An empty query matches every row, because String.contains of an empty string
					// is true, so clearing the box shows the whole list again as copies.
					String content=s.toString();
					JSONArray filteredData=new JSONArray();
					for (int i = 0; i < AddrData.length(); i++) {
						// A row is kept when any of its five address fields contains the typed
						// text, case-sensitively; for example, typing 3 keeps a row whose building
						// or unit contains a 3.
						if(AddrData.getJSONObject(i).getString("city").contains(content)
								||AddrData.getJSONObject(i).getString("area").contains(content)
								||AddrData.getJSONObject(i).getString("village").contains(content)
								||AddrData.getJSONObject(i).getString("building").contains(content)||AddrData.getJSONObject(i).getString("unit").contains(content)){
							JSONObject address=new JSONObject();
							address.put("city", AddrData.getJSONObject(i).getString("city"));
							address.put("area", AddrData.getJSONObject(i).getString("area"));
							address.put("village", AddrData.getJSONObject(i).getString("village"));
							address.put("building", AddrData.getJSONObject(i).getString("building"));
							address.put("unit", AddrData.getJSONObject(i).getString("unit"));
							// opt returns null for an absent key, and JSONObject.put with null
							// removes the key, so the copy lacks bluetooth_name or card_num
							// whenever the source did.
							address.put("bluetooth_name", AddrData.getJSONObject(i).opt("bluetooth_name"));
							address.put("card_num", AddrData.getJSONObject(i).opt("card_num"));
							filteredData.put(address);
						}
					}
					showData = filteredData;
					adapter.setData(filteredData);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void postData() {
		try {
			JSONObject data = new JSONObject();
			data.put("phone", phone);
			VolleyNet.loadRequest(this, handler, data, Action.VILLAGELIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateVillage(JSONObject data) {
		// Opens the local database through DbHelper with version 1 for a single update, and both
		// are closed afterwards.
		final DbHelper dbHelper = new DbHelper(this, "qingniu", null, 1);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			cv.put("city", data.getString("city"));
			cv.put("area", data.getString("area"));
			cv.put("village", data.getString("village"));
			cv.put("building", data.getString("building"));
			cv.put("unit", data.getString("unit"));
			// getString throws when a key is absent, and the catch then skips the whole update.
			cv.put("bluetooth_name", data.getString("bluetooth_name"));
			cv.put("card_num", data.getString("card_num"));
			// Writes the chosen address over the user row that matches the stored phone, with
			// status set to 0.
			cv.put("status", 0);
			String[] phones = { new GetUser().getPhone(SelectAddrActivity.this) };
			dbwrite.update("user", cv, "phone=?", phones);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (dbwrite != null) {
			dbwrite.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
}
