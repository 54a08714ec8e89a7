/*
 * Registers a user by phone number in two stages: an SMS code checked through SMSSDK, then a
 * register request sent through VolleyNet. The get-code button validates the inputs and asks
 * SMSSDK to send a code. eventHandler turns the SDK's callbacks into CODE, TRUECODE or FALSECODE
 * messages for handler, which updates the screen. The finish button validates again, submits the
 * typed code and stores phone and password in data. Only when SMSSDK confirms the code does
 * handler post data with Action.REGISTER, and the server's result closes the screen or shows a
 * failure. TimeCount unlocks the get-code button 120 seconds after a code is sent.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.Patern;

import org.json.JSONException;
import org.json.JSONObject;

// 注册
@SuppressLint("HandlerLeak")
public class RegisterActivity extends Activity
{
	private EditText et_phone;
	private EditText et_password;
	private EditText et_code;
	private EditText et_passworded;
	private Button bt_clickcode;
	private TextView tv_clickcode;
	private Button bt_finish_register;
	private TextView tv_back;

	private String phone;
	private String password;
	private String passworded;
	private String code;

	private ProgressDialog progressDialog = null;

	/**
	 * what values for handler, which also receives the server's Action.REGISTER reply and tells
	 * them apart by what.
	 */
	private final int CODE = 1;
	private final int TRUECODE = 2;
	private final int FALSECODE = 3;
	private final int TOO = 4;

	private Handler handler;
	private EventHandler eventHandler;
	private TimeCount time;

	/**
	 * Request body for registration; only "phone" and "password" are put here, and each finish
	 * click overwrites them.
	 */
	JSONObject data = new JSONObject();

	/**
	 * Counts successful code-submit events since the last finish click, so only the first of them
	 * starts registration.
	 */
	private int num = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		init();
		initShareSdk();
		MyApp.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops SMSSDK from calling back into this finished activity.
		SMSSDK.unregisterEventHandler(eventHandler);
	}

	private void initShareSdk()
	{
		// 初始化短信SDK
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET", true);
		eventHandler = new EventHandler()
		{
			public void afterEvent(int event, int result, Object data)
			{
				super.afterEvent(event, result, data);
				System.out.println(">>>>>>" + result + data + event);
				if (result == SMSSDK.RESULT_COMPLETE)
				{
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE)
					{
						// 此处调用注册接口
						num = num + 1;
						if (num == 1)
						{
							handler.sendEmptyMessage(TRUECODE);
						}
					}
					else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE)
					{
						// 短信验证码发送成功
						if (progressDialog != null)
						{
							progressDialog.dismiss();
						}
						// The countdown starts here, and the CODE message disables the get-code
						// button until TimeCount.onFinish unlocks it.
						time.start();
						handler.sendEmptyMessage(CODE);
					}

				}
				// A failed code submission re-enables the finish button through FALSECODE; any
				// other failing event only closes the progress dialog. On error the SDK's data is
				// treated as a Throwable.
				if (result == SMSSDK.RESULT_ERROR)
				{
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE)
					{
						handler.sendEmptyMessage(FALSECODE);
					}
					else
					{
						if (progressDialog != null)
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

	private void init()
	{
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				System.out.println(">>>>>>>>:" + msg.obj);
				// 发送验证码
				if (msg.what == CODE)
				{
					bt_clickcode.setBackgroundResource(R.drawable.shape_button_noclick);
					bt_clickcode.setClickable(false);
				}
				// 验证成功
				if (msg.what == TRUECODE)
				{
					// A length of 2 means the finish click stored both phone and password.
					if (2 == data.length())
					{
						VolleyNet.loadRequest(RegisterActivity.this, handler, data, Action.REGISTER);
					}
				}
				if (msg.what == FALSECODE)
				{
					Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
					bt_finish_register.setClickable(true);
				}
				if (msg.what == TOO)
				{
					Toast.makeText(RegisterActivity.this, "验证次数过多，12个小时后再认证",
							Toast.LENGTH_SHORT).show();
				}
				// web服务器消息
				if (msg.what == Action.REGISTER)
				{
					JSONObject in = (JSONObject) msg.obj;
					try
					{
						int result = in.getInt("result");
						// Only 1 counts as success; both outcomes make the finish button clickable
						// again.
						if (1 == result)
						{
							Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT)
									.show();
							finish();
							bt_finish_register.setClickable(true);
						}
						else
						{
							Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT)
									.show();
							bt_finish_register.setClickable(true);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		// 120000 ms in total with a tick every 1000 ms, so the wait text updates once a second.
		time = new TimeCount(120000, 1000);
		tv_back = (TextView) findViewById(R.id.tv_back);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		et_password = (EditText) findViewById(R.id.et_password);
		et_passworded = (EditText) findViewById(R.id.et_passworded);
		et_code = (EditText) findViewById(R.id.et_code);
		et_code.setInputType(InputType.TYPE_CLASS_PHONE);
		bt_clickcode = (Button) findViewById(R.id.bt_clickcode);
		tv_clickcode = (TextView) findViewById(R.id.tv_codetext);
		bt_finish_register = (Button) findViewById(R.id.bt_register);
		click();
	}

	private void click()
	{
		tv_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// 获取验证码
		bt_clickcode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				phone = et_phone.getText().toString();
				password = et_password.getText().toString();
				passworded = et_passworded.getText().toString();

				// Same checks as the finish button: phone and password not empty, phone accepted
				// by Patern.isMobileNO, password at least six characters and equal to the
				// confirmation. The code is then requested with country code "86".
				if ("".equals(phone) || "".equals(password))
				{
					Toast.makeText(RegisterActivity.this, "用户名或密码为空", Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					if (Patern.isMobileNO(phone))
					{
						if (password.length() >= 6)
						{
							if (password.equals(passworded))
							{
								SMSSDK.getVerificationCode("86", phone);
								progressDialog = ProgressDialog.show(RegisterActivity.this, "发送验证码",
										"正在发送短信验证码，请稍候......");
							}
							else
							{
								Toast.makeText(RegisterActivity.this, "密码不一致",
										Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(RegisterActivity.this, "密码小于六位数",
									Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(RegisterActivity.this, "请输入正确的手机号码",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// 点击完成注册
		bt_finish_register.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				phone = et_phone.getText().toString();
				password = et_password.getText().toString();
				passworded = et_passworded.getText().toString();
				code = et_code.getText().toString();
				if ("".equals(phone) || "".equals(password))
				{
					Toast.makeText(RegisterActivity.this, "用户名或密码为空", Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					if (Patern.isMobileNO(phone))
					{
						if (password.length() >= 6)
						{
							if (password.equals(passworded))
							{
								if ("".equals(code))
								{
									Toast.makeText(RegisterActivity.this, "验证码为空",
											Toast.LENGTH_SHORT).show();
								}
								else
								{
									// Locked until FALSECODE or the server's register reply makes
									// it clickable again.
									bt_finish_register.setClickable(false);
									SMSSDK.submitVerificationCode("86", phone, code);
								}
								// Runs whenever the passwords match, even when the code was empty
								// and nothing was submitted.
								num = 0;
								try
								{
									data.put("phone", phone);
									data.put("password", password);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								Toast.makeText(RegisterActivity.this, "密码不一致",
										Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(RegisterActivity.this, "密码小于六位数",
									Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(RegisterActivity.this, "请输入正确的手机号码",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Countdown for the get-code wait. Ticks show the remaining seconds, and onFinish restores the
	 * prompt, clickability and background of the get-code button.
	 */
	class TimeCount extends CountDownTimer
	{
		public TimeCount(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			tv_clickcode.setText("请点击获取验证码");
			bt_clickcode.setClickable(true);
			bt_clickcode.setBackgroundResource(R.drawable.select_button1);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// Integer division drops the fraction: 119500 ms left shows 119.
			tv_clickcode.setText("如果未收到验证码，请在" + millisUntilFinished / 1000 + "秒后重试");
		}
	}
}
