/*
 * Shows one notice passed in through the intent extras "title", "time" and "content", and offers
 * to call the property phone number fetched for the user's city, area and village. In onCreate,
 * init reads the extras and location and builds handler, then postdata sends the location with
 * Action.PROPERTYTELE, passing handler to receive the reply. The reply fills phone_num and the
 * popup's number text, or shows a toast when none exists. The popup layout is inflated once before
 * initcallphone wires its buttons, and each phone-icon tap wraps that same view in a new
 * PopupWindow.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;

import org.json.JSONObject;

// 通知详情界面
@SuppressLint({ "ClickableViewAccessibility", "InflateParams", "HandlerLeak" })
public class NoticeDetailActivity extends Activity
{
	private ImageView tv_back;
	private TextView tv_title;
	private TextView tv_time;
	private TextView tv_content;

	private String title;
	private String time;
	private String content;

	private String city;
	private String area;
	private String village;

	private ImageView iv_phone;
	private String phone_num = null;
	private Handler handler;
	private PopupWindow popupwindow;
	private TextView tv_phone_text;
	private TextView tv_cancel;
	private TextView tv_call;
	private View view = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_detail);
		// Inflated once and shared by every PopupWindow built in setonclick, so initcallphone can
		// find and wire its buttons before any popup exists.
		view = LayoutInflater.from(this).inflate(R.layout.call_phone, null);
		init();
		postdata();
		initcallphone();
		MyApp.getInstance().addActivity(this);
	}

	private void init()
	{
		city = new GetUser().getCity(this);
		area = new GetUser().getArea(this);
		village = new GetUser().getVillage(this);
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		time = intent.getStringExtra("time");
		content = intent.getStringExtra("content");

		tv_back = (ImageView) findViewById(R.id.iv_back);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_title.setText("【温馨提示】   " + title);
		// Shows only the first 19 characters of the time extra; a shorter string makes substring
		// throw.
		tv_time.setText(time.substring(0, 19));
		tv_content.setText(content);
		// 服务器返回-物业电话
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				try
				{
					// A result of 0 means no number is on record; any other value takes "tele"
					// from the first element of the data array.
					int result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0)
					{
						Toast.makeText(NoticeDetailActivity.this, "暂无物业电话", Toast.LENGTH_SHORT)
								.show();
					}
					else
					{
						// phone_num stays null until this succeeds, and the call button checks it
						// before dialing.
						phone_num = ((JSONObject) msg.obj).getJSONArray("data").getJSONObject(0)
								.getString("tele");
						tv_phone_text.setText(phone_num);
					}
				}
				catch (Exception e)
				{
					// Parse errors are only logged, so phone_num and the popup text keep their
					// previous values.
					e.printStackTrace();
				}
			};
		};
		setonclick();
	}

	private void setonclick()
	{
		tv_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// 打电话
		iv_phone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new window is created on every tap; the dismiss listener clears the field so
				// the touch listener in initcallphone sees no open popup.
				popupwindow = new PopupWindow(NoticeDetailActivity.this);
				popupwindow.setWidth(500);
				popupwindow.setOutsideTouchable(true);
				popupwindow.setTouchable(true);
				popupwindow.setHeight(LayoutParams.WRAP_CONTENT);
				popupwindow.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.openpopshape));
				popupwindow.setContentView(view);
				popupwindow.setOnDismissListener(new OnDismissListener()
				{
					@Override
					public void onDismiss()
					{
						popupwindow = null;
					}
				});
				popupwindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			}
		});
	}

	private void initcallphone()
	{
		tv_phone_text = (TextView) view.findViewById(R.id.tv_phone_num);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_call = (TextView) view.findViewById(R.id.tv_call);
		tv_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This button exists only inside the popup view, so popupwindow is set while it
				// can be clicked.
				popupwindow.dismiss();
			}
		});
		tv_call.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (phone_num != null)
				{
					// ACTION_CALL places the call directly; when no number arrived nothing is
					// dialed, but the popup still closes.
					startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_num)));
				}
				popupwindow.dismiss();
			}
		});
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A touch on the popup content closes it, and returning false leaves the event
				// unconsumed.
				if (popupwindow != null && popupwindow.isShowing())
				{
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
		});
	}

	// 向服务器发送请求
	private void postdata()
	{
		// The request body carries the stored city, area and village; the reply is delivered to
		// handler.
		JSONObject phoneData = new JSONObject();
		try
		{
			phoneData.put("city", city);
			phoneData.put("area", area);
			phoneData.put("village", village);
			VolleyNet.loadRequest(this, handler, phoneData, Action.PROPERTYTELE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
