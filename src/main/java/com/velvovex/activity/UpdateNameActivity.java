/*
 * Lets the user change their name. The field is prefilled from GetPhone, and the confirm button
 * sends the text with the phone as UPDATEUSERNAME. On a successful reply the handler notifies the
 * static updateSuccess listener, writes the name to the local user table and closes the screen.
 * The text sent is kept in tele, so the handler and updatename use the same value.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.bluetoothkey.R;
import com.velvovex.db.DbHelper;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetPhone;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class UpdateNameActivity extends Activity {

	private ImageView iv_back;
	private EditText et_phone;
	private TextView tv_yes;
	private String phone;
	/**
	 * Set on each confirm tap and read when the reply arrives. A second tap before the reply
	 * replaces it.
	 */
	private String tele;
	private Handler handler;
	/**
	 * Static, so every instance shares it. The handler calls it without a null check, so it must
	 * be set before a successful reply arrives. Otherwise the catch skips the rest of that branch.
	 */
	public static UpdateSuccess updateSuccess;

	public static UpdateSuccess getUpdateSuccess() {
		return updateSuccess;
	}

	public static void setUpdateSuccess(UpdateSuccess updateSuccess) {
		UpdateNameActivity.updateSuccess = updateSuccess;
	}

	public interface UpdateSuccess {
		public void success(String name);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_name);
		init();
	}

	private void init() {
		phone = new GetPhone().getPhone(UpdateNameActivity.this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		et_phone = (EditText) findViewById(R.id.et_phones);
		tv_yes = (TextView) findViewById(R.id.tv_yes);
		et_phone.setText(new GetPhone().getName(UpdateNameActivity.this));
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					JSONObject reservice = (JSONObject) msg.obj;
					// Only the UPDATEUSERNAME reply to the rename request is handled.
					if (msg.what == Action.UPDATEUSERNAME) {
						// Only a result of 0 counts as failure. Any other value takes the success
						// branch.
						if (reservice.getInt("result") == 0) {
							Toast.makeText(UpdateNameActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(UpdateNameActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							updateSuccess.success(tele);
							updatename();
							UpdateNameActivity.this.finish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tele = et_phone.getText().toString();
				// Empty text is rejected before any request is sent. Text made only of spaces
				// still passes.
				if (TextUtils.isEmpty(tele)) {
					Toast.makeText(UpdateNameActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject data = new JSONObject();
						data.put("phone", phone);
						data.put("user_name", tele);
						VolleyNet.loadRequest(UpdateNameActivity.this, handler, data, Action.UPDATEUSERNAME);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void updatename() {
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, 1);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", tele);
		String[] phones = { phone };
		// Only the row whose phone matches the one read in init is changed. If no row matches, the
		// table is left as it is.
		dbwrite.update("user", cv, "phone=?", phones);
		if (dbwrite != null) {
			dbwrite.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

}
