/*
 * Checks the main screen's four tabs and its exit on two back presses, the door-opening service
 * and the lock-renaming helper against simulated Bluetooth locks, the running-service check, and
 * the local chat database. The Bluetooth tests compare what DoorTest.lock reports for a lock with
 * "51" followed by the lock's name and card number.
 */
package com.velvovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.widget.TextView;

import com.velvovex.activity.LoginActivity;
import com.velvovex.activity.MainActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.service.OpenDoorService;
import com.velvovex.service.UpdateBluetoothName;
import com.velvovex.util.MsgDb;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J5 main tabs and double-back exit, J21 door service and helpers, J22 local chat store. */
public class MainTest extends Host {

	@Test
	public void tabsSwitchAndBackTwiceExits() {
		// Launched first so the test can check at the end that leaving the main screen also closes
		// it.
		LoginActivity login = launch(LoginActivity.class);
		MainActivity main = login(PHONE, PASSWORD);
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(R.id.ft_tabhost);
		// The selected tab's label takes this color; each click below must move the current tab
		// and color its label.
		int selected = main.getResources().getColor(R.color.text);
		assertEquals(selected, ((TextView) main.findViewById(R.id.tv_home)).getCurrentTextColor());
		int[][] frames = { { R.id.frame_comunity, 1, R.id.tv_slef }, { R.id.frame_edu, 2, R.id.tv_edu },
				{ R.id.frame_me, 3, R.id.tv_me }, { R.id.frame_home, 0, R.id.tv_home } };
		for (int[] frame : frames) {
			click(main, frame[0]);
			assertEquals(frame[1], tabs.getCurrentTab());
			assertEquals(selected, ((TextView) main.findViewById(frame[2])).getCurrentTextColor());
		}
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows a toast; the second finishes the main screen and the
		// login screen opened earlier.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", toast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertTrue(login.isFinishing());
	}

	@Test
	public void doorServiceOpensForItsCaller() {
		boolean[] stopped = { false };
		// The flag flips when the service calls the stop callback.
		OpenDoorService.setOnstop(() -> stopped[0] = true);
		Intent intent = new Intent(OpenDoorService.ACTION).putExtra("bluetooth_name", "B101B1").putExtra("card_num", "C0DE0011");
		ServiceController<OpenDoorService> door = Robolectric.buildService(OpenDoorService.class, intent).create().startCommand(0, 1);
		// The expected value is "51", then the name, then the card number: "51" + "B101B1" +
		// "C0DE0011".
		assertEquals("51B101B1C0DE0011", DoorTest.lock(app, "B101B1"));
		waitFor(() -> stopped[0]);
		// the running service opens the next caller's lock with that lock's own frame
		stopped[0] = false;
		// Same action with new extras, start id 2.
		door.withIntent(new Intent(intent).putExtra("bluetooth_name", "B202B2").putExtra("card_num", "C0DE0012")).startCommand(0, 2);
		assertEquals("51B202B2C0DE0012", DoorTest.lock(app, "B202B2"));
		waitFor(() -> stopped[0]);
		// restarted by the system, it has no caller
		door.get().onStartCommand(null, 0, 3);
	}

	@Test
	public void lockThatDropsTheLinkIsLetGoBeforeTheNextTry() {
		Intent intent = new Intent(OpenDoorService.ACTION).putExtra("bluetooth_name", "B101B1").putExtra("card_num", "C0DE0011");
		Robolectric.buildService(OpenDoorService.class, intent).create().startCommand(0, 1);
		BluetoothGatt door = DoorTest.silentLock(app, "B101B1");
		new UpdateBluetoothName(app, "C102C2", "C0DE0022").onStart();
		BluetoothGatt renamer = DoorTest.silentLock(app, "C102C2");
		for (BluetoothGatt gatt : new BluetoothGatt[] { door, renamer }) {
			// Once the link drops, the old connection must be closed and a second connection to
			// the same device must exist, two in all.
			shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
			assertTrue(shadowOf(gatt).isClosed());
			assertEquals(2, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
		}
	}

	@Test
	public void updateBluetoothNameWritesTheLockFrame() {
		new UpdateBluetoothName(app, "C102C2", "C0DE0022").onStart();
		assertEquals("51C102C2C0DE0022", DoorTest.lock(app, "C102C2"));
	}

	@Test
	public void isServiceWorkLooksForTheServiceByName() {
		MainActivity main = login(PHONE, PASSWORD);
		String name = OpenDoorService.class.getName();
		// Only the full class name counts; the simple name is not found even while the service is
		// listed.
		assertFalse(main.isServiceWork(main, name));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(main, OpenDoorService.class);
		// The activity manager is made to report one running OpenDoorService.
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		assertTrue(main.isServiceWork(main, name));
		assertFalse(main.isServiceWork(main, "OpenDoorService"));
	}

	@Test
	public void chatMessagesAreKept() {
		MsgDb.getInstance(app).SaveMsg("张三", "2026-12-17 10:00:00", "你好", "");
		// The message is read from the chat table of the "jiajiao" database, opened read-only
		// straight from disk.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("jiajiao").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = db.rawQuery("select name, text from chat", null)) {
			assertTrue(cursor.moveToNext());
			assertEquals("张三", cursor.getString(0));
			assertEquals("你好", cursor.getString(1));
		}
		db.close();
	}
}
