/*
 * Finds a Bluetooth LE device whose advertised name equals the given name, connects to it and
 * writes a 20-byte frame, built from that name and a card number, to one characteristic twice.
 * onStart builds the frame with yihuo, then initBluetooth starts a scan that stops after stopTime
 * milliseconds. The scan callback connects on a name match, and the GATT callbacks chain service
 * discovery, write and rediscovery. The field num counts writes, and flag records that both writes
 * succeeded so the scan timeout skips its own onDestroy call. onDestroy releases the scan and
 * connection 100 ms later on a Timer thread.
 */
package com.velvovex.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class UpdateBluetoothName {
	
	private Context context;
	private String bluetooth_name=null;//要匹配的蓝牙名称
	private String card_num=null;
	private BluetoothAdapter adapter;
	/**
	 * Set true only after the second write succeeds; the scan-timeout runnables call onDestroy
	 * only while it is still false.
	 */
	private boolean flag=false;
	private long startTime,endTime;
	public static final String ACTION="com.velvovex.service.OpenDoorService";
	
	/**
	 * Replaced in onStart. yihuo reads its first 16 hex characters and appends the checksum, so
	 * the checksum becomes the ninth byte only when name plus card number are exactly 14 hex
	 * digits.
	 */
	private String frame = "51444444ABC00000";
    /**
     * Nine 0xAA bytes; yihuo XORs each of the nine frame bytes with one of them.
     */
    private String mask = "AAAAAAAAAAAAAAAAAA";
    int counter=0;
    int checksum=0;
    int index=0;
    /**
     * Bytes written to the characteristic: 0x02, then eighteen ASCII hex characters, then 0x03.
     */
    byte sended[]=new byte[20];
	
	public UpdateBluetoothName(Context context,String bluetooth_name,String card_num) {
		super();
		this.context = context;
		this.bluetooth_name=bluetooth_name;
		this.card_num=card_num;
	}
	
	public interface Name
	{
		public void name(String name);
	}
	/**
	 * 自动扫描连接方法
	 */

	private void initBluetooth() {
	
		//查看手机是否支持蓝牙
		if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			Toast.makeText(context, "您的手机不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
		}
	
		//初始化蓝牙适配器
		BluetoothManager bluetoothManager=(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adapter=bluetoothManager.getAdapter();
		// With no adapter neither branch runs, so nothing is scanned.
		if(adapter!=null&&adapter.isEnabled()){
			adapter.startLeScan(callback);
			
			new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				adapter.stopLeScan(callback);
    				if (!flag) {
    					onDestroy();
    				}
    			}
    		}, stopTime);	
		}
		
		else if(adapter!=null){
			// Enabling is asynchronous, so scanning starts 1500 ms later.
			adapter.enable();
			new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				adapter.startLeScan(callback);
    			}
    		}, 1500);	
			// This delay is counted from now, not from the delayed scan start, so with the default
			// 6000 ms the scan lasts about 4500 ms.
			new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				adapter.stopLeScan(callback);
    				if (!flag) {
    					onDestroy();
    				}
    			}
    		}, stopTime);	
		}
	}
	
	/**
	 * 搜索到连接的蓝牙则停止扫描并连接指定蓝牙
	 */
	private BluetoothAdapter.LeScanCallback callback=new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
			System.out.println(">>>>>>>:"+device.getName()+bluetooth_name);
			// Exact, case-sensitive match on the advertised name; devices that advertise no name
			// are ignored.
			if(device.getName()!=null&&device.getName().equals(bluetooth_name)){
				adapter.stopLeScan(callback);//搜索到要连接的蓝牙则停止搜索
				// Kept so a dropped connection can be reopened without scanning again.
				foundDevice=device;//蓝牙设备
				//连接蓝牙
		        new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Passing false for autoConnect asks for a direct connection attempt.
						bluetoothGatt=device.connectGatt(context, false, gattCallback);
						}
				}).run();
			}
		}
	};
	private BluetoothGatt bluetoothGatt=null;
	/**
	 * The service is looked up by this UUID and the characteristic inside it by the next one.
	 */
	private final UUID SERVICE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
	
	/**
	 * 搜索连接后返回的动作
	 */
	private final BluetoothGattCallback gattCallback=new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			System.out.println(">>>>>>>>>>>>onConnectionStateChange2:"+newState+":"+status);
			if(BluetoothGatt.STATE_CONNECTED==newState){//连接成功之后搜索蓝牙服务
				gatt.discoverServices();
			}else if(newState==BluetoothGatt.STATE_DISCONNECTED){
				//断开连接之后重新连接蓝牙设备, 先放开断开的连接
				gatt.close();
			      new Thread(new Runnable() {
					
					@Override
					public void run() {
						bluetoothGatt=foundDevice.connectGatt(context, false, gattCallback);
					}
				}).run();
			}
		}
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>><><><><><2:"+status);
			if(status==BluetoothGatt.GATT_SUCCESS){
				// Stored so the delayed task below rediscovers on the connection that just wrote.
				bluetoothGatt=gatt;
				// Trace: the first discovery writes and sets num to 1; that write's success
				// schedules rediscovery 200 ms later, which writes again and sets num to 2; the
				// second success reaches the branch below.
				if(num<2){
					TimerTask task = new TimerTask(){  
					    public void run() { 
					    	bluetoothGatt.discoverServices();
					    }  
					};
					new Timer().schedule(task, 200); 
				}	
				if (num==2) {
					flag=true;
					gatt.close();
					gatt.disconnect();
					onDestroy();
				}
				
			}else{
				// A failed write triggers rediscovery; onServicesDiscovered writes again only
				// while num is below 2.
				gatt.discoverServices();
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status){
			
			if(status==BluetoothGatt.GATT_SUCCESS){
				if(num<2){
					BluetoothGattService service=gatt.getService(SERVICE_UUID);
		        BluetoothGattCharacteristic characteristic=service.getCharacteristic(CHARACTERISTIC_UUID);
		        // Enables notifications for this characteristic locally on the GATT client.
		        gatt.setCharacteristicNotification(characteristic, true);
		      //向特征中写入数据
		        characteristic.setValue(sended);
		        gatt.writeCharacteristic(characteristic);
		        // Elapsed milliseconds from onStart to this write are printed for timing.
		        endTime = System.currentTimeMillis();
		        System.out.println(">>>>>>>>>>>>>>>>>>>>>2:"+(endTime-startTime));
		        num++;
				}
			}else{
				gatt.discoverServices();
			}
		};
	};
	private int num=0;
	private BluetoothDevice foundDevice=null;
	
	/**
	 * Read when initBluetooth posts its stop task, so a change takes effect only if made before
	 * onStart.
	 */
	public int stopTime=6000;
	
	
	public int getStopTime() {
		return stopTime;
	}


	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * Order matters: the frame must be built before scanning. It must run on a thread with a
	 * Looper, as new Handler() binds to the calling thread's looper.
	 */
	public void onStart() {
		startTime=System.currentTimeMillis();
		frame="51"+bluetooth_name+card_num;
		 adapter=null;
		 yihuo();
		 initBluetooth();
		
	}

	/**
	 * The release runs on a Timer thread after 100 ms; it stops the scan, disconnects and closes
	 * the GATT handle, and clears the stored device.
	 */
	public void onDestroy() {
		TimerTask task = new TimerTask(){  
		    public void run() { 
		    	  adapter.stopLeScan(callback);
	    	if(bluetoothGatt!=null){
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
			}
			if(foundDevice!=null){
				foundDevice=null;
			}
		    }  
		};
		new Timer().schedule(task, 100); 
		
		}
	
	private void yihuo()
	{
		sended[0]=0x02;
        // XOR of the first eight frame bytes, each parsed from two hex characters.
        for (int i = 0; i < 8; i++)
            checksum = checksum ^ Integer.parseInt(frame.substring(i * 2, i * 2 + 2), 16);
        //校验位不足两位补0
        if (checksum < 0x10)
            frame = frame + "0" + Integer.toHexString(checksum);
        else
            frame = frame + (Integer.toHexString(checksum));
       //通信数据前9位与mask异或
        for (int i = 0; i < 9; i++) {
            // Example: frame byte "51" is 0x51, XOR 0xAA gives 0xFB, so temp is "FB"; a result
            // below 0x10 is padded below with a leading "0".
            String temp = Integer.toHexString(Integer.parseInt(frame.substring(i * 2, i * 2 + 2), 16) ^ Integer.parseInt(mask.substring(i * 2, i * 2 + 2), 16)).toUpperCase(Locale.US);
            //若去异或的到的temp少于两位补0
            if (temp.length() == 1)
                temp = 0  + temp;

           // Byte i goes to slots 2i+1 and 2i+2 as ASCII characters, so 0xFB becomes 'F' and 'B'
           // in slots 1 and 2.
           sended[i * 2 + 1] = (byte)temp.charAt(0);
            sended[i * 2 + 2] = (byte)temp.charAt(1);

        }
        sended[19]=0x03;
	}
}
