/*
 * Started service that runs one Bluetooth LE scan for SCAN_PERIOD ms and then stops itself. Each
 * device whose name equals Config.BLUETOOTHNAME and whose address is new is added to both
 * Config.newmeters and Config.meters, and the list is saved at once. Start requests during a scan
 * only push the stop time back.
 */
package com.welnotro.meter.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welnotro.meter.actions.Config;

/**
 * 扫描几秒钟, 新发现的插座加入设备列表并保存, 然后停止
 */
@SuppressLint("NewApi")
public class ScanService extends Service {
	private final static String TAG = "ScanService";
	// 扫描时间
	private static final long SCAN_PERIOD = 3000;

	private BluetoothAdapter bluetoothAdapter;
	private Handler handler;
	/**
	 * True only between a successful startLeScan and the stop, so stopLeScan runs at most once per
	 * scan.
	 */
	private boolean scanning = false;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 正在扫描时不重复开始, 停止时间往后推
		if (!scanning) {
			startScan();
		} else {
			handler.removeCallbacks(stopScan);
			// The scan ends SCAN_PERIOD after the latest start request, so a request 2 s into a
			// scan makes it last 5 s.
			handler.postDelayed(stopScan, SCAN_PERIOD);
		}
		// START_NOT_STICKY keeps the system from restarting the service after it is killed.
		return START_NOT_STICKY;
	}

	private void startScan() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			Log.w(TAG, "Bluetooth is off, no scan");
			stopSelf();
			return;
		}
		// startLeScan returns false when the scan could not start, and the service then stops
		// without scheduling a stop.
		scanning = bluetoothAdapter.startLeScan(leScanCallback);
		if (!scanning) {
			stopSelf();
			return;
		}
		handler.postDelayed(stopScan, SCAN_PERIOD);
	}

	// 时间到停止扫描
	private Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			if (scanning) {
				bluetoothAdapter.stopLeScan(leScanCallback);
				scanning = false;
			}
			stopSelf();
		}
	};

	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// 只有找新设备 (newmodule 0) 才加入; 已有设备时的扫描 (1, 蓝牙线程每三轮) 不加, 删掉的不再回来
			// 列表最多10个
			if (!Config.BLUETOOTHNAME.equals(device.getName()) || Config.newmodule != 0 || Config.meters.size() >= 10) {
				return;
			}
			String address = device.getAddress();
			// 已在列表中的不再加入
			for (int i = 0; i < Config.meters.size(); i++) {
				if (Config.meters.get(i).address.equals(address)) {
					return;
				}
			}
			Config.meter meter = new Config.meter();
			meter.address = address;
			meter.name = device.getName();
			meter.isFind = true;
			Config.newmeters.add(meter);
			Config.meters.add(meter);
			// The list is saved after every new device, so each find is kept even if the scan is
			// cut short.
			Config.writeList(); // 保存设备列表
			Log.i(TAG, "found " + address);
		}
	};

	@Override
	public void onDestroy() {
		// The pending stop is removed so it cannot run after the service is destroyed.
		handler.removeCallbacks(stopScan);
		if (scanning) {
			bluetoothAdapter.stopLeScan(leScanCallback);
			scanning = false;
		}
		super.onDestroy();
	}
}
