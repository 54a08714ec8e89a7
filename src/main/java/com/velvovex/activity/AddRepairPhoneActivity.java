/*
 * Lets the user write text and pick photos, then posts them with the user's saved phone, name and
 * address in one JSON object. Picked photos come back through onActivityResult, are saved to files
 * and shown by PictureAdapter, whose trailing cell opens the picker. A message with what
 * ADDREPAIRPHONE counts as success: added() tells the listener, then the screen closes. Subclasses
 * change only layout(), action() and added().
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvovex.bluetoothkey.R;
import com.velvovex.net.Xutilnet;
import com.velvovex.util.Action;
import com.velvovex.util.GetPhone;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;
import com.velvovex.util.PublicWay;
import com.velvovex.util.SDCardUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 发表报修: text and up to PublicWay.num photos, sent with Xutilnet.postPhones.
 * AddNeighborHelpActivity posts to the forum the same way.
 */
@SuppressLint("HandlerLeak")
public class AddRepairPhoneActivity extends Activity {
	/**
	 * Request code for the gallery pick; onActivityResult acts only on this code.
	 */
	private static final int PICK_IMAGE = 1;

	public interface AddFinsh {
		void fnish();
	}

	/**
	 * Static, so one listener serves every instance; the last one set wins, and null means nobody
	 * is told.
	 */
	private static AddFinsh addFinsh;

	public static void setAddFinsh(AddFinsh finsh) {
		addFinsh = finsh;
	}

	private EditText et_content;
	/**
	 * Saved photo files in the order picked; nothing here removes one, so the grid and the post
	 * carry every pick.
	 */
	private final ArrayList<File> pictures = new ArrayList<File>();
	private PictureAdapter adapter;
	private Handler handler;

	protected int layout() {
		return R.layout.add_repair;
	}

	protected int action() {
		return Action.ADDREPAIR;
	}

	/** Tells the list that opened this screen to reload. */
	protected void added() {
		if (addFinsh != null) {
			addFinsh.fnish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout());
		et_content = (EditText) findViewById(R.id.et_content);
		GridView gridView = (GridView) findViewById(R.id.noScrollgridview);
		adapter = new PictureAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the trailing add cell, at index pictures.size(), opens the picker; a tap on
				// a photo does nothing, and once the limit is reached no cell has that index.
				if (position == pictures.size()) {
					startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE);
				}
			}
		});
		// Made in onCreate on the main thread, so its messages run there; any what other than
		// ADDREPAIRPHONE is ignored and the screen stays open.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Action.ADDREPAIRPHONE) {
					added();
					finish();
				}
			}
		};
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		MyApp.getInstance().addActivity(this);
	}

	private void send() {
		String content = et_content.getText().toString();
		// Whitespace-only text is refused, yet the untrimmed text is what gets sent.
		if (content.trim().isEmpty()) {
			Toast.makeText(this, "内容为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// Any exception while building the JSON or posting is only printed: the user sees no
		// message and the screen stays.
		try {
			GetPhone phone = new GetPhone();
			GetUser user = new GetUser();
			JSONObject obj = new JSONObject();
			obj.put("phone", phone.getPhone(this));
			obj.put("name", phone.getName(this));
			obj.put("city", user.getCity(this));
			obj.put("area", user.getArea(this));
			obj.put("village", user.getVillage(this));
			obj.put("building", user.getBuilding(this));
			obj.put("unit", user.getUnit(this));
			obj.put("content", content);
			// The picture list may be empty for a text-only post; action() supplies the code, so a
			// subclass sends its own.
			Xutilnet.postPhones(action(), pictures, this, obj, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without a URI is ignored, and a null from save below adds
		// nothing.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			File file = new SDCardUtil(this).save(data.getData());
			if (file != null) {
				pictures.add(file);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** The chosen photos, then a cell that adds one while fewer than PublicWay.num are chosen. */
	private class PictureAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// With a limit of 3: two photos give three cells, the last being the add cell; three
			// photos give three cells and no add cell.
			return pictures.size() < PublicWay.num ? pictures.size() + 1 : pictures.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(AddRepairPhoneActivity.this).inflate(R.layout.item_published_grida, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			if (position < pictures.size()) {
				// Decodes the saved file again each time the cell is bound; no bitmap is kept.
				image.setImageBitmap(BitmapFactory.decodeFile(pictures.get(position).getPath()));
			} else {
				image.setImageResource(R.drawable.icon_addpic_unfocused);
			}
			return convertView;
		}
	}
}
