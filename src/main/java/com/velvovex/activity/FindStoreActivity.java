/*
 * Searches stores by name. Tapping the find icon sends the typed text as store_name with
 * Action.FINDSTORE. The handler then fills the StoreAdapter list with the reply's data array, or
 * shows a toast when result is 0.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.adapter.StoreAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找商家
 */
@SuppressLint("HandlerLeak")
public class FindStoreActivity extends Activity {

	private TextView tv_back;
	private EditText et_store_name;
	private ImageView iv_find;
	private Handler handler;
	private ListView listview;
	private StoreAdapter adapter;
	private String content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_store);
		init();
		MyApp.getInstance().addActivity(this);
	}
	
	private void init()
	{
		tv_back = (TextView)findViewById(R.id.tv_back);
		et_store_name = (EditText)findViewById(R.id.et_store_name);
		iv_find = (ImageView)findViewById(R.id.iv_find);  
		listview = (ListView)findViewById(R.id.lv_find_store);
		adapter = new StoreAdapter(this);
		listview.setAdapter(adapter);
		// msg.what is not checked, so every message is read as a search reply.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Only result 0 counts as no match; any other value is read as success, and a
					// missing data array throws JSONException, which the catch prints.
					if(((JSONObject)msg.obj).getInt("result") == 0)
					{
						Toast.makeText(FindStoreActivity.this, "没有您要查找的数据", Toast.LENGTH_SHORT).show();
					}
					else
					{
						JSONArray data = ((JSONObject)msg.obj).getJSONArray("data");
						// Each search replaces the list contents rather than adding to them.
						adapter.setData(data);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		click();
	}
	
	private void click()
	{
		tv_back.setOnClickListener(new View.OnClickListener() {   
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_find.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				content = et_store_name.getText().toString();
				 // An empty query is refused without sending a request.
				 if("".equals(content))
				 {
					 Toast.makeText(FindStoreActivity.this, "搜索的内容为空", Toast.LENGTH_SHORT).show();
				 }
				 else
				 {
					 try {
						JSONObject postData = new JSONObject();
						postData.put("store_name", content);
						VolleyNet.loadRequest(FindStoreActivity.this, handler, postData, Action.FINDSTORE); 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				 }
			}
		});
	}
}
