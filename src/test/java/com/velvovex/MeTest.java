/*
 * Tests the me tab: uploading an avatar and downloading it on the next start, changing the
 * nickname, the village and address pickers and how they move the door data, the property phone
 * screen, and the about, feedback and guide screens. Most tests start from meTab and walk into a
 * screen with click and follow. Two tests change the server itself: one stops it before an upload,
 * and the other edits its private data by reflection before the village list is fetched.
 */
package com.velvovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velvovex.activity.AboutusActivity;
import com.velvovex.activity.AdminPhoneActivity;
import com.velvovex.activity.FeedBackAcitivity;
import com.velvovex.activity.GuidePageActivity;
import com.velvovex.activity.MainActivity;
import com.velvovex.activity.SelectAddrActivity;
import com.velvovex.activity.SelectVillageActivity;
import com.velvovex.activity.UpdateNameActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.db.DbHelper;
import com.velvovex.service.DownloadService;
import com.velvovex.sortlistview.SideBar;
import com.velvovex.util.GetPhone;
import com.velvovex.util.SDCardUtil;

import estate.EstateServer;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J7 avatar, J17 me tab and nickname, J18 choose an address, J19 property phone, J20 about. */
public class MeTest extends Host {

	private MainActivity meTab() {
		// Logs in with the fixed account and opens the me tab.
		MainActivity main = login(PHONE, PASSWORD);
		click(main, R.id.frame_me);
		return main;
	}

	@Test
	public void avatarIsUploadedThenFetchedAndDownloaded() throws Exception {
		MainActivity main = meTab();
		// No service has been started yet, so the one found below comes from the next start.
		assertNull(shadowOf(app).getNextStartedService());
		click(main, R.id.iv_user_img);
		// Answers the picker that the avatar click opened with a picture, as if the user had
		// chosen it.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(CommunityTest.picture("avatar")));
		waitFor(() -> "上传成功".equals(toast()));
		// the next start asks for the avatar and downloads it
		main = launch(MainActivity.class);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent download = shadowOf(app).getNextStartedService();
		// The address replaces everything from "/KeyLess" on with "/pictures/", so ".../KeyLess/x"
		// becomes ".../pictures/".
		assertTrue(download.getStringExtra("url").startsWith(server.url().replaceAll("/KeyLess.*", "/pictures/")));
		String target = download.getStringExtra("target");
		assertTrue(target.startsWith(new SDCardUtil(app).getPath()));
		// The download runs only once the service is built here; the file must then grow past zero
		// bytes.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		waitFor(() -> new File(target).length() > 0);
		idle();
		// After the download, the user row in the "qingniu" database must hold the file path with
		// falg set to 1.
		SQLiteDatabase db = new DbHelper(app, "qingniu", null, 1).getReadableDatabase();
		try (Cursor user = db.rawQuery("select local_img, falg from user", null)) {
			assertTrue(user.moveToNext());
			assertEquals(target, user.getString(0));
			assertEquals(1, user.getInt(1));
		}
	}

