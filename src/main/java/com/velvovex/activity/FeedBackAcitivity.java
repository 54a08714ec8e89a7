/*
 * Lets the user send a feedback message together with a phone number. The send button checks that
 * both fields are filled and that the number passes Patern.isMobileNO, then posts them as tele and
 * content with Action.FEEDBACK. The handler reports the server's result and closes the screen on
 * success.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.Patern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈信息界面
 */
@SuppressLint("HandlerLeak")
public class FeedBackAcitivity extends Activity {

	private TextView tv_back ,tv_send;
	private EditText iv_content ,iv_phone;
	private Handler handler;
	private String content ,phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		init();
	}
	
	private void init()
	{
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				 // Every message is treated as the feedback reply because msg.what is not checked;
				 // a missing or non-JSON obj throws, and the catch below reports it as a failed
				 // submission.
				 JSONObject obj = (JSONObject)msg.obj;
				 try {
					if(obj.getInt("result") == 1)
					 {
						 Toast.makeText(FeedBackAcitivity.this, "提交成功", Toast.LENGTH_SHORT).show();
						 // Only a result of 1 closes the screen; any other value keeps the form
						 // open so the user can retry.
						 finish();
					 }
					 else
					 {
						 Toast.makeText(FeedBackAcitivity.this, "提交失败", Toast.LENGTH_SHORT).show();
					 }
				} catch (Exception e) {
					Toast.makeText(FeedBackAcitivity.this, "提交失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_send = (TextView)findViewById(R.id.tv_send);
		iv_content = (EditText)findViewById(R.id.et_content);
		iv_phone = (EditText)findViewById(R.id.et_phone);
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				content = iv_content.getText().toString();
				phone = iv_phone.getText().toString();
				// An empty phone or empty content is rejected before the number format is checked.
				if("".equals(phone) || "".equals(content))
				{
					Toast.makeText(FeedBackAcitivity.this, "内容或联系方式为空", Toast.LENGTH_SHORT).show();
					return;
				}
				else if(Patern.isMobileNO(phone))
				{
				   JSONObject data = new JSONObject();
				   try {
					data.put("tele", phone);
					data.put("content", content); 
					} catch (JSONException e) {
					e.printStackTrace();
				}
				   VolleyNet.loadRequest(FeedBackAcitivity.this, handler, data, Action.FEEDBACK);
				}
				else
				{
					Toast.makeText(FeedBackAcitivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					return ;
				}
			}
		});
	}
}
