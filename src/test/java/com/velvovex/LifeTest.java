/*
 * Covers the main screen's community grid and life tab, the four store-category screens, store
 * search and the education tab against the test server. Most tests log in with the fixed account,
 * open a tab or screen, and wait for rows or toasts that depend on server replies. They use pull
 * to page lists forward (pull up) or back to the first page (pull down). Two tests watch the life
 * tab's advert pager over real time: one finds the thread started for it and checks that it ends
 * when the screen is destroyed, and the other checks that a single advert stays in place.
 */
package com.velvovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovex.activity.BiteActivity;
import com.velvovex.activity.CommunicationActivity;
import com.velvovex.activity.FastBreakActivity;
import com.velvovex.activity.FindStoreActivity;
import com.velvovex.activity.LunchActivity;
import com.velvovex.activity.MainActivity;
import com.velvovex.activity.NeighborListActivity;
import com.velvovex.activity.NoticeActivity;
import com.velvovex.activity.RepairListActivity;
import com.velvovex.activity.SelectVillageActivity;
import com.velvovex.activity.TeaActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.fragment.MainFragment;
import com.velvovex.util.GetPhone;
import com.velvovex.util.Url;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J8 community grid, J9 life tab, J10 store categories, J11 store search, J12 education tab. */
public class LifeTest extends Host {

