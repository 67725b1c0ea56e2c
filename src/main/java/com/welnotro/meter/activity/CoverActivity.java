/*
 * Splash screen that sets up the app's shared state in Config and then moves to SearchingActivity.
 * inits registers for Bluetooth adapter state changes, records screen metrics, checks for
 * Bluetooth LE and starts the shared BleThread and NetThread once. BluetoothService is bound right
 * away if the adapter is on, or after the receiver sees STATE_ON following enable(). On connection
 * the service is initialized and a BLE_SCAN_START message starts ScanService. Separately, a
 * delayed message opens the search screen after SPLASH_DELAY_MILLIS unless back or onDestroy
 * removes it first.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.actions.token;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.service.BluetoothService;
import com.welnotro.meter.service.ScanService;
import com.welnotro.meter.thread.BleThread;
import com.welnotro.meter.thread.NetThread;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.utils.StaticUtil;
import com.welnotro.meter.view.CustomToast;

public class CoverActivity extends BaseActivity {

	private final static String TAG = "CoverActivity";

	private BluetoothManager bluetoothManager;

	private boolean isFirstIn;// 是否是第一次启动

	private static final int SPLASH_DELAY_MILLIS = 4000;

	/**
	 * Publishes the bound service in Config.bluetoothService and clears it again when the service
	 * disconnects.
	 */
	private ServiceConnection bluetoothConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Config.bluetoothService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Config.bluetoothService = ((BluetoothService.LocalBinder)service).getService();
			// If Bluetooth cannot start, the screen is finished and no scan is started.
			if (!Config.bluetoothService.initialize()){
				Log.e("TAG", "Unable to initialize Bluetooth");
				finish();
				return;
			}
			// arg1 records whether any meters are already known: 0 when Config.meters is empty, 1
			// otherwise. The handler copies it into Config.newmodule before starting ScanService.
			if (Config.meters.size() == 0) {
				Message msg = new Message();
				msg.what = Config.BLE_SCAN_START;
				msg.arg1 = 0;
				handler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = Config.BLE_SCAN_START;
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
		}
	};
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Config.BLE_SCAN_START:// 开始扫描
					Config.newmodule = (byte) msg.arg1;
					Intent startscanService = new Intent(CoverActivity.this, ScanService.class);
					startService(startscanService);
					Log.i(TAG,"开始扫描了");
					break;
	
				case 2:
					// 进入主页面
					startActivity(SearchingActivity.class);
					defaultFinish();
					StaticUtil.enterAnimation(CoverActivity.this);
					break;
	
				default:
					break;
			}
		};
	};
	/**
	 * Reacts only to adapter state changes and reads the state from Config.bluetoothAdapter, not
	 * from the intent. On STATE_ON it binds BluetoothService; this is how the service gets bound
	 * after initBle calls enable().
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				switch (Config.bluetoothAdapter.getState()) {
				case BluetoothAdapter.STATE_ON:
					bindService(new Intent(CoverActivity.this,
							BluetoothService.class), bluetoothConnection,
							Context.BIND_AUTO_CREATE);
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_cover);
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}

	@Override
	protected void inits() {
		initLanguage();
		initCurrencySymbol();
		Config.token = new token();
		Config.coverHandler = handler;
		// Registered before initBle so the STATE_ON broadcast that follows enable() is not missed.
		// It is registered even when initBle then finishes the screen, and onDestroy unregisters
		// it.
		registerReceiver(receiver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
		
		initDeviceList();
		initPhoneParameter();
		initBle();
		// Without Bluetooth or its LE feature initBle has finished the screen: nothing more starts.
		if (isFinishing()) {
			return;
		}
		initPreferences();
		// 启动蓝牙线程
		if (Config.bleThread == null) {
			Config.bleThread = new BleThread(CoverActivity.this);
			Config.bleThread.start();
		}
		if (Config.netThread == null) {// 启动网络线程
			Config.netThread = new NetThread();
			Config.netThread.start();
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 获得当前手机参数
	 */
	private void initPhoneParameter() {
		// Stores the display size in pixels and the density in Config.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;// 宽度(像素)
		int h = dm.heightPixels;// 高度(像素)
		float density = dm.density;// 密度
		int densityDpi = dm.densityDpi;// 密度DPI
		Config.widthPixels = w;
		Config.heightPixels = h;
		Config.density = density;
		Config.densityDpi = densityDpi;
		Log.i(TAG, "宽度(像素)=" + Config.widthPixels + "高度(像素)="
				+ Config.heightPixels + "密度=" + Config.density + "密度DPI="
				+ Config.densityDpi);
	}

	@SuppressLint("NewApi")
	private void initBle() {
		// Returns at the first missing piece: manager, adapter, then the LE feature. Each one
		// shows a toast and finishes the screen.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				CustomToast.makeText(this, getResources()
						.getString(R.string.bluetooth_not_available));
				defaultFinish();
				return;
			}
		}
		Config.bluetoothAdapter = bluetoothManager.getAdapter();
		if (Config.bluetoothAdapter == null) {
			CustomToast.makeText(this, getResources()
					.getString(R.string.bluetooth_not_available));
			defaultFinish();
			return;
		}
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			CustomToast
					.makeText(this, getResources().getString(R.string.not_support_bluetooth));
			defaultFinish();
			return;
		}
		// 若当前蓝牙未打开则开启蓝牙
		if (!Config.bluetoothAdapter.isEnabled()) {
			// enable() only starts turning the adapter on, so the service is not bound here; the
			// receiver binds it once STATE_ON arrives.
			Config.bluetoothAdapter.enable();
			CustomToast.makeText(this, getResources().getString(R.string.bluetooth_enable));
			Config.isAppOpenBle = true;// APP开启蓝牙时置为TRUE
		}else{
			bindService(new Intent(this, BluetoothService.class),
					bluetoothConnection, Context.BIND_AUTO_CREATE);
		}
	}
	/**
	 * 获取Preferences保存的值
	 */
	private void initPreferences() {
		isFirstIn = (Boolean) SharedPreferencesUtil.getData(CoverActivity.this,
				"isFirstEnter", true);
		// Message 2 opens the search screen after 4000 ms; pressing back or the screen's end removes
		// it so the search screen does not open after exiting.
		handler.sendEmptyMessageDelayed(2, SPLASH_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(2);
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the key, so the default back handling does not also run.
			defaultFinish();
			this.handler.removeMessages(2);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
