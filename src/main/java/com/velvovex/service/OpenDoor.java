/*
 * Opens a door lock over Bluetooth Low Energy by finding a device whose advertised name equals the
 * given lock name and writing a 20-byte frame to it. onStart builds the frame from the lock name
 * and card number in yihuo, then initBluetooth scans for up to stopTime milliseconds. A name match
 * stops the scan and connects. Each service discovery writes the frame, and each successful write
 * schedules another discovery until the frame has been written twice. The static onStop listener
 * then hears of success, while the static Nofind listener hears when BLE is unavailable or the
 * scan window ends without success.
 */
package com.velvovex.service;

import android.annotation.SuppressLint;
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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙开门
 * 
 */
@SuppressLint("NewApi")
public class OpenDoor {
	/**
	 * 全局常量
	 * 
	 */
	public static final String ACTION = "com.velvovex.service.OpenDoorService";
	/**
	 * 接口
	 * 
	 */
	public interface Name {
		void name(String name);
	}

	/**
	 * Static, so one listener serves every OpenDoor instance. It is called after the second
	 * successful write, and a null listener is skipped.
	 */
	private static onStop onstop = null;
	/**
	 * Called when scanning cannot start or times out without success. A null listener is skipped.
	 */
	private static Nofind nofind = null;
	public static Nofind getNofind() {
		return nofind;
	}

	public static void setNofind(Nofind nofind) {
		OpenDoor.nofind = nofind;
	}

	public static onStop getOnstop() {
		return onstop;
	}

	public static void setOnstop(onStop onstop) {
		OpenDoor.onstop = onstop;
	}

	public interface onStop {
		void stop();
	}
	public interface Nofind
	{
		void nofind();
	}
	/**
	 * Only stores its arguments; nothing touches Bluetooth until onStart. bluetooth_name must
	 * equal the lock's advertised name, and together with card_num it must give at least 14 hex
	 * digits, because yihuo parses the first 16 digits of "51" + name + card.
	 */
	public OpenDoor(Context context, String bluetooth_name, String card_num) {
		this.context = context;
		this.bluetooth_name = bluetooth_name;
		this.card_num = card_num;
	}

	/**
	 * 全局变量
	 */
	private String bluetooth_name = null;
	private String card_num = null;
	/**
	 * Set true only after the second successful write. The timeout checks it to decide between
	 * doing nothing and tearing down and reporting Nofind.
	 */
	private boolean flag = false;
	private long startTime;
	private long endTime;

	/**
	 * 业务逻辑变量
	 */
	private String frame = "51444444ABC00000";
	/**
	 * XORed pair by pair with the first 18 hex digits of the frame; its 18 digits give the nine
	 * pairs that yihuo sends.
	 */
	private String mask = "AAAAAAAAAAAAAAAAAA";
	int index = 0;
	int checksum = 0;
	int step = 0;
	/**
	 * Outgoing frame: byte 0 is 2, bytes 1 to 18 hold nine pairs of uppercase hex characters as
	 * ASCII codes, and byte 19 is 3.
	 */
	byte[] sended = new byte[20];
	private Context context;
	private BluetoothAdapter adapter;
	private BluetoothGatt bluetoothGatt = null;

	/**
	 * Constants
	 */
	private final UUID SERVICE_UUID = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private final UUID CHARACTERISTIC_UUID = UUID
			.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
	/**
	 * bluetooth services fields
	 */
	private BluetoothDevice foundDevice = null;
	/**
	 * Counts frame writes started by onServicesDiscovered. Values below 2 trigger another round,
	 * and 2 ends the exchange.
	 */
	private int num = 0;
	
	/**
	 * 打开蓝牙模块
	 */

