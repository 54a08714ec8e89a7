/*
 * Checks three rules, using the app context and the idle() step that these tests take from Host.
 * Patern.isMobileNO accepts eleven-digit numbers of the shapes shown and refuses the rest.
 * CharacterParser and PinyinComparator spell and order names. MainAdvertPageAdapter serves large
 * pager positions from a few reused pages, and the pager tests inflate real
 * R.layout.viewpage_content views under Robolectric.
 */
package com.velvovex;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.velvovex.adapter.MainAdvertPageAdapter;
import com.velvovex.bluetoothkey.R;
import com.velvovex.sortlistview.CharacterParser;
import com.velvovex.sortlistview.PinyinComparator;
import com.velvovex.sortlistview.SortModel;
import com.velvovex.util.Patern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules under the jobs: phone numbers, pinyin order, the endless advert pager. */
public class RulesTest extends Host {

	@Test
	public void mobileNumbers() {
		assertTrue(Patern.isMobileNO("13800138000"));
		assertTrue(Patern.isMobileNO("19912345678"));
		// Each of these differs from a valid number in one way: the second digit is 2, it has ten
		// or twelve digits, it contains a letter, or it is empty. Each string is also the
		// assertion message, so a failure names it.
		for (String wrong : new String[] { "12800138000", "1380013800", "138001380001", "1380013800a", "" }) {
			assertFalse(wrong, Patern.isMobileNO(wrong));
		}
	}

	/**
	 * Builds a SortModel that has only its sort letter, the one field this test sets.
	 */
	private static SortModel model(String letter) {
		SortModel model = new SortModel();
		model.setSortLetters(letter);
		return model;
	}

	@Test
	public void pinyinSpellsAndOrdersWithOthersLast() {
		assertEquals("cuiyuanxiaoqu2", CharacterParser.getInstance().getSelling("翠苑小区2"));
		// Digits pass through unchanged, as the 2 above and the 8 here show.
		assertEquals("8hao", CharacterParser.getInstance().getSelling("8号"));
		List<SortModel> models = new ArrayList<>(Arrays.asList(model("#"), model("Y"), model("#"), model("B")));
		models.sort(new PinyinComparator());
		StringBuilder order = new StringBuilder();
		models.forEach(m -> order.append(m.getSortLetters()));
		// Letters come out in alphabetical order and every "#" goes after them, wherever it
		// started.
		assertEquals("BY##", order.toString());
	}

	@Test
	public void advertPagerWithTwoAdvertsNeverAddsAPageTwice() throws Exception {
		JSONArray adverts = new JSONArray().put(new JSONObject().put("url", "http://127.0.0.1/a.png"))
				.put(new JSONObject().put("url", "http://127.0.0.1/b.png"));
		ArrayList<View> pages = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			pages.add(LayoutInflater.from(app).inflate(R.layout.viewpage_content, null));
		}
		MainAdvertPageAdapter adapter = new MainAdvertPageAdapter(pages, adverts, app);
		FrameLayout pager = new FrameLayout(app);
		// With two adverts, 199 and 201 get the same view, so the pager holds two children, not
		// three.
		Object left = adapter.instantiateItem(pager, 199);
		Object shown = adapter.instantiateItem(pager, 200);
		Object right = adapter.instantiateItem(pager, 201);
		assertSame(left, right);
		assertEquals(2, pager.getChildCount());
		// the left item goes, but its page now serves the right one
		adapter.destroyItem(pager, 199, left);
		assertEquals(2, pager.getChildCount());
		// Once 201 is destroyed too, that shared page leaves, and only the shown page remains.
		adapter.destroyItem(pager, 201, right);
		assertEquals(1, pager.getChildCount());
		assertSame(shown, pager.getChildAt(0));
	}

	@Test
	public void advertPagerWithOneAdvertKeepsItWhereThePagerLooks() throws Exception {
		View page = LayoutInflater.from(app).inflate(R.layout.viewpage_content, null);
		ViewPager pager = new ViewPager(app);
		pager.setAdapter(new MainAdvertPageAdapter(new ArrayList<>(Arrays.asList(page)),
				new JSONArray().put(new JSONObject().put("url", "http://127.0.0.1/a.png")), app));
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager);
		// where MainFragment starts, then a step of its timer
		for (int item : new int[] { 100, 101 }) {
			pager.setCurrentItem(item);
			idle();
			// A zero width would let the next check pass with both values at zero, so layout must
			// have run.
			assertTrue(pager.getWidth() > 0);
			// With one advert every position reuses the same page, so its left edge must follow
			// the pager's scroll to item 100 and then to item 101.
			assertEquals(pager.getScrollX(), page.getLeft());
		}
	}
}
