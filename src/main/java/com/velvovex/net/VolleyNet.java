package com.velvovex.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velvovex.util.Url;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向服务器发送请求: POST Url.URL + action, form field "data" = the JSON text; the reply object
 * reaches the handler as msg.obj. A failed request or an unreadable reply arrives as
 * {"result":0}, so the screen ends its wait as on any refusal.
 */
public class VolleyNet {

	public static void loadRequest(Context context, Handler handler, JSONObject data, int action) {
		loadRequestAction(context, handler, data, action, action);
	}

	public static void loadRequestAction(Context context, final Handler handler,
			final JSONObject data, int action, final int what) {
		StringRequest request = new StringRequest(Request.Method.POST, Url.URL + action,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							send(handler, what, new JSONObject(response));
						} catch (JSONException e) {
							send(handler, what, refused());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						send(handler, what, refused());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("data", data.toString());
				return params;
			}
		};
		// Every request carries its own data: none may be answered from the cache or merged with
		// another one to the same action.
		request.setShouldCache(false);
		RequestManager.getInstance().getRequestQueue().add(request);
	}

	private static JSONObject refused() {
		return new JSONObject(Collections.singletonMap("result", 0));
	}

	private static void send(Handler handler, int what, JSONObject obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
}
