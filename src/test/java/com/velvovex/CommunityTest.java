/*
 * Exercises the community screens that open from the main grid: notices, repairs, the neighbour
 * forum and the phone directory. open logs in and taps a grid cell. The tests then page the lists
 * by pulling up, check rows, open details and assert the call intents that were started. board
 * runs one scenario for both post boards: paging, a comment through the popup, the photo viewer,
 * and a new post with two gallery pictures.
 */
package com.velvovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvovex.activity.AddNeighborHelpActivity;
import com.velvovex.activity.AddRepairPhoneActivity;
import com.velvovex.activity.CommunicationActivity;
import com.velvovex.activity.CommunicationDetailActivity;
import com.velvovex.activity.MainActivity;
import com.velvovex.activity.NeighborListActivity;
import com.velvovex.activity.NoticeActivity;
import com.velvovex.activity.NoticeDetailActivity;
import com.velvovex.activity.RepairListActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.view.MyGridView;
import com.velvovex.view.ZoomImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.IntConsumer;

import estate.EstateServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13 notices, J14 repairs, J15 neighbour forum, J16 phone directory. */
public class CommunityTest extends Host {

	private <T extends Activity> T open(int cell, Class<T> screen) {
		MainActivity main = login(PHONE, PASSWORD);
		GridView grid = (GridView) main.findViewById(R.id.gv_self);
		// The cell index picks the screen; the tests use 0 for notices, 1 for repairs, 2 for the
		// forum and 3 for the directory.
		grid.performItemClick(null, cell, cell);
		return follow(screen);
	}

	private void assertCalls(String number) {
		// Takes the next activity from the application's queue of started activities, so calls are
		// checked in the order they were started.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
	}

	private void callFromPopup(Activity screen) {
		click(screen, R.id.iv_phone);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertEquals("0571-87770000", text(popup.getContentView(), R.id.tv_phone_num));
		click(popup.getContentView().findViewById(R.id.tv_call));
		assertCalls("0571-87770000");
		// Tapping call also dismisses the popup.
		assertFalse(popup.isShowing());
	}

