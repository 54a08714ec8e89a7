/*
 * First step of password recovery: the user enters a phone number, the SMSSDK sends it a
 * verification code, and the Next button passes that number on to FindPasswordNextActivity, where
 * the code is checked. onCreate runs init before initShareSdk because the SMS event callback uses
 * handler and counttime, which init creates. The callback is registered in initShareSdk and
 * unregistered in onDestroy. A successful code request dismisses the progress dialog, starts a
 * two-minute countdown on the send button and posts CODE. The handler turns CODE into showing Next
 * and disabling send until the countdown ends.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.velvovex.util.MyApp;
import com.velvovex.util.Patern;

/**
 * 找回密码界面
 */
@SuppressLint("HandlerLeak")
public class FindPasswordActivity extends Activity {

	private TextView back;
	private Handler handler;
	private EventHandler eventHandler;
	private Button bt_send, bt_next;
	private EditText et_phone;
	private CountTime counttime;
	private static final int CODE = 1;
	private static final int TRUECODE = 2;
	private static final int FALSECODE = 2;
    private String phone;
    /**
     * Set only after a send click, so the SMS callback checks it for null before dismissing it.
     */
    private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpassword);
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
      	// The callback tells success from failure by result; on failure, data is cast to Throwable
      	// and its trace is printed.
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
	  				else if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE)//获取验证码成功
	  			    {
                        if(progressDialog != null)
                        {
                        	 progressDialog.dismiss();
                        }
	  			    	// Starts the 120-second lockout that CountTime shows on the send button.
	  			    	counttime.start();
	  			    	handler.sendEmptyMessage(CODE);
	  			    }
	  			}
	  			else{
	  				//验证失败
	  				if(event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE)
	  				{
	  					handler.sendEmptyMessage(TRUECODE);
	  				} 
      				else{
      					if(progressDialog != null)
                        {
                        	 progressDialog.dismiss();
                        }
      				}
	  				 ((Throwable) data).printStackTrace();	
	  			  }	
	  	    }
      	};
      	SMSSDK.registerEventHandler(eventHandler);
      }
	
	// 初始化控件
	private void init() {
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only CODE is acted on here; any other message is ignored.
				if(msg.what == CODE)
				{
					bt_next.setVisibility(View.VISIBLE);
				   bt_send.setClickable(false);
				   bt_send.setBackgroundResource(R.drawable.shape_button_noclick);
				   Toast.makeText(FindPasswordActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		// 120000 ms in 1000 ms steps gives about 120 ticks, one per second, before onFinish
		// re-enables the button.
		counttime = new CountTime(120000,1000);
		et_phone = (EditText) findViewById(R.id.et_phone);
		// 设置输入类型，不让输入字母
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		bt_send = (Button) findViewById(R.id.bt_send);
		bt_next = (Button) findViewById(R.id.bt_next);
		back = (TextView) findViewById(R.id.back);
		click();
	}

	private void click() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bt_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phone = et_phone.getText().toString();
				// An empty number is refused before the format test; only a number passing
				// Patern.isMobileNO triggers an SMS.
				if("".equals(phone))
				{
					Toast.makeText(FindPasswordActivity.this, "用户名或密码为空", Toast.LENGTH_SHORT).show();
				}
				else if(Patern.isMobileNO(phone))
				{
					// 86 is the country calling code the SMS request is sent with.
					SMSSDK.getVerificationCode("86", phone);
					progressDialog = ProgressDialog.show(FindPasswordActivity.this, "发送验证码", "正在发送短信验证码，请稍候......");
				}
				else if(!Patern.isMobileNO(phone))
				{
					Toast.makeText(FindPasswordActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}	
			}
		});
		bt_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent();
				 // The next screen reads this extra to submit the code for the same number.
				 intent.putExtra("phone", phone);
				 intent.setClass(FindPasswordActivity.this, FindPasswordNextActivity.class);
				 startActivity(intent);
			}
		});
	}
	class CountTime extends CountDownTimer{

		public CountTime(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			bt_send.setText("发送");
			bt_send.setClickable(true);
			bt_send.setBackgroundResource(R.drawable.select_button1);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left; for example, 119500 ms gives 119.
			bt_send.setText(millisUntilFinished/1000+"秒后重试");
		}
		
	}
}