	@Test
	public void failedAvatarUploadClosesItsDialog() throws Exception {
		MainActivity main = meTab();
		// the server is gone before the picture is sent
		server.stop();
		click(main, R.id.iv_user_img);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(CommunityTest.picture("avatar")));
		// With no server the upload ends in the failure toast, and the progress dialog must still
		// be closed.
		waitFor(() -> "上传失败".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void nicknameChangesAndComesBackAtLogin() {
		MainActivity main = meTab();
		assertEquals("张三", text(main.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("阳光花园1幢2单元", text(main.getWindow().getDecorView(), R.id.tv_please_village));
		click(main, R.id.tv_name);
		UpdateNameActivity update = follow(UpdateNameActivity.class);
		assertEquals("张三", text(update.getWindow().getDecorView(), R.id.et_phones));
		// An empty name is refused locally with an immediate toast.
		type(update, R.id.et_phones, "");
		click(update, R.id.tv_yes);
		assertEquals("昵称不能为空", toast());
		type(update, R.id.et_phones, "小张");
		click(update, R.id.tv_yes);
		// The screen closes after the server's reply, and the main tab already shows the new name.
		waitFor(update::isFinishing);
		assertEquals("小张", text(main.getWindow().getDecorView(), R.id.tv_name));
		// A fresh login gets the new name back from the server.
		login(PHONE, PASSWORD);
		assertEquals("小张", new GetPhone().getName(app));
	}

	@Test
	public void newUserHasNoAddressShown() {
		MainActivity main = newUser();
		click(main, R.id.frame_me);
		assertEquals("", text(main.getWindow().getDecorView(), R.id.tv_please_village));
	}

	@Test
	public void villagePickerSortsFiltersAndMovesTheDoor() {
		MainActivity main = meTab();
		click(main, R.id.ll_please_village);
		SelectVillageActivity picker = follow(SelectVillageActivity.class);
		ListView villages = (ListView) picker.findViewById(R.id.country_lvcountry);
		waitFor(() -> villages.getAdapter() != null);
		// Six units across three villages, sorted by letter; the first row of a letter shows the
		// letter, and the next row hides it.
		assertEquals(6, villages.getAdapter().getCount());
		String[] order = { "北山公寓1幢2单元", "北山公寓2幢3单元", "翠苑小区1幢2单元", "翠苑小区2幢3单元", "阳光花园1幢2单元", "阳光花园2幢3单元" };
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], row(villages, i, R.id.tv_title));
		}
		View first = villages.getAdapter().getView(0, null, villages);
		assertEquals("B", text(first, R.id.tv_catalog));
		assertEquals(View.GONE, villages.getAdapter().getView(1, null, villages).findViewById(R.id.tv_catalog).getVisibility());
		SideBar letters = (SideBar) picker.findViewById(R.id.sidrbar);
		// The bar is given a 30 by 270 pixel size so a touch can be placed. The touch lands 24 *
		// 10 + 5 = 245 pixels down, and the bar must show Y in the dialog view.
		letters.layout(0, 0, 30, 270);
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 24 * 10 + 5, 0));
		assertEquals("Y", text(picker.getWindow().getDecorView(), R.id.dialog));
		// A 60-pixel height lets the list scroll; the first visible row must then be 4, the first
		// Y entry in the order above.
		villages.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		villages.layout(0, 0, 300, 60);
		assertEquals(4, villages.getFirstVisiblePosition());
		// Typing "cui" leaves the two 翠苑小区 rows.
		type(picker, R.id.filter_edit, "cui");
		assertEquals(2, villages.getAdapter().getCount());
		// Choosing a row closes the picker; after the idle, the main tab shows the unit and the
		// door data follow it.
		villages.performItemClick(null, 1, 1);
		assertTrue(picker.isFinishing());
		idle();
		assertEquals("翠苑小区2幢3单元", text(main.getWindow().getDecorView(), R.id.tv_please_village));
		GetPhone door = new GetPhone();
		assertEquals("B200C2", door.getBluetooth_name(app));
		assertEquals("C0DE0012", door.getCard_num(app));
	}

	@Test
	public void villagePickerLeavesOutOnlyABrokenRecord() throws Exception {
		// Reflection reaches the server's private JSON data. units[2] loses its card_num, and the
		// list must show 5 rows instead of 6, leaving out only that unit.
		Field db = EstateServer.class.getDeclaredField("db");
		db.setAccessible(true);
		// a unit that is not the user's, listed before others, comes without its card
		((JSONObject) db.get(server)).getJSONArray("units").getJSONObject(2).remove("card_num");
		MainActivity main = meTab();
		click(main, R.id.ll_please_village);
		ListView villages = (ListView) follow(SelectVillageActivity.class).findViewById(R.id.country_lvcountry);
		waitFor(() -> villages.getAdapter() != null);
		assertEquals(5, villages.getAdapter().getCount());
	}

	@Test
	public void addressPickerFiltersAndMovesTheDoor() {
		MainActivity main = meTab();
		click(main, R.id.ll_me_all);
		SelectAddrActivity picker = follow(SelectAddrActivity.class);
		ListView addresses = (ListView) picker.findViewById(R.id.lv_addr);
		// Six addresses; "北山" narrows them to two, and picking the first changes the door data and
		// closes the picker.
		waitFor(() -> addresses.getAdapter().getCount() == 6);
		type(picker, R.id.et_content, "北山");
		assertEquals(2, addresses.getAdapter().getCount());
		addresses.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals("北山公寓1幢2单元", text(main.getWindow().getDecorView(), R.id.tv_please_village));
		assertEquals("C100D1", new GetPhone().getBluetooth_name(app));
		assertEquals("C0DE0021", new GetPhone().getCard_num(app));
		// For this address the key tab only shows a toast.
		click(main, R.id.frame_key);
		assertEquals("门禁暂未开通", toast());
	}

	@Test
	public void propertyPhoneScreenCalls() {
		MainActivity main = meTab();
		click(main, R.id.tv_phone);
		AdminPhoneActivity phone = follow(AdminPhoneActivity.class);
		assertEquals("阳光花园", text(phone.getWindow().getDecorView(), R.id.tv_village));
		// The number arrives from the server, so the test waits for it; the popup's call button
		// then starts an intent with a tel: URI.
		waitFor(() -> "0571-87770000".equals(text(phone.getWindow().getDecorView(), R.id.tv_phone)));
		click(phone, R.id.iv_phone);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		click(popup.getContentView().findViewById(R.id.tv_call));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals("tel:0571-87770000", call.getDataString());
	}

	@Test
	public void aboutLeadsToFeedbackAndGuide() {
		MainActivity main = meTab();
		click(main, R.id.ll_about_us);
		AboutusActivity about = follow(AboutusActivity.class);
		click(about, R.id.ll_feedback);
		FeedBackAcitivity feedback = follow(FeedBackAcitivity.class);
		// An empty field and then a bad phone are refused locally; a valid entry is sent, and the
		// screen closes on success.
		click(feedback, R.id.tv_send);
		assertEquals("内容或联系方式为空", toast());
		type(feedback, R.id.et_content, "门禁很好用");
		type(feedback, R.id.et_phone, "12345");
		click(feedback, R.id.tv_send);
		assertEquals("请输入正确的手机号码", toast());
		type(feedback, R.id.et_phone, PHONE);
		click(feedback, R.id.tv_send);
		waitFor(() -> "提交成功".equals(toast()));
		assertTrue(feedback.isFinishing());
		click(about, R.id.ll_guide_page);
		GuidePageActivity guide = follow(GuidePageActivity.class);
		// The guide reached from the about screen has the same four pages as on first run; both
		// back buttons close their screens.
		assertEquals(4, ((ViewPager) guide.findViewById(R.id.vp_lead)).getAdapter().getCount());
		click(guide, R.id.iv_back);
		assertTrue(guide.isFinishing());
		click(about, R.id.tv_back);
		assertTrue(about.isFinishing());
	}
}