	@Test
	public void noticesPageOpenAndCallTheProperty() throws Exception {
		NoticeActivity notices = open(0, NoticeActivity.class);
		PullToRefreshListView view = (PullToRefreshListView) notices.findViewById(R.id.lv_notice_list);
		ListView list = list(view);
		// The first page holds two notices. One pull up loads a third; a second pull finds nothing
		// more, and the list keeps three rows.
		waitFor(() -> rows(list).getCount() == 2);
		assertEquals("停水通知", row(list, 0, R.id.tv_title));
		pull(view, false);
		waitFor(() -> rows(list).getCount() == 3);
		assertEquals("消防演习", row(list, 2, R.id.tv_title));
		pull(view, false);
		waitFor(() -> "没有更多了".equals(toast()));
		assertEquals(3, rows(list).getCount());
		settle();
		callFromPopup(notices);
		// the pull-to-refresh header is row 0
		list.performItemClick(null, 2, 2);
		NoticeDetailActivity detail = follow(NoticeDetailActivity.class);
		// The detail title carries the 【温馨提示】 prefix and spaces before the notice's own title.
		assertEquals("【温馨提示】   电梯检修", text(detail.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("2026-12-10 09:00:00", text(detail.getWindow().getDecorView(), R.id.tv_time));
		settle();
		callFromPopup(detail);
	}

	@Test
	public void directoryListsNumbersAndCallsOne() {
		CommunicationActivity directory = open(3, CommunicationActivity.class);
		ListView list = (ListView) directory.findViewById(R.id.lv_communication);
		// The directory shows two groups, each row listing names with their numbers.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("开锁: 0571-86000001", text(first, R.id.tv_phone1));
		// A name with two numbers shows both, separated by a space.
		assertEquals("家电维修: 0571-86000002 0571-86000012", text(first, R.id.tv_phone2));
		assertEquals("搬家: 0571-86000003", text(first, R.id.tv_phone3));
		list.performItemClick(null, 0, 0);
		CommunicationDetailActivity detail = follow(CommunicationDetailActivity.class);
		ListView numbers = (ListView) detail.findViewById(R.id.lv_listview);
		assertEquals("便民服务", text(detail.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("家电维修", row(numbers, 1, R.id.tv_name));
		numbers.performItemClick(null, 1, 1);
		// Tapping an entry with two numbers offers them in a dialog; picking index 1 must call the
		// second number.
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, choose.getListView().getAdapter().getCount());
		choose.getListView().performItemClick(null, 1, 1);
		idle();
		assertCalls("0571-86000012");
	}

	/** A picture in the gallery. */
	static Uri picture(String name) throws Exception {
		// Copies a picture bundled with the server into a temp file, so the post uploads real file
		// content; the name serves only as the file's prefix.
		File file = File.createTempFile(name, ".png");
		try (InputStream in = EstateServer.class.getResourceAsStream("pictures/photo2.png")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return Uri.fromFile(file);
	}

	/** Tap the grid's first photo, check the viewer, close it with a single tap. */
	private static void viewPhotos(View row, String count) {
		MyGridView photos = (MyGridView) row.findViewById(R.id.gv_phone);
		assertEquals(View.VISIBLE, photos.getVisibility());
		photos.performItemClick(null, 0, 0);
		Dialog viewer = ShadowDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
		assertEquals(count, text(viewer.findViewById(android.R.id.content), R.id.tv_page_count));
		ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.zoomViewPager);
		idle();
		ZoomImageView photo = (ZoomImageView) pager.getChildAt(0);
		// A down and an up 50 ms apart at the same point make a single tap.
		long now = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// The single tap is confirmed only after the double-tap timeout passes with no second tap,
		// so the looper is advanced 500 ms before the viewer is expected to have closed.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(viewer.isShowing());
	}

	/** The list, paging, a comment, the photo viewer, then a new post with two photos on top. */
	private void board(int cell, Class<? extends Activity> screen, Class<? extends AddRepairPhoneActivity> add,
			String newest, IntConsumer keyboard) throws Exception {
		Activity board = open(cell, screen);
		PullToRefreshListView view = (PullToRefreshListView) board.findViewById(R.id.lv_repair_list);
		ListView list = list(view);
		waitFor(() -> rows(list).getCount() == 2);
		assertEquals(newest, row(list, 0, R.id.tv_content));
		pull(view, false);
		waitFor(() -> rows(list).getCount() == 3);
		pull(view, false);
		waitFor(() -> "没有更多了".equals(toast()));
		// The second row's post has two photos, so the viewer opens on page "1 / 2".
		viewPhotos(rows(list).getView(1, null, list), "1 / 2");

		// the keyboard opens under the comment popup of the row tapped
		click(rows(list).getView(0, null, list).findViewById(R.id.tv_comment));
		// Feeds a keyboard height of 600 to the board's height hook, which the caller supplies for
		// its own activity.
		keyboard.accept(600);
		PopupWindow comment = shadowOf(app).getLatestPopupWindow();
		assertTrue(comment.isShowing());
		((android.widget.EditText) comment.getContentView().findViewById(R.id.et_content)).setText("收到");
		click(comment.getContentView().findViewById(R.id.bt_send));
		// After sending, the list goes back to its first page of two rows, and the first row must
		// show more than two children in its comment area.
		waitFor(() -> rows(list).getCount() == 2
				&& ((ViewGroup) rows(list).getView(0, null, list).findViewById(R.id.ll_comment)).getChildCount() > 2);

		click(board, R.id.iv_add);
		AddRepairPhoneActivity post = follow(add);
		click(post, R.id.tv_send);
		// Sending with no text is refused with a toast and the screen stays open.
		assertEquals("内容为空", toast());
		GridView cells = (GridView) post.findViewById(R.id.noScrollgridview);
		for (String name : new String[] { "one", "two" }) {
			// The last cell is the add cell. Each tap starts a picker for a result, which the test
			// answers with a picture URI.
			cells.performItemClick(null, cells.getAdapter().getCount() - 1, 0);
			shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(picture(name)));
		}
		// Two pictures plus the add cell make three cells.
		assertEquals(3, cells.getAdapter().getCount());
		type(post, R.id.et_content, "楼下路灯不亮");
		click(post, R.id.tv_send);
		waitFor(() -> post.isFinishing());
		// The new post appears at the top of the list once the screen has closed.
		waitFor(() -> "楼下路灯不亮".equals(row(list, 0, R.id.tv_content)));
		viewPhotos(rows(list).getView(0, null, list), "1 / 2");
	}

	@Test
	public void repairsListCommentViewAndAdd() throws Exception {
		// The lambda hands the keyboard height to the repair list's own hook.
		board(1, RepairListActivity.class, AddRepairPhoneActivity.class, "3幢楼道灯坏了", h -> RepairListActivity.getHeight.height(h));
	}

	@Test
	public void failedRepairPostClosesItsDialog() {
		RepairListActivity repairs = open(1, RepairListActivity.class);
		click(repairs, R.id.iv_add);
		AddRepairPhoneActivity post = follow(AddRepairPhoneActivity.class);
		type(post, R.id.et_content, "楼下路灯不亮");
		// the server is gone before the post is sent
		server.stop();
		click(post, R.id.tv_send);
		waitFor(() -> ShadowToast.showedToast("发表失败"));
		// The progress dialog is dismissed after the failure toast, not left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forumListCommentViewAndAdd() throws Exception {
		// The same scenario is run for the forum, whose height hook lives on its own activity.
		board(2, NeighborListActivity.class, AddNeighborHelpActivity.class, "谁家有梯子借用一下？", h -> NeighborListActivity.getHeight.height(h));
	}
}