	private void initBluetooth() {

		// 判断设备是否支持BLE
		boolean ble = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
		if (!ble) {
			Toast.makeText(context, "您的手机不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
		}

		// 初始化蓝牙
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter may return null. Together with the BLE check, it picks one of three paths:
		// report Nofind at once, switch Bluetooth on and scan after a delay, or scan straight
		// away.
		adapter = bluetoothManager.getAdapter();

		// 判断Bluetooth是否可用
		if (null == adapter || !ble) {
			// No Bluetooth, or none that scans for BLE locks: no lock can be found.
			if (nofind != null) {
				nofind.nofind();
			}
		} else if (!adapter.isEnabled()) {
			// 开启蓝牙
			adapter.enable();
			// new Handler() binds to the calling thread's Looper, so onStart must run on a thread
			// that has one. Both delays count from this moment, not from each other. With the
			// default stopTime of 6000, the scan starts at 1500 ms and stops at 6000 ms, lasting
			// about 4500 ms, so stopTime has to stay above 1500.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					adapter.startLeScan(callback); // ble start scan
				}
			}, 1500);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					adapter.stopLeScan(callback);
					// flag still false means the frame was not written twice in time, so the
					// connection is torn down and Nofind fires.
					if (flag == false) {
						onDestroy();
						if (nofind!=null)
						{
							nofind.nofind();	
						}
						
					}
				}
			}, stopTime);
		} else {
			// 搜索BLE设备
			if (adapter != null && adapter.isEnabled()) {
				// Bluetooth is already on, so scanning starts at once and lasts stopTime
				// milliseconds, 6000 by default.
				adapter.startLeScan(callback);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						adapter.stopLeScan(callback);
						if (flag == false) {
							onDestroy();
							if (nofind!=null){
								nofind.nofind();
							}
						}
					}
				}, stopTime);
			}
		}

	}

	/**
	 * 搜索BLE蓝牙设备
	 */

	private LeScanCallback callback = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			System.out.println(">>>>>>>" + device.getName() + bluetooth_name);
			// 如果找到了对应名称的设备,关闭扫描。
			if (device.getName() != null && device.getName().equals(bluetooth_name)) {
				// The match is by exact, case-sensitive name, and a device that advertises no name
				// is ignored. The scan stops at the first match, so only one lock is connected.
				adapter.stopLeScan(callback); // ble stop scan
				new Thread(new Runnable() {

					@Override
					public void run() {
						// autoConnect false asks for a direct connection; its results arrive in
						// gattCallback.
						bluetoothGatt = device.connectGatt(context, false, gattCallback);
						foundDevice = device;
					}
				}).run();
			}
		}

	};

	/**
	 * 监听蓝牙设备状态， 连接和断开时执行onConnectionStateChange (), 发现服务时执行
	 * onServicesDiscovered
	 */

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@SuppressWarnings("deprecation")
		@Override
		// 连接状态改变时的回调方法，此方法一般会在连接和断开时触发
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			System.out.println(">>>>>>>>>>>>onConnectionStateChange" + newState
					+ ":" + status);
			// Connecting leads to service discovery, and discovery performs the write.
			if ((BluetoothProfile.STATE_CONNECTED == newState)) { // 已经连接上设备
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A dropped link is reconnected on the same gatt object. When it comes
						// back, discovery runs again, and so does the next write if fewer than two
						// have been made.
						gatt.connect();
					}
				}).run();
			}
		}

		@Override
		// 当写出特征值得时候的回调信息，调用writer方法时将触发此方法。
		public void onCharacteristicWrite(final BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>><><><><><" + status);
			// A successful write stores this gatt. While fewer than two writes are done, it asks
			// for discovery again after 200 ms, which triggers the next write. Trace: discover,
			// write (num 1), success, 200 ms, discover, write (num 2), success, finish. A failed
			// write retries discovery at once without counting.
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
				// On the second successful write, success is marked before the listener is told,
				// and then the connection is released; onDestroy repeats the release on a timer.
				if (num == 2) {
					flag=true;
					if (onstop!=null){
					onstop.stop();
					}
					gatt.close();
					gatt.disconnect();
					onDestroy();
				}

			} else {
				gatt.discoverServices();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		// 发现新服务
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				// This guard stops writes once two have been sent, even if discovery runs again.
				if (num < 2) {
					final BluetoothGattService service = gatt
							.getService(SERVICE_UUID);
					final BluetoothGattCharacteristic characteristic = service
							.getCharacteristic(CHARACTERISTIC_UUID);
					// Notifications are switched on before each write. The value written is the
					// frame that yihuo built in onStart.
					gatt.setCharacteristicNotification(characteristic, true);
					characteristic.setValue(sended);
					gatt.writeCharacteristic(characteristic);
					endTime = System.currentTimeMillis();
					System.out.println(">>>>>>>>>>>>>>>>>>>>>"
							+ (endTime - startTime));
					num++;
				}

			} else {
				gatt.discoverServices();
			}
		}
	};

	public int getStopTime() {
		return stopTime;
	}

	/**
	 * Takes effect only if called before onStart, because initBluetooth reads stopTime when it
	 * posts the timeout.
	 */
	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * The order matters: the frame must be built before scanning, since a write can follow as soon
	 * as the lock is found.
	 */
	public void onStart() {
		startTime = System.currentTimeMillis();
		frame = "51" + bluetooth_name + card_num;
		adapter = null;
		yihuo();
		initBluetooth();

	}

	/**
	 * Cleanup runs 100 ms later on a Timer thread, not on the caller's thread. It stops the scan,
	 * drops the GATT connection and forgets the device. It uses adapter, so initBluetooth must
	 * have set it.
	 */
	public void onDestroy() {
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				adapter.stopLeScan(callback);
				if (bluetoothGatt != null) {
					bluetoothGatt.disconnect();
					// closed, the link is let go and not connected again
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
	 * Scan window in milliseconds, measured from when initBluetooth runs. When it ends, the scan
	 * stops and lack of success is reported.
	 */
	public int stopTime = 6000;

	/**
	 * 计算异或校验值并生成发送数据
	 */
	private void yihuo() {

		sended[0] = 2;

		// XORs the first eight hex pairs, 16 digits, of the frame. The frame must be at least that
		// long and contain only hex digits, or substring or parseInt throws.
		for (int i = 0; i < 8; i++) {
			checksum = checksum
					^ Integer.parseInt(
							frame.substring(i * 2, i * 2 + 2), 16);
		}
		if (checksum < 16) {
			// 校验值补足两位十六进制
			frame = frame + "0" + Integer.toHexString(checksum);
		} else {
			// A checksum of 0xB0 already has two digits and is appended as "b0". toHexString gives
			// lowercase, which parseInt below still reads.
			frame = frame + Integer.toHexString(checksum);
		}
		// Reads nine pairs, the first 18 digits of the frame, XORs each with the matching mask
		// pair, and stores the result as two ASCII characters. The checksum is the ninth pair only
		// when "51" + name + card is exactly 16 digits long.
		for (int i = 0; i < 9; i++) {
			String temp = Integer.toHexString(Integer.parseInt(
					frame.substring(i * 2, i * 2 + 2),
					16)
					^ Integer.parseInt(
							mask.substring(i * 2, i * 2 + 2), 16))
					.toUpperCase(Locale.US);
			// For example, a pair that XORs to 0x05 gives "5", which is padded to "05" and stored
			// as the codes of '0' and '5'.
			if (temp.length() == 1) {
				temp = 0 + temp;
			}
			// Pair i fills bytes 2i+1 and 2i+2, so pairs 0 to 8 cover bytes 1 to 18, between the
			// fixed first and last bytes.
			sended[i * 2 + 1] = (byte) temp.charAt(0);
			sended[i * 2 + 2] = (byte) temp.charAt(1);
		}
		sended[19] = 3;

	}

}
