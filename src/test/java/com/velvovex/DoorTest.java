/*
 * Drives door opening over Bluetooth using Robolectric's Bluetooth shadows. offer waits for the
 * app's LE scan and reports one device with the given name to every scan callback. lock then gives
 * that device's GATT a writable service, wraps the app's callback so that write answers arrive
 * later on the main looper, and returns the decoded frame once two writes have been answered.
 * silentLock offers a service that only notifies. The tests cover the key tab, a shake, refusals,
 * missing Bluetooth and a change of unit.
 */
package com.velvovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velvovex.activity.MainActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.service.OpenDoorService;
import com.velvovex.service.UpdateBluetoothName;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowSensor;

/** J6 open the door by Bluetooth from the key tab or a shake, with its refusals. */
public class DoorTest extends Host {
	/**
	 * The service and characteristic the test lock exposes; the app's writes to this
	 * characteristic are what lock reads back.
	 */
	private static final UUID SERVICE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");

	/** A lock under this name answers the app's scan. */
	static BluetoothDevice offer(Context context, String name) {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Waits until the app is scanning; a device reported any earlier would reach no callback.
		waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		// Iterates over a copy, because a callback may stop the scan and change the shadow's list
		// during the loop.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -40, new byte[0]);
		}
		return device;
	}

	/** The lock: it answers the scan under its name, takes the two writes, and gives the frame. */
	static String lock(Context context, String name) {
		BluetoothDevice device = offer(context, name);
		// get(0) expects the app to have connected to the device when it saw the matching name.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		ShadowBluetoothGatt lock = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(characteristic);
		lock.addDiscoverableService(service);
		// a lock answers a write later, not inside the call
		BluetoothGattCallback appCallback = lock.getGattCallback();
		Handler later = new Handler(Looper.getMainLooper());
		int[] answered = { 0 };
		// Only connection, discovery and write are forwarded; the other callbacks keep the no-op
		// defaults.
		lock.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				appCallback.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				appCallback.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// The answer is posted so that the app's write callback runs after
				// writeCharacteristic returns. It is counted only once it has been delivered.
				later.post(() -> {
					appCallback.onCharacteristicWrite(g, c, status);
					answered[0]++;
				});
			}
		});
		lock.notifyConnection(device.getAddress());
		// Takes the written bytes as soon as any write lands, before both answers are in.
		waitFor(() -> lock.getLatestWrittenBytes() != null);
		byte[] frame = lock.getLatestWrittenBytes();
		// the opening ends when the app has heard the answer to its second write
		waitFor(() -> answered[0] == 2);
		return decode(frame);
	}

	/** A lock that connects but takes no write: its characteristic only notifies. */
	static BluetoothGatt silentLock(Context context, String name) {
		BluetoothDevice device = offer(context, name);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// Notify-only with read permission, so the app finds the characteristic but cannot write
		// to it.
		service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(device.getAddress());
		return gatt;
	}

	/** The frame: 0x02, nine bytes as hex text XOR 0xAA (eight of data, one checksum), 0x03. */
	static String decode(byte[] frame) {
		// The frame is 20 bytes: 0x02, eighteen hex characters for nine bytes, then 0x03.
		assertEquals(20, frame.length);
		assertEquals(2, frame[0]);
		assertEquals(3, frame[19]);
		StringBuilder text = new StringBuilder();
		int checksum = 0;
		for (int i = 0; i < 9; i++) {
			// Parses two characters starting at 1 + 2i as hex and undoes the XOR; for example,
			// "FF" gives 0xFF ^ 0xAA = 0x55.
			int b = Integer.parseInt(new String(frame, 1 + 2 * i, 2), 16) ^ 0xAA;
			if (i < 8) {
				text.append(String.format("%02X", b));
				// The checksum is the XOR of the eight data bytes, and the ninth byte must equal
				// it.
				checksum ^= b;
			} else {
				assertEquals(checksum, b);
			}
		}
		return text.toString();
	}

	@Test
	public void keyTabOpensTheDoorAfterTheFirstLogin() {
		MainActivity main = login(PHONE, PASSWORD);
		click(main, R.id.frame_key);
		// The decoded frame is 16 hex digits, and the lock's name A100B1 appears in it after the
		// first two.
		assertEquals("51A100B1C0DE0001", lock(main, "A100B1"));
	}

	@Test
	public void newUserWithNoUnitIsToldTheDoorIsNotOpenYet() {
		MainActivity main = newUser();
		click(main, R.id.frame_key);
		// A user with no unit gets a toast instead of a search.
		assertEquals("门禁暂未开通", toast());
	}

	private static String popupText(Context context) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.isShowing() ? text(popup.getContentView(), R.id.content) : null;
	}

	private MainActivity withAccess() {
		return login(PHONE, PASSWORD);
	}

	@Test
	public void openingDoorRefusesTooOftenThenBuzzes() {
		MainActivity main = withAccess();
		click(main, R.id.frame_key);
		// A second tap straight after the first is refused with the popup, while the first opening
		// still goes on to the lock.
		click(main, R.id.frame_key);
		assertEquals("操作太频繁，请稍后再试", popupText(main));
		lock(main, "A100B1");
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// A successful opening vibrates with a pattern of 100 then 400 ms.
		assertArrayEquals(new long[] { 100, 400 }, shadowOf(vibrator).getPattern());
	}

	@Test
	public void noLockFoundIsReported() {
		MainActivity main = withAccess();
		click(main, R.id.frame_key);
		// Advances the main looper 8 seconds, by which time the search has ended with the
		// not-found popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals("未搜索到设备", popupText(main));
	}

	@Test
	public void lockThatTakesNoWriteIsLetGoAfterTheSearch() {
		MainActivity main = withAccess();
		click(main, R.id.frame_key);
		BluetoothGatt gatt = silentLock(main, "A100B1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals("未搜索到设备", popupText(main));
		// The silent lock's GATT connection is closed after the failed search.
		waitFor(() -> shadowOf(gatt).isClosed());
	}

	@Test
	public void phoneWithoutBluetoothFindsNoLock() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity main = withAccess();
		click(main, R.id.frame_key);
		// With no Bluetooth, no search popup is shown.
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		// the search has ended, so the key may be tapped again at once
		click(main, R.id.frame_key);
		assertNull(popupText(main));
		boolean[] missed = { false };
		// The service is started directly with a name and card_num; it must call the no-find hook
		// before startCommand returns.
		OpenDoorService.setNofind(() -> missed[0] = true);
		Robolectric.buildService(OpenDoorService.class, new Intent(OpenDoorService.ACTION).putExtra("bluetooth_name", "B101B1")
				.putExtra("card_num", "C0DE0011")).create().startCommand(0, 1);
		assertTrue(missed[0]);
		// Runs the name update with no Bluetooth; the test only needs it and its posted work to
		// finish without throwing.
		new UpdateBluetoothName(app, "C102C2", "C0DE0022").onStart();
		settle();
	}

	private Sensor accelerometer() {
		// Added before login, so that a listener created afterwards finds a default accelerometer;
		// ShakeListener registers nothing when none exists.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		return accelerometer;
	}

	private void shake(Sensor accelerometer) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The first reading only sets the baseline, since ShakeListener has no previous reading
		// yet.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0f, 0f, 9.8f }).setTimestamp(1).build());
		idle();
		// The change is sqrt(25² + (-10)² + 0²) = sqrt(725) ≈ 26.9, above ShakeListener's
		// threshold of 15, so this reading counts as a shake.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 25f, -10f, 9.8f }).setTimestamp(2).build());
	}

	@Test
	public void shakeOpensTheDoor() {
		Sensor accelerometer = accelerometer();
		MainActivity main = withAccess();
		shake(accelerometer);
		assertEquals("51A100B1C0DE0001", lock(main, "A100B1"));
	}

	@Test
	public void unitPickedInTheLifeTabOpensAtOnce() throws Exception {
		Sensor accelerometer = accelerometer();
		MainActivity main = withAccess();
		click(main, R.id.frame_comunity);
		click(main, R.id.tv_spinner_text);
		ListView villages = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_village_list);
		// Picks the second unit in the village list.
		villages.performItemClick(null, 1, 1);
		click(main, R.id.frame_key);
		// the old unit's lock is not opened
		assertTrue(shadowOf(offer(main, "A100B1")).getBluetoothGatts().isEmpty());
		// The new unit's lock opens, and the frame shows its name A200B2.
		assertEquals("51A200B2C0DE0002", lock(main, "A200B2"));
		// the next opening is let through two seconds after the last
		Thread.sleep(2500);
		shake(accelerometer);
		assertEquals("51A200B2C0DE0002", lock(main, "A200B2"));
	}
}