	@Test
	public void communityGridOpensItsScreens() {
		MainActivity main = login(PHONE, PASSWORD);
		GridView grid = (GridView) main.findViewById(R.id.gv_self);
		// Eight cells, the last one with an empty label.
		assertEquals(8, grid.getAdapter().getCount());
		assertEquals("公告", text(grid.getAdapter().getView(0, null, grid), R.id.tv_text));
		assertEquals("", text(grid.getAdapter().getView(7, null, grid), R.id.tv_text));
		Class<?>[] screens = { NoticeActivity.class, RepairListActivity.class, NeighborListActivity.class, CommunicationActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// No view is passed; the position alone picks the item. Each of the first four
			// positions must start its screen, and getNextStartedActivity removes that intent so
			// each round sees only its own.
			grid.performItemClick(null, i, i);
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// Positions 5 and 7 only show a toast.
		grid.performItemClick(null, 5, 5);
		assertEquals("尚未开通", toast());
		grid.performItemClick(null, 7, 7);
		assertEquals("敬请期待更多精彩内容", toast());
	}

	private View lifeTab(MainActivity main) {
		click(main, R.id.frame_comunity);
		ListView stores = list((PullToRefreshListView) main.findViewById(R.id.lv_store));
		// Three rows are expected: the header with the adverts at 0, and stores from 1 on.
		waitFor(() -> rows(stores).getCount() == 3);
		// Row 0 holds the advert pager and the category buttons.
		return rows(stores).getView(0, null, stores);
	}

	@Test
	public void lifeTabShowsAdvertsStoresAndVillages() throws Exception {
		MainActivity main = login(PHONE, PASSWORD);
		View top = lifeTab(main);
		ViewPager adverts = (ViewPager) top.findViewById(R.id.viewpager);
		waitFor(() -> adverts.getAdapter() != null);
		int first = adverts.getCurrentItem();
		// The pager starts at an index of at least 300, not at 0.
		assertTrue(first >= 300);
		// every 3 seconds the next advert
		waitFor(() -> adverts.getCurrentItem() == first + 1);
		// Pages are tagged with their position, which is how the page now shown is found.
		View shown = null;
		for (int i = 0; i < adverts.getChildCount(); i++) {
			if (Integer.valueOf(first + 1).equals(adverts.getChildAt(i).getTag())) {
				shown = adverts.getChildAt(i);
			}
		}
		// Adverts repeat in a cycle of three. If first is 300, the next page is 301, and 301 % 3 =
		// 1 picks advert2.png.
		String[] urls = { "advert1.png", "advert2.png", "advert3.png" };
		assertTrue(((NetworkImageView) shown.findViewById(R.id.iv_image)).getImageURL().endsWith("/pictures/" + urls[(first + 1) % 3]));

		PullToRefreshListView storeList = (PullToRefreshListView) main.findViewById(R.id.lv_store);
		ListView stores = list(storeList);
		assertEquals("永和豆浆", row(stores, 1, R.id.tv_store_name));
		// A pull up adds two stores, taking 3 rows to 5; a pull down reloads the first page, back
		// to 3 rows.
		pull(storeList, false);
		waitFor(() -> rows(stores).getCount() == 5);
		assertEquals("兰州拉面", row(stores, 4, R.id.tv_store_name));
		pull(storeList, true);
		waitFor(() -> rows(stores).getCount() == 3);

		TextView village = (TextView) main.findViewById(R.id.tv_spinner_text);
		click(village);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// While the village popup is open, the store list is dimmed to half alpha; after a choice
		// it is back to full.
		assertEquals(0.5f, storeList.getAlpha(), 0f);
		ListView villages = (ListView) popup.getContentView().findViewById(R.id.lv_village_list);
		assertEquals(2, villages.getAdapter().getCount());
		villages.performItemClick(null, 1, 1);
		assertFalse(popup.isShowing());
		assertEquals("阳光花园", village.getText().toString());
		assertEquals(1f, storeList.getAlpha(), 0f);
		// the door goes with the unit chosen
		assertEquals("A200B2", new GetPhone().getBluetooth_name(app));
		assertEquals("C0DE0002", new GetPhone().getCard_num(app));
	}

	/** The one advert page of the pager, checked to stand where the pager looks. */
	private static View shownAdvert(ViewPager adverts) {
		// Exactly one page must be attached, and its left edge must equal the pager's scroll, so
		// it sits where the pager looks. The width check keeps that test from passing with
		// everything at zero.
		assertEquals(1, adverts.getChildCount());
		View page = adverts.getChildAt(0);
		assertTrue(adverts.getWidth() > 0);
		assertEquals(adverts.getScrollX(), page.getLeft());
		return page;
	}

	/** The threads that turn the life tab's adverts. */
	private static Set<Thread> advertTimers() {
		Set<Thread> timers = new HashSet<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(MainFragment.class.getName()))) {
				timers.add(thread);
			}
		});
		return timers;
	}

	@Test
	public void advertTimerEndsWithTheScreen() {
		// The first login already opens a main screen. Threads found at this point are left out,
		// so only the timer of the screen built below is counted.
		login(PHONE, PASSWORD);
		Set<Thread> before = advertTimers();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		ViewPager adverts = (ViewPager) lifeTab(screen.get()).findViewById(R.id.viewpager);
		waitFor(() -> adverts.getAdapter() != null);
		Set<Thread> timers = advertTimers();
		timers.removeAll(before);
		// Exactly one new thread must appear for the adverts of the new screen.
		assertEquals(1, timers.size());
		// After the screen is destroyed, that thread must end within waitFor's 15 seconds.
		screen.pause().stop().destroy();
		waitFor(() -> !timers.iterator().next().isAlive());
	}

	@Test
	public void villageWithOneAdvertKeepsItOnScreen() {
		MainActivity main = login(PHONE, PASSWORD);
		click(main, R.id.frame_me);
		click(main, R.id.ll_please_village);
		SelectVillageActivity picker = follow(SelectVillageActivity.class);
		ListView villages = (ListView) picker.findViewById(R.id.country_lvcountry);
		waitFor(() -> villages.getAdapter() != null);
		// Picks the third village; only advert1.png is expected for it.
		villages.performItemClick(null, 2, 2);
		click(main, R.id.frame_comunity);
		ListView stores = list((PullToRefreshListView) main.findViewById(R.id.lv_store));
		ViewPager adverts = (ViewPager) rows(stores).getView(0, null, stores).findViewById(R.id.viewpager);
		waitFor(() -> adverts.getAdapter() != null && adverts.getChildCount() > 0);
		View page = shownAdvert(adverts);
		assertTrue(((NetworkImageView) page.findViewById(R.id.iv_image)).getImageURL().endsWith("/pictures/advert1.png"));
		// 3.5 s of real time, with waitFor moving the looper clock along, is longer than the
		// 3-second turn of the adverts, so a turning pager would have replaced the page by then.
		long timer = System.currentTimeMillis() + 3500;
		waitFor(() -> System.currentTimeMillis() > timer);
		// The check is for the same view object, not just the same image.
		assertSame(page, shownAdvert(adverts));
	}

	@Test
	public void newUserWithNoAddressOpensTheLifeTab() {
		MainActivity main = newUser();
		click(main, R.id.frame_comunity);
		// After the end-of-list toast, settle lets any other replies land before the counts are
		// read.
		waitFor(() -> "到底了".equals(toast()));
		settle();
		ListView stores = list((PullToRefreshListView) main.findViewById(R.id.lv_store));
		// Only the header row is left: no stores and no pager adapter for a user with no address,
		// and the main screen stays open.
		assertEquals(1, rows(stores).getCount());
		assertNull(((ViewPager) rows(stores).getView(0, null, stores).findViewById(R.id.viewpager)).getAdapter());
		assertFalse(main.isFinishing());
	}

	@Test
	public void storeCategoriesPageOnToTheEnd() throws Exception {
		MainActivity main = login(PHONE, PASSWORD);
		View top = lifeTab(main);
		// Each entry holds the button in the header row, the screen it opens, and the first store
		// expected there.
		Object[][] categories = { { R.id.lt_fastbreak, FastBreakActivity.class, "永和豆浆" }, { R.id.lt_tea, TeaActivity.class, "咖啡馆" },
				{ R.id.lt_bite, BiteActivity.class, "烧烤摊" }, { R.id.lt_lunch, LunchActivity.class, "兰州拉面" } };
		// The loop leaves category on the last screen opened, the lunch screen, which is paged
		// below.
		Activity category = null;
		for (Object[] c : categories) {
			click(top.findViewById((Integer) c[0]));
			category = follow((Class<? extends Activity>) c[1]);
			ListView stores = list((PullToRefreshListView) category.findViewById(R.id.lv_store));
			waitFor(() -> rows(stores).getCount() == 2);
			assertEquals(c[2], row(stores, 0, R.id.tv_store_name));
		}
		PullToRefreshListView lunch = (PullToRefreshListView) category.findViewById(R.id.lv_store);
		// The first pull up adds one store (2 rows to 3); the second finds no more, shows the end
		// toast and leaves 3 rows.
		pull(lunch, false);
		waitFor(() -> rows(list(lunch)).getCount() == 3);
		pull(lunch, false);
		waitFor(() -> "到底了".equals(toast()));
		assertEquals(3, rows(list(lunch)).getCount());
		assertEquals("黄焖鸡", row(list(lunch), 2, R.id.tv_store_name));
	}

	@Test
	public void storeCategoriesLoadOnAPullAfterAFailedStart() throws Exception {
		login(PHONE, PASSWORD);
		for (Class<? extends Activity> screen : Arrays.asList(FastBreakActivity.class, TeaActivity.class, BiteActivity.class, LunchActivity.class)) {
			// Swapping "KeyLess" for "Gone" in the base address points each screen's first load at
			// another path, which the screen answers with the empty-store toast.
			Url.URL = server.url().replace("KeyLess", "Gone");
			PullToRefreshListView stores = (PullToRefreshListView) launch(screen).findViewById(R.id.lv_store);
			waitFor(() -> "该小区暂时无商家入驻".equals(toast()));
			// Cleared so the next screen's wait sees only its own toast.
			ShadowToast.reset();
			// The base address is restored before the pull, which must then load two stores.
			Url.URL = server.url();
			pull(stores, false);
			waitFor(() -> rows(list(stores)).getCount() == 2);
		}
	}

	@Test
	public void storeSearchFindsByName() {
		MainActivity main = login(PHONE, PASSWORD);
		lifeTab(main);
		click(main, R.id.iv_find);
		FindStoreActivity find = follow(FindStoreActivity.class);
		// An empty search is refused at once with a toast, so no wait is needed.
		click(find, R.id.iv_find);
		assertEquals("搜索的内容为空", toast());
		ListView found = (ListView) find.findViewById(R.id.lv_find_store);
		type(find, R.id.et_store_name, "豆浆");
		click(find, R.id.iv_find);
		// A search by part of a name finds one store; a name with no match gives the not-found
		// toast.
		waitFor(() -> found.getAdapter().getCount() == 1);
		assertEquals("永和豆浆", row(found, 0, R.id.tv_store_name));
		type(find, R.id.et_store_name, "火锅");
		click(find, R.id.iv_find);
		waitFor(() -> "没有您要查找的数据".equals(toast()));
	}

	@Test
	public void educationTabPages() throws Exception {
		MainActivity main = login(PHONE, PASSWORD);
		click(main, R.id.frame_edu);
		PullToRefreshListView edu = (PullToRefreshListView) main.findViewById(R.id.lv_edu_list);
		// Three rows: an advert header at 0 and courses from 1 on; row 1 shows the course name and
		// its total price.
		waitFor(() -> rows(list(edu)).getCount() == 3);
		assertEquals("钢琴培训", row(list(edu), 1, R.id.tv_edu_name));
		assertEquals("课程总价:800", row(list(edu), 1, R.id.tv_edu_cost));
		NetworkImageView advert = (NetworkImageView) rows(list(edu)).getView(0, null, list(edu)).findViewById(R.id.iv_edu_advert);
		// The header image is set only when a reply arrives, so the test waits for it.
		waitFor(() -> advert.getImageURL() != null);
		assertTrue(advert.getImageURL().endsWith("/pictures/advert3.png"));
		// Paging takes 3 rows to 4, and the next pull gives the no-more toast.
		pull(edu, false);
		waitFor(() -> rows(list(edu)).getCount() == 4);
		pull(edu, false);
		waitFor(() -> "暂无更多信息".equals(toast()));
	}
}
