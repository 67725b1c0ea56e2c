/*
 * Bound service that owns one GATT connection per entry of Config.meters, keyed by the entry's
 * list index (tag). initialize must succeed first, because connect and the GATT calls return early
 * while the adapter is null. Callbacks map the remote address back to a tag with getTag and
 * forward events to Config.bleThread's handler. A connection runs connect, then discoverServices
 * on the connected callback, then a GATT_SUCCESS message once services are found.
 */
package com.welnotro.meter.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.welnotro.meter.actions.Config;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙后台服务: 连接每个插座的 GATT, 回调都交给蓝牙线程处理
 */
@SuppressLint("NewApi")
public class BluetoothService extends Service {
	private final static String TAG = "BluetoothService";
	// 通知开关描述符 0x2902
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder binder = new LocalBinder();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;

	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 取得蓝牙适配器, 没有时返回 false
	 */
	public boolean initialize() {
		// The manager is fetched once and cached, while the adapter is read again on every call.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * 连接第 tag 个插座, GATT 存在 Config.meters.get(tag).mBluetoothGatt
	 */
	public void connect(int tag, String address) {
		// tag must be a valid index into Config.meters. A null adapter, a null address or too
		// large a tag only logs and returns.
		if (bluetoothAdapter == null || address == null || tag >= Config.meters.size()) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return;
		}
		Config.meter meter = Config.meters.get(tag);
		// 旧的连接先关掉再重连
		if (meter.mBluetoothGatt != null) {
			// close() releases the old handle before a new one replaces it in the meter.
			meter.mBluetoothGatt.close();
			meter.mBluetoothGatt = null;
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address string.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		meter.connectionState = Config.CONNECTING;
		// autoConnect is false, so this is a direct attempt. Its result reaches gattCallback,
		// which finds the meter again by address.
		meter.mBluetoothGatt = device.connectGatt(this, false, gattCallback);
		Log.d(TAG, "Trying to create a new connection: " + address);
	}

	public List<BluetoothGattService> getSupportedGattServices(int tag) {
		BluetoothGatt gatt = getGatt(tag);
		if (gatt == null) {
			return null;
		}
		return gatt.getServices();
	}

	public void readCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = getGatt(tag);
		if (gatt == null || characteristic == null) {
			return;
		}
		gatt.readCharacteristic(characteristic);
	}

	public void writeCharacteristic(int tag, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = getGatt(tag);
		if (gatt == null || characteristic == null) {
			return;
		}
		gatt.writeCharacteristic(characteristic);
	}

	/**
	 * 打开/关闭通知, 同时写插座的 0x2902 描述符
	 */
	public void setCharacteristicNotification(int tag,
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		BluetoothGatt gatt = getGatt(tag);
		if (gatt == null || characteristic == null) {
			return;
		}
		gatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
	}

	private BluetoothGatt getGatt(int tag) {
		if (bluetoothAdapter == null || tag < 0 || tag >= Config.meters.size()) {
			return null;
		}
		// Null until connect has run for this tag.
		return Config.meters.get(tag).mBluetoothGatt;
	}

	// 按地址找到插座在列表里的位置
	private int getTag(BluetoothGatt gatt) {
		String address = gatt.getDevice().getAddress();
		for (int i = 0; i < Config.meters.size(); i++) {
			// Callbacks carry only the GATT, so the address is the link back to the index. A meter
			// removed from the list gives -1, and its events are dropped.
			if (Config.meters.get(i).address.equals(address)) {
				return i;
			}
		}
		return -1;
	}

	// 交给蓝牙线程
	private void broadcastUpdate(int what, int tag, byte[] data) {
		// Events are dropped silently when the Bluetooth thread or its handler does not exist yet.
		if (Config.bleThread == null || Config.bleThread.getHandler() == null) {
			return;
		}
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = tag;
		if (data != null) {
			Bundle bundle = new Bundle();
			// The value is cloned so the message keeps these bytes even if the characteristic's
			// array is later changed.
			bundle.putByteArray("EXTRA_DATA", data.clone());
			msg.setData(bundle);
		}
		Config.bleThread.getHandler().sendMessage(msg);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			int tag = getTag(gatt);
			if (tag < 0) {
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server, discovering services");
				// Services must be discovered before characteristics can be used, so connecting
				// alone sends no message. Readiness is reported from onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				// The GATT object is not closed here and stays in the meter until connect replaces
				// it.
				broadcastUpdate(Config.STATE_DISCONNECTED, tag, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			int tag = getTag(gatt);
			if (tag >= 0 && status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(Config.GATT_SUCCESS, tag, null);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			int tag = getTag(gatt);
			if (tag < 0 || status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			// On the Bluetooth base UUID, whose version nibble is 1, timestamp() equals the 16-bit
			// short id. For example, 00002a00-0000-1000-8000-00805f9b34fb gives 0x2A00.
			switch ((int) characteristic.getUuid().timestamp()) {
			case 0x2A00: // 名字
				broadcastUpdate(Config.ACTION_DATA_NAME, tag, characteristic.getValue());
				break;
			case 0xFFF1: // 版本
				broadcastUpdate(Config.ACTION_DATA_VER, tag, characteristic.getValue());
				break;
			default:
				break;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			int tag = getTag(gatt);
			if (tag >= 0) {
				// Notifications from any characteristic are forwarded as raw bytes, and parsing is
				// left to the Bluetooth thread.
				broadcastUpdate(Config.ACTION_DATA_AVAILABLE, tag, characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// 固件包发完一包, 发下一包
			if (Config.isUpdateSendData && Config.firmwareUpdateHandler != null) {
				// This callback only paces the firmware upload; outside an update, write
				// completions send nothing.
				Config.firmwareUpdateHandler.sendEmptyMessage(Config.FIRMWARE_UPDATE_SEND_SUCCEED);
			}
		}
	};
}
