/*
 * Performs the same BLE door opening as OpenDoor, but as a started Android service that takes the
 * lock name and card number from the start intent. Each start resets its counters, builds the
 * frame and scans. startfind restarts the scan at 1.5, 3 and 5 seconds while no lock has been
 * found, and an 8-second timeout reports Nofind if the frame has not been written twice. Writes
 * follow the same discover-write-discover loop as OpenDoor, with success reported through the
 * static onStop listener. Unlike OpenDoor, a dropped link is closed and a fresh connection is made
 * from the found device.
 */
package com.velvovex.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class OpenDoorService extends Service {
	/**
	 * The static listeners outlive each service start. The timeout and success paths call them
	 * without a null check, so both must be set before the service starts.
	 */
	private static Nofind nofind = null;

	public static Nofind getNofind() {
		return nofind;
	}

	public static void setNofind(Nofind nofind) {
		OpenDoorService.nofind = nofind;
	}

	private static onStop onstop = null;

	public static onStop getOnstop() {
		return onstop;
	}

	public static void setOnstop(onStop onstop) {
		OpenDoorService.onstop = onstop;
	}

	public interface onStop {
		void stop();
	}

	public interface Nofind {
		void nofind();
	}

	public interface Name {
		void name(String name);
	}

	/**
	 * Same action string as OpenDoor.ACTION.
	 */
	public static final String ACTION = "com.velvovex.service.OpenDoorService";

	private boolean flag = false;
	private long startTime;
	private long endTime;
	private String frame = "51444444ABC00000";
	private String mask = "AAAAAAAAAAAAAAAAAA";
	private String bluetooth_name = null;
	int index = 0;
	int checksum = 0;
	int step = 0;
	/**
	 * Same 20-byte layout as in OpenDoor: the byte 2, then nine hex pairs as ASCII characters,
	 * then the byte 3.
	 */
	byte[] sended = new byte[20];
	private BluetoothAdapter adapter;
	private BluetoothGatt bluetoothGatt = null;
	private final UUID SERVICE_UUID = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private final UUID CHARACTERISTIC_UUID = UUID
			.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
	private BluetoothDevice foundDevice = null;
	/**
	 * Counts writes from onServicesDiscovered. The exchange ends when a successful write finds it
	 * at 2.
	 */
	private int num = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so clients cannot bind; they start the service with an intent
		// carrying bluetooth_name and card_num.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// a sticky restart brings no intent, so no lock to open
		if (intent == null) {
			return;
		}
		startTime = System.currentTimeMillis();
		// Both extras are required. A missing one becomes the text "null" inside the frame, and
		// yihuo's hex parsing then throws.
		bluetooth_name = intent.getStringExtra("bluetooth_name");
		String card_num = intent.getStringExtra("card_num");
		frame = "51" + bluetooth_name + card_num;
		adapter = null;
		// every start makes its own frame and counts its own writes
		checksum = 0;
		num = 0;
		flag = false;
		finded = false;
		yihuo();
		initBluetooth();
		// startfind needs a non-null adapter because its timers use it. When Bluetooth had to be
		// switched on, these timers are what start the scan at all.
		if (adapter != null) {
			startfind();
		}
	}

	private void startfind() {

		// Each task restarts the scan, stopping and then starting it, but only while finded is
		// false. Once a lock has matched, the later tasks do nothing.
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				if (finded == false) {
					adapter.stopLeScan(callback);
					adapter.startLeScan(callback);
				}
			}
		};
		// The three restarts come 1500, 3000 and 5000 ms after start, each on its own Timer
		// thread, and all before the 8000 ms timeout in initBluetooth.
		new Timer().schedule(task, 1500);
		TimerTask task1 = new TimerTask() {

			@Override
			public void run() {
				if (finded == false) {
					adapter.stopLeScan(callback);
					adapter.startLeScan(callback);
				}
			}
		};
		new Timer().schedule(task1, 3000);
		TimerTask task2 = new TimerTask() {

			@Override
			public void run() {
				if (finded == false) {
					adapter.stopLeScan(callback);
					adapter.startLeScan(callback);
				}
			}
		};
		new Timer().schedule(task2, 5000);
	}

	private void initBluetooth() {
		// Without BLE support this only warns; the code still goes on to get the adapter.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "您的手机不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
		}

		// 初始化蓝牙
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bluetoothManager.getAdapter();

		// 判断Bluetooth是否可用
		if (null == adapter) {
			// No Bluetooth: no lock can be found.
			if (nofind != null) {
				nofind.nofind();
			}
		} else if (!adapter.isEnabled()) {
			// 开启蓝牙
			adapter.enable();
			// Enabling Bluetooth does not scan here; startfind's first restart at 1500 ms begins
			// the scan. The 8000 ms timeout counts from this moment.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					adapter.stopLeScan(callback);
					// flag still false after 8 seconds means the two writes did not complete, even
					// if a lock was found and connected.
					if (flag == false) {
						nofind.nofind();
					}
				}
			}, 8000);
		} else {

			// Bluetooth is already on, so scanning starts at once; startfind may restart it before
			// a match.
			adapter.startLeScan(callback);
			// 搜索BLE设备
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					adapter.stopLeScan(callback);
					if (flag == false) {
						nofind.nofind();
					}
				}
			}, 8000);
		}

	}

	@SuppressLint("NewApi")
	private LeScanCallback callback = new LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			System.out.println(">>>>>>>" + device.getName() + bluetooth_name);
			// Exact name match; devices that advertise no name are skipped.
			if (device.getName() != null && device.getName().equals(bluetooth_name)) {
				adapter.stopLeScan(callback); // ble stop scan
				// Kept so that a disconnect can open a new connection to the same device.
				foundDevice = device;
				new Thread(new Runnable() {

					@SuppressLint("NewApi")
					@Override
					public void run() {
						bluetoothGatt = device.connectGatt(OpenDoorService.this, false,
								gattCallback);
					}
				}).run();
				// Set after the connection request; it stops startfind's later restarts.
				finded = true;
			}
		}
	};

	/**
	 * Reset in onStart, and true once a device with the wanted name has been seen.
	 */
	private boolean finded = false;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			System.out.println(">>>>>>>>>>>>onConnectionStateChange" + newState
					+ ">>>:" + status);
			if ((BluetoothProfile.STATE_CONNECTED == newState)) { // 已经连接上设备

				// Connecting leads to service discovery, and discovery performs the write.
				gatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				// the lost link is let go before a new one is made
				gatt.close();
				// The old gatt is closed and a new one is made from foundDevice, which onLeScan
				// set before the first connect. bluetoothGatt then refers to the new connection.
				bluetoothGatt = foundDevice.connectGatt(OpenDoorService.this, false, gattCallback);
			}
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>><><><><><" + status);
			// Same loop as OpenDoor: a success with num below 2 asks for discovery again after 200
			// ms, leading to the next write. A failed write retries discovery at once.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				bluetoothGatt = gatt;
				if (num < 2) {
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							bluetoothGatt.discoverServices();
						}
					};
					new Timer().schedule(task, 200);
				}
				// After the second write, only the flag and the listener are touched; the
				// connection stays open until onDestroy.
				if (num == 2) {
					flag = true;
					onstop.stop();
				}

			} else {
				gatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			// There is no num guard here, so each successful discovery writes the frame and counts
			// it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				final BluetoothGattService service = gatt
						.getService(SERVICE_UUID);
				final BluetoothGattCharacteristic characteristic = service
						.getCharacteristic(CHARACTERISTIC_UUID);
				gatt.setCharacteristicNotification(characteristic, true);
				characteristic.setValue(sended);
				gatt.writeCharacteristic(characteristic);
				endTime = System.currentTimeMillis();
				System.out.println(">>>>>>>>>>>>>>>>>>>>>"
						+ (endTime - startTime));
				num++;
			} else {
				gatt.discoverServices();
			}
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		// Cleanup waits 100 ms and runs on a Timer thread. It checks adapter for null, which
		// covers a service that never reached initBluetooth.
		super.onDestroy();
		TimerTask task = new TimerTask() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (adapter != null) {
					adapter.stopLeScan(callback);
				}
				if (bluetoothGatt != null) {
					bluetoothGatt.disconnect();
					bluetoothGatt.close();
				}
				if (foundDevice != null) {
					foundDevice = null;
				}

			}
		};
		new Timer().schedule(task, 100);
	}

	/**
	 * Builds sended exactly as OpenDoor.yihuo does. It computes an XOR checksum over the first 16
	 * hex digits and appends it as two digits. It then XORs nine frame pairs with the mask and
	 * stores them as ASCII hex between the bytes 2 and 3. onStart resets checksum first, because
	 * the loop XORs into it rather than assigning it.
	 */
	public void yihuo() {
		System.out.println(">>>>>>>>>>>" + frame);
		sended[0] = 2;
		for (int i = 0; i < 8; i++) {
			checksum = checksum
					^ Integer.parseInt(frame.substring(i * 2, i * 2 + 2), 16);

		}
		if (checksum < 16) {
			// 校验值补足两位十六进制
			frame = frame + "0" + Integer.toHexString(checksum);
		} else {
			frame = frame + Integer.toHexString(checksum);
		}
		for (int i = 0; i < 9; i++) {
			String temp = Integer.toHexString(
					Integer.parseInt(frame.substring(i * 2, i * 2 + 2), 16)
							^ Integer.parseInt(
									mask.substring(i * 2, i * 2 + 2), 16))
					.toUpperCase(Locale.US);
			// Keeps two characters per pair: 0x0C becomes "C", and then "0C".
			if (temp.length() == 1) {
				temp = 0 + temp;
			}
			sended[i * 2 + 1] = (byte) temp.charAt(0);
			sended[i * 2 + 2] = (byte) temp.charAt(1);
		}
		sended[19] = 3;
	}

}
