/*
 * Stand-in for the SMS verification service (a sign-in service, not rebuilt). A code asked for a
 * phone is made at random and "sent" by printing it, the user's phone here; a submitted code is
 * checked against it. Every registered handler hears of each event on the main thread, after the
 * call has returned.
 */
package cn.smssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	public static final int RESULT_COMPLETE = -1;
	public static final int RESULT_ERROR = 0;

	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();
	private static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();

	public static void initSDK(Context context, String appKey, String appSecret, boolean readContact) {
	}

	public static void registerEventHandler(EventHandler handler) {
		handlers.add(handler);
	}

	public static void unregisterEventHandler(EventHandler handler) {
		handlers.remove(handler);
	}

	public static void getVerificationCode(String country, String phone) {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(country + phone, code);
		System.out.println("SMS to +" + country + " " + phone + ": verification code " + code);
		post(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		if (code != null && code.equals(codes.get(country + phone))) {
			codes.remove(country + phone);
			post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
		} else {
			post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("wrong verification code for " + phone));
		}
	}

	private static void post(final int event, final int result, final Object data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (EventHandler handler : handlers) {
					handler.afterEvent(event, result, data);
				}
			}
		});
	}
}
