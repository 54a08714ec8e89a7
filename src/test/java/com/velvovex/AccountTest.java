/*
 * Checks registration and password reset by SMS code. Each test drives the real screens through
 * Host's helpers, reads the code the server issued through smsCode, and waits on toasts or view
 * state before it asserts.
 */
package com.velvovex;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.velvovex.activity.FindPasswordActivity;
import com.velvovex.activity.FindPasswordNextActivity;
import com.velvovex.activity.LoginActivity;
import com.velvovex.activity.RegisterActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.util.GetPhone;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J3 register with an SMS code, J4 new password with an SMS code. */
public class AccountTest extends Host {
	@Test
	public void registerWithTheSmsCodeThenLogIn() {
		newUser();
		assertEquals(NEW_PHONE, new GetPhone().getPhone(app));
	}

	@Test
	public void wrongSmsCodeMakesNoAccount() {
		RegisterActivity register = fillRegister();
		// This always differs from the real code: if the issued code is "0000" the test types
		// "1111", otherwise it types "0000".
		String wrong = smsCode(NEW_PHONE).equals("0000") ? "1111" : "0000";
		type(register, R.id.et_code, wrong);
		click(register, R.id.bt_register);
		waitFor(() -> "验证码错误".equals(toast()));
		// The register screen stays open after a rejected code.
		assertFalse(register.isFinishing());
		// A later login as the new phone must still fail, which shows the rejected code created no
		// account.
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_user_name, NEW_PHONE);
		type(login, R.id.et_password, "abcdef");
		click(login, R.id.bt_login);
		waitFor(() -> "登录失败".equals(toast()));
	}

	@Test
	public void newPasswordWithTheSmsCode() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.tv_forget_password);
		FindPasswordActivity find = follow(FindPasswordActivity.class);
		type(find, R.id.et_phone, PHONE);
		click(find, R.id.bt_send);
		waitFor(() -> find.findViewById(R.id.bt_next).getVisibility() == View.VISIBLE);
		click(find, R.id.bt_next);
		FindPasswordNextActivity next = follow(FindPasswordNextActivity.class);
		type(next, R.id.et_code, smsCode(PHONE));
		type(next, R.id.et_password, "qwerty");
		type(next, R.id.et_password_ensure, "qwerty");
		click(next, R.id.bt_ensure);
		waitFor(() -> "密码修改成功".equals(toast()));
		// After the reset the old password is refused, and the final login with "qwerty" must
		// succeed.
		LoginActivity old = launch(LoginActivity.class);
		type(old, R.id.et_user_name, PHONE);
		type(old, R.id.et_password, PASSWORD);
		click(old, R.id.bt_login);
		waitFor(() -> "登录失败".equals(toast()));
		login(PHONE, "qwerty");
	}

	@Test
	public void closedSmsScreensHearNoMoreCodes() {
		for (Class<? extends Activity> screen : Arrays.asList(RegisterActivity.class, FindPasswordActivity.class,
				FindPasswordNextActivity.class)) {
			// Each SMS screen is taken through its whole lifecycle to destruction first. If a
			// destroyed screen still reacted to SMS events, it would raise a toast of its own and
			// the count below would be more than one.
			Robolectric.buildActivity(screen).setup().pause().stop().destroy();
		}
		RegisterActivity register = fillRegister();
		type(register, R.id.et_code, smsCode(NEW_PHONE).equals("0000") ? "1111" : "0000");
		click(register, R.id.bt_register);
		waitFor(() -> "验证码错误".equals(toast()));
		// Lets any late toasts arrive before they are counted.
		settle();
		// the open screen's own toast alone: no code sent, no second wrong code
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
