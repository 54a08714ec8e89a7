/*
 * Tests the first-run guide and the login screen. It checks that the guide is shown once and then
 * skipped, and that a login keeps the user's data and logs in again by itself on the next start.
 * It also checks that a repeated login does not duplicate addresses, and that a bad phone, a short
 * password and a wrong password are refused.
 */
package com.velvovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.velvovex.activity.LeadActivity;
import com.velvovex.activity.LoginActivity;
import com.velvovex.activity.MainActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.util.GetPhone;

import org.junit.Test;

/** J1 first-run guide, J2 log in and auto-login. */
public class LoginTest extends Host {

	@Test
	public void firstRunShowsGuideThenLogin() {
		LeadActivity lead = launch(LeadActivity.class);
		ViewPager pager = (ViewPager) lead.findViewById(R.id.vp_lead);
		View now = lead.findViewById(R.id.now_click);
		// Four guide pages; the start button shows only on the last one, index 3.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, now.getVisibility());
		pager.setCurrentItem(3);
		idle();
		assertEquals(View.VISIBLE, now.getVisibility());
		click(now);
		follow(LoginActivity.class);
		assertTrue(lead.isFinishing());
		// the next start goes straight to the login screen
		LeadActivity again = launch(LeadActivity.class);
		// On the second start the guide closes itself at once.
		assertTrue(again.isFinishing());
		follow(LoginActivity.class);
	}

	@Test
	public void loginKeepsUserAndLogsInAgainByItself() {
		login(PHONE, PASSWORD);
		GetPhone user = new GetPhone();
		assertEquals("阳光花园", user.getVillage(app));
		assertEquals("A100B1", user.getBluetooth_name(app));
		assertEquals("张三", user.getName(app));
		LoginActivity again = launch(LoginActivity.class);
		// The kept phone is filled in, and the main screen starts without a click.
		assertEquals(PHONE, text(again.getWindow().getDecorView(), R.id.et_user_name));
		follow(MainActivity.class);
	}

	@Test
	public void loggingInAgainKeepsOneCopyOfEachAddress() {
		login(PHONE, PASSWORD);
		MainActivity main = login(PHONE, PASSWORD);
		click(main, R.id.frame_comunity);
		click(main, R.id.tv_spinner_text);
		ListView villages = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_village_list);
		// Two villages after two logins, the same as after one.
		assertEquals(2, villages.getAdapter().getCount());
	}

	@Test
	public void loginRefusals() {
		LoginActivity login = launch(LoginActivity.class);
		// This number and the 5-character password are refused with no request, so there is no
		// wait; only the wrong password needs the server's reply.
		type(login, R.id.et_user_name, "23800138000");
		type(login, R.id.et_password, PASSWORD);
		click(login, R.id.bt_login);
		assertEquals("请输入正确的手机号码", toast());
		type(login, R.id.et_user_name, PHONE);
		type(login, R.id.et_password, "12345");
		click(login, R.id.bt_login);
		assertEquals("密码小于六位数", toast());
		type(login, R.id.et_password, "654321");
		click(login, R.id.bt_login);
		waitFor(() -> "登录失败".equals(toast()));
		// A failed login keeps no phone.
		assertNull(new GetPhone().getPhone(app));
	}
}
