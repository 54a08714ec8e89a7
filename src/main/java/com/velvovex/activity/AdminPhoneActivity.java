/*
 * Looks up the property-management phone for the user's city, area and village, shows it, and
 * offers a popup that calls it. onCreate inflates the popup's layout first; init reads the user's
 * location, sends the request and wires the clicks; initcallphone then binds the views inside the
 * popup. The handler fills both the main phone text and the popup's number text from the reply. It
 * also stores the number in phone, which gates both the popup and the call.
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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;

import org.json.JSONObject;

@SuppressLint({"HandlerLeak", "ClickableViewAccessibility", "InflateParams"})
public class AdminPhoneActivity extends Activity
{
	private TextView tv_back ;
	private TextView tv_village;
	private TextView tv_cancel;
	private TextView tv_call;
	private TextView tv_phone_text;
	private TextView tv_phone;
	private ImageView bt_call ;
	private String city;
	private String area;
	private String village ;
	private Handler handler ;
	// Stays null until a reply with a nonzero result arrives; the call icon does nothing while it
	// is null.
	private String phone=null ;
	private PopupWindow popupwindow ;
	// Popup content inflated once in onCreate and reused by every PopupWindow built in the call
	// icon's click handler.
	private View view=null ;
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_phone);
		// Must come before initcallphone, which looks up the popup's views inside this layout.
		view=LayoutInflater.from(this).inflate(R.layout.call_phone, null);
		init();
		initcallphone();
		MyApp.getInstance().addActivity(this);
	}
	private void init()
	{
		city =   new GetUser().getCity(this);
		area =   new GetUser().getArea(this);
		village = new GetUser().getVillage(this);
		tv_back  = (TextView)findViewById(R.id.tv_back);
		tv_village = (TextView)findViewById(R.id.tv_village);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		bt_call = (ImageView) findViewById(R.id.iv_phone);
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				try
				{
					// A result of 0 means no number on record; any other value is read as success,
					// and the first entry of data supplies tele.
					if( ( (JSONObject)msg.obj).getInt("result") == 0 )
					{
						tv_phone.setText(village+"暂无物业电话");
					}else
					{
						phone= ((JSONObject) msg.obj).getJSONArray("data").getJSONObject(0).getString("tele") ;
						tv_phone_text.setText(phone);
						tv_phone.setText(((JSONObject) msg.obj).getJSONArray("data").getJSONObject(0).getString("tele"));
					}
				} catch (Exception e)
				{
					 e.printStackTrace();
				}
			}
		};
		tv_village.setText(village);
		postdata();
		setClick();
	}
	private void setClick()
	{
		tv_back.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
				
			}
		});
		bt_call.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if( phone != null)
				{
					// A new 400 by 200 pixel focusable window each time, since the dismiss
					// listener clears the reference.
					popupwindow = new PopupWindow(view, 400, 200, true);
					popupwindow.setTouchable(true);
					popupwindow.setOnDismissListener(new PopupWindow.OnDismissListener()
					{
						
						@Override
						public void onDismiss()
						{
							popupwindow = null ;
							
						}
					});
					popupwindow.showAtLocation(v, Gravity.CENTER, 0, 0);
				}
			}
		});
	}
	
	// Sends city, area and village as a JSON body under Action.PROPERTYTELE; the reply is read by
	// the handler built in init.
	private void postdata()
	{
		try
		{
			JSONObject data =new JSONObject();
			data.put("city", city);
			data.put("area", area);
			data.put("village", village);
			VolleyNet.loadRequest(this, handler, data, Action.PROPERTYTELE);
		} catch (Exception e)
		{
			  e.printStackTrace();
		}
	}
	private void initcallphone()
	{
		tv_phone_text = (TextView) view.findViewById(R.id.tv_phone_num);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_call = (TextView) view.findViewById(R.id.tv_call);
		tv_phone_text.setText(phone);
		tv_cancel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				popupwindow.dismiss();
				
			}
		});
		tv_call.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// ACTION_CALL places the call directly rather than opening the dialer, once the
				// property's number has come.
				if (phone != null)
				{
					startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone)));
				}
				popupwindow.dismiss();
				
			}
		});
		// Touches that reach the popup's root view close it; returning false leaves the event
		// unconsumed.
		view.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(  popupwindow != null && popupwindow.isShowing() )
				{
					popupwindow.dismiss();
					popupwindow=null;
				}
				return false;
			}
		});
	
	}
}
