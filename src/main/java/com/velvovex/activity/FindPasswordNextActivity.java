/*
 * Second step of password recovery: the user enters the SMS code and a new password twice, and the
 * code is submitted to SMSSDK for the phone number passed in by the first step. Only when SMSSDK
 * reports success is the new password sent to the server with Action.FINDPASS. One Handler carries
 * both the SMS outcome, as TRUECODE or FALSECODE posted from the event callback, and the server's
 * FINDPASS reply. init runs before initShareSdk because the callback posts to handler, and the
 * callback is unregistered in onDestroy.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.velvovex.bluetoothkey.R;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码第二界面
 */
@SuppressLint("HandlerLeak")
public class FindPasswordNextActivity extends Activity{
	
	private TextView tv_back ;
	private EditText et_code ,et_password, et_passworded;
	private Button bt_ensure ;
	private Handler handler ;
	private EventHandler eventHandler;
	private String password ,code ,phone ,passworded;
	/**
	 * Message codes posted by the SMS callback; the handler tells them apart from the FINDPASS
	 * reply by msg.what, so they must stay distinct from Action.FINDPASS.
	 */
	private final int TRUECODE = 2;
	private final int FALSECODE = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password_next);
		init();
		initShareSdk();
		MyApp.getInstance().addActivity(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SMSSDK.unregisterEventHandler(eventHandler);
	}
	 private void initShareSdk()
	    {
	    	SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET", true); 
	      	eventHandler = new EventHandler()
	      	{
		  		@Override
				public void afterEvent(int event, int result, Object data) {
		  			super.afterEvent(event, result, data);
		  			if(result == SMSSDK.RESULT_COMPLETE)
		  			{
		  				if(event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE)//验证成功
		  				{
		  					handler.sendEmptyMessage(TRUECODE);
		  				} 
		  			}
		  			else{
		  				//验证失败
		  				if(event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE)
		  				{
		  					// A failed code submission posts FALSECODE, which shows the wrong-code
		  					// toast.
		  					handler.sendEmptyMessage(FALSECODE);
		  				}
		  				 ((Throwable) data).printStackTrace();	
		  			  }	
		  	    }
	      	};
	      	SMSSDK.registerEventHandler(eventHandler);
	      }
	private void init()
	{
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == TRUECODE)
				{
					// phone and password hold the values captured at the last confirm click and
					// are sent only after the code was accepted.
					JSONObject data = new JSONObject();
					try {
						data.put("phone", phone);
						data.put("password", password);
						VolleyNet.loadRequest(FindPasswordNextActivity.this, handler, data, Action.FINDPASS);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(msg.what == FALSECODE)
				{
					Toast.makeText(FindPasswordNextActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
				}
				if(msg.what == Action.FINDPASS)
				{
					JSONObject obj = (JSONObject)msg.obj;
					try {
						// A result of 1 means the password was changed; the screen stays open
						// either way.
						if(1 == obj.getInt("result"))
						{
							Toast.makeText(FindPasswordNextActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(FindPasswordNextActivity.this, "密码修改失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		tv_back = (TextView)findViewById(R.id.back);
		et_code = (EditText)findViewById(R.id.et_code);
		// 设置输入类型，不让输入字母
		et_code.setInputType(InputType.TYPE_CLASS_PHONE);
		et_password = (EditText)findViewById(R.id.et_password);
		et_passworded = (EditText)findViewById(R.id.et_password_ensure);
		bt_ensure = (Button)findViewById(R.id.bt_ensure);
		bt_ensure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taken from the extra that FindPasswordActivity puts under the key phone.
				phone = getIntent().getStringExtra("phone");
				password = et_password.getText().toString();
				passworded = et_passworded.getText().toString();
				code = et_code.getText().toString();
				// Checks run in order and stop at the first failure: empty password, fewer than 6
				// characters (for example abc12), mismatch with the confirmation, then empty code.
				if("".equals(password))
				{
					Toast.makeText(FindPasswordNextActivity.this, "用户名或密码为空", Toast.LENGTH_SHORT).show();
				}
				else if(password.length() < 6)
				{
					Toast.makeText(FindPasswordNextActivity.this, "密码小于六位数", Toast.LENGTH_SHORT).show();
				}
				else if(!password.equals(passworded))
				{
					Toast.makeText(FindPasswordNextActivity.this, "密码不一致", Toast.LENGTH_SHORT).show();
				}
				else if("".equals(code))
				{
					Toast.makeText(FindPasswordNextActivity.this, "验证码为空", Toast.LENGTH_SHORT).show();
				}
				else
				{
				  // Only the code is submitted here; the password is sent later from the handler,
				  // once SMSSDK reports the code correct.
				  SMSSDK.submitVerificationCode( "86", phone,code);
				}
			}
		});
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
