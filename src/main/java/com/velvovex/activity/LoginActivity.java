/*
 * Login screen backed by the local SQLite database "qingniu". onCreate builds the views, then
 * createUserTable makes sure the user table exists. If that table already holds a phone and
 * password, it fills both fields and opens MainActivity once per process, gated by MyApp.flag. The
 * login button checks the input and posts phone and password through VolleyNet with the handler.
 * When the reply's result is 1, the handler saves the user with insertdata, replaces the address
 * rows with createAddrTable and opens MainActivity. The phone and password fields are set on click
 * and read by insertdata when the reply arrives.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.bluetoothkey.R;
import com.velvovex.db.DbHelper;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.Patern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {
	private EditText et_phone, et_password;
	private Button login;
	private TextView register, forgetPassword;
	private Handler handler;
	/**
	 * Last values submitted by the login button; insertdata stores these, not the current text of
	 * the fields.
	 */
	private String phone, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		init();
		createUserTable();
		MyApp.getInstance().addActivity(this);
	}

	/**
	 * 初始化控件
	 */
	private void init() {
		// Built on the UI thread, so replies are handled there; msg.obj is cast to the server's
		// JSONObject and its result field decides success.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				JSONObject obj = (JSONObject) msg.obj;
				try {
					if (1 == obj.getInt("result")) {
						// State is 1 when data has at least one entry, else 0. With an empty
						// array, insertdata's reads of entry 0 throw after phone and password are
						// set, so only those two columns and status are saved.
						insertdata(obj.getJSONArray("data").length() > 0 ? 1 : 0, ((JSONObject) msg.obj)
								.getJSONArray("data"));
						createAddrTable(((JSONObject) msg.obj)
								.getJSONArray("data"));
						// MainActivity starts on every successful reply, and this activity stays
						// on the back stack.
						startActivity(new Intent().setClass(LoginActivity.this,
								MainActivity.class));
					} else {
						Toast.makeText(LoginActivity.this, "登录失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		login = (Button) findViewById(R.id.bt_login);
		forgetPassword = (TextView) findViewById(R.id.tv_forget_password);
		register = (TextView) findViewById(R.id.tv_register);
		et_phone = (EditText) findViewById(R.id.et_user_name);
		et_password = (EditText) findViewById(R.id.et_password);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(LoginActivity.this,
						RegisterActivity.class));
			}
		});
		forgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(LoginActivity.this,
						FindPasswordActivity.class));
			}
		});
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phone = et_phone.getText().toString();
				password = et_password.getText().toString();
				// Checks run in order: empty fields, then the phone pattern via Patern.isMobileNO,
				// then a password of at least 6 characters. A request is sent only when all three
				// pass.
				if ("".equals(phone) || "".equals(password)) {
					Toast.makeText(LoginActivity.this, "用户名或密码为空",
							Toast.LENGTH_SHORT).show();
				} else {
					if (Patern.isMobileNO(phone)) {
						if (password.length() < 6) {
							Toast.makeText(LoginActivity.this, "密码小于六位数",
									Toast.LENGTH_SHORT).show();
						} else {
							JSONObject data = new JSONObject();
							try {
								data.put("phone", phone);
								data.put("password", password);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							VolleyNet.loadRequest(LoginActivity.this, handler,
									data, Action.LOGIN);

						}
					} else {
						Toast.makeText(LoginActivity.this, "请输入正确的手机号码",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * 创建本地的用户数据表
	 */
	private void createUserTable() {
		// Starting empty makes the length check below fail when the table has no rows.
		String phone = "";
		String pass = "";
		DbHelper dbHelper = new DbHelper(LoginActivity.this, "qingniu", null, 1);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Phone is the unique primary key; falg and status default to 0. The table is created here
		// because onCreate runs this before any insertdata.
		String sql = "create table if not exists user(phone varchar not null unique primary key,name varchar,password varchar not null ,img varchar,local_img varchar,falg int default 0,city varchar,area varchar,village varchar,building varchar,unit varchar,bluetooth_name varchar,card_num varchar,status int default 0)";
		db.execSQL(sql);
		Cursor cursor = db.query("user", new String[] { "phone", "password" },
				null, null, null, null, null);
		// Each row overwrites the previous values, so with several rows the last one read is used.
		while (cursor.moveToNext()) {
			phone = cursor.getString(cursor.getColumnIndex("phone"));
			pass = cursor.getString(cursor.getColumnIndex("password"));
		}
		cursor.close();
		if (phone.length() > 0 && pass.length() > 0) {
			et_phone.setText(phone);
			et_password.setText(pass);
			// MyApp.flag is static, so MainActivity is opened automatically at most once until
			// something resets it; later creations of this screen only prefill the fields.
			if (!MyApp.flag) {
				startActivity(new Intent().setClass(this, MainActivity.class));
			}
			MyApp.flag = true;
		}
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * 创建本地居住地址数据表
	 * 
	 * @param data
	 *            居住地址数组
	 */
	private void createAddrTable(JSONArray data) {
		// Opens its own helper on the same database name and version as the other methods, and
		// closes both at the end.
		DbHelper dbHelper = new DbHelper(LoginActivity.this, "qingniu", null, 1);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "create table if not exists addr(id int auto_increment primary key ,city varchar,area varchar,village varchar,building varchar,unit varchar,bluetooth_name varchar,card_num varchar)";
		db.execSQL(sql);
		String insertSql = "insert into addr(city,area,village,building,unit,bluetooth_name,card_num) values(?,?,?,?,?,?,?)";
		// Compiled once and rebound for each address; each bindString replaces the previous row's
		// value at that position.
		SQLiteStatement statement = db.compileStatement(insertSql);
		// Delete and inserts succeed or fail together. If any object lacks a key, getString throws
		// and setTransactionSuccessful is skipped. endTransaction then rolls back, keeping the
		// previous addresses.
		db.beginTransaction();
		try {
			// the addresses of this login replace those of the last one
			db.delete("addr", null, null);
			for (int i = 0; i < data.length(); i++) {
				statement
						.bindString(1, data.getJSONObject(i).getString("city"));
				statement
						.bindString(2, data.getJSONObject(i).getString("area"));
				statement.bindString(3, data.getJSONObject(i)
						.getString("village"));
				statement.bindString(4, data.getJSONObject(i)
						.getString("building"));
				statement
						.bindString(5, data.getJSONObject(i).getString("unit"));
				statement.bindString(6, data.getJSONObject(i)
						.getString("bluetooth_name"));
				statement
						.bindString(7, data.getJSONObject(i).getString("card_num"));
				statement.executeInsert();
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.endTransaction();
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * 插入本地数据库中登录用户
	 * 
	 * @param state
	 *            登录状态0未登录，1已登录
	 * @param data
	 *            登录用户所属居住地址信息
	 */
	private void insertdata(int state, JSONArray data) {
		DbHelper dbHelper = new DbHelper(LoginActivity.this, "qingniu", null, 1);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		// The existing row count chooses between updating and inserting.
		String sql = "select * from user";
		Cursor cursor = dbwrite.rawQuery(sql, null);
		// Columns come from this login's phone and password plus the first address object; later
		// address objects only reach the addr table.
		ContentValues cv = new ContentValues();
		try {
			cv.put("phone", phone);
			cv.put("password", password);
			cv.put("name", data.getJSONObject(0).getString("name"));
			cv.put("city", data.getJSONObject(0).getString("city"));
			cv.put("area", data.getJSONObject(0).getString("area"));
			cv.put("village", data.getJSONObject(0).getString("village"));
			cv.put("building", data.getJSONObject(0).getString("building"));
			cv.put("unit", data.getJSONObject(0).getString("unit"));
			cv.put("bluetooth_name", data.getJSONObject(0)
					.getString("bluetooth_name"));
			cv.put("card_num", data.getJSONObject(0).getString("card_num"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		// When rows exist, each one is updated by its old phone with this login's values, and
		// status is forced to 1 whatever state says. state only applies when the first row is
		// inserted.
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				cv.put("status", 1);
				String[] phone = { cursor.getString(cursor
						.getColumnIndex("phone")) };
				dbwrite.update("user", cv, "phone=?", phone);
			}
		} else {
			cv.put("status", state);
			dbwrite.insert("user", null, cv);

		}
		cursor.close();

		if (dbwrite != null) {
			dbwrite.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}

	}

}
