/*
 * Uploads files together with a JSON payload as multipart POST requests through xUtils, showing a
 * progress dialog while sending and a toast for the outcome. Both methods build the request the
 * same way: the JSON goes in a "data" body field, the files go in file fields, and the URL is
 * Url.URL followed by the action number. A successful avatar upload also updates the current
 * phone's row in the local user table. A repair post reports back to its caller through the given
 * Handler, whatever the result.
 */
package com.velvovex.net;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.velvovex.db.DbHelper;
import com.velvovex.util.Action;
import com.velvovex.util.GetPhone;
import com.velvovex.util.Url;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Xutilnet {
	/**
	 * 头像上传
	 *
	 * @param action
	 * @param file
	 * @param context
	 * @param obj
	 */
	public static void requestXutil(int action, File file,
			final Context context, JSONObject obj) {
		RequestParams params = new RequestParams();

		params.addBodyParameter("data", obj.toString());

		params.addBodyParameter("file", file);

		// The action number is appended as text: with action 12 the request goes to Url.URL
		// followed by "12".
		String url = Url.URL + action;

		// The constructor argument is the connection timeout in milliseconds, here 30 seconds.
		HttpUtils http = new HttpUtils(30000);
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					ProgressDialog progressdialog;

					@Override
					public void onStart() {
						progressdialog = ProgressDialog.show(context, "上传头像",
								"正在上传，请稍后");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						// A zero total is ignored. The dialog closes once the transferred count
						// reaches the total, which can happen before the server has answered and
						// onSuccess runs.
						if (total != 0) {
							if (total == current) {
								progressdialog.dismiss();
							}

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						progressdialog.dismiss();
						Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						String result = info.result;
						try {
							JSONObject json = new JSONObject(result);
							// Calling get(...).toString() makes a numeric 1 and a string "1"
							// compare alike. A missing "result" key throws JSONException and ends
							// in the failure toast below.
							String r = json.get("result").toString();

							if ("1".equals(r)) {
								// Only a result of "1" touches the local database.
								insertlocal(context);
								Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
						}

					}

				});
	}

	private static void insertlocal(Context context) {
		// Opens the database named "qingniu" at version 1 and sets the falg column to 0 on each
		// user row whose phone equals the number GetPhone returns for this device. If no row
		// matches, nothing changes.
		DbHelper helper = new DbHelper(context, "qingniu", null, 1);
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("falg", 0);
		String[] args = { new GetPhone().getPhone(context) };
		db.update("user", cv, "phone=?", args);
		if (db != null) {
			db.close();
		}
		if (helper != null) {
			helper.close();
		}
	}

	public static void postPhones(int action, ArrayList<File> picList,final Context context, JSONObject obj,
			final Handler handler) {
		RequestParams params = new RequestParams();

		params.addBodyParameter("data", obj.toString());
		// Each file gets its own field named by its position, so three pictures go as file0, file1
		// and file2. An empty list sends only the data field.
		for (int i = 0; i < picList.size(); i++) {
			params.addBodyParameter("file"+i, picList.get(i));
		}
		String url = Url.URL + action;

		HttpUtils http = new HttpUtils(30000);
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					ProgressDialog progressdialog;

					@Override
					public void onStart() {
						progressdialog = ProgressDialog.show(context,"", "正在发表报修");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						if (total != 0) {
							if (total == current) {
								progressdialog.dismiss();
							}

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						progressdialog.dismiss();
						Toast.makeText(context, "发表失败", Toast.LENGTH_SHORT).show();
						Message message=Message.obtain();
						// The caller receives Action.ADDREPAIRPHONE on failure as well as after
						// any server reply. The message therefore says only that the request is
						// over, not whether it worked.
						message.what=Action.ADDREPAIRPHONE;
						handler.sendMessage(message);
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						String result = info.result;
						try {
							JSONObject json = new JSONObject(result);
							String r = json.get("result").toString();

							if ("1".equals(r)) {
								Toast.makeText(context, "发表成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "发表失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, "发表失败", Toast.LENGTH_SHORT).show();
						}
						// Sent after the toast whether the result was "1", something else, or
						// unreadable JSON.
						Message message=Message.obtain();
						message.what=Action.ADDREPAIRPHONE;
						handler.sendMessage(message);
					}

				});
	}


}
