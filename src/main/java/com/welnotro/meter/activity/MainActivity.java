/*
 * Shows the main screen for the meters saved in the shared Config.meters list, with how many are
 * connected, a master on/off switch, and actions to edit, delete, unlock or search for meters.
 * Messages reach the handler from the list adapter, which receives it in initList, and from other
 * code through Config.mainHandler. The handler answers by refreshing the list, opening menus and
 * dialogs, or starting other screens. The selected meter travels between steps only as the index
 * Config.flagItem, so menu, edit, delete and password actions all act on the last index stored
 * there. While the screen is resumed, a self-reposting runnable asks for a BLE sync every 10
 * seconds.
 */
package com.welnotro.meter.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welnotro.meter.R;
import com.welnotro.meter.actions.Config;
import com.welnotro.meter.adapter.MainListAdapter;
import com.welnotro.meter.base.BaseActivity;
import com.welnotro.meter.utils.SharedPreferencesUtil;
import com.welnotro.meter.utils.StaticUtil;
import com.welnotro.meter.view.ActionSheetDialog;
import com.welnotro.meter.view.CustomDialog;
import com.welnotro.meter.view.CustomToast;

import java.io.UnsupportedEncodingException;

/**
 * 主界面类
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity";
	private ImageView titleLeftIv;// 标题左边ImageView
	private ImageView titleRightIv;// 标题右边ImageView
	private TextView titleNameTv;// 标题名称
	private ListView listview; // ListView
	private TextView countTv; // 设备台数
	private ToggleButton mainSwitchTb; // 全部打开/关闭
	private RelativeLayout allPlugsRl; // 全部打开/关闭 RelativeLayout
	private RelativeLayout findDevicesRl; // 搜索设备 RelativeLayout
	private MainListAdapter listAdapter; // 适配
	// Edit-mode flag, flipped by the left title button together with the adapter's edit mode;
	// while it is true, a row click opens settings instead of the device screen.
	private boolean isEdit; // 编辑按键
	// 手机蓝牙状态广播
	BlueToothReceiver receiver;
	private CustomDialog.Builder builder;
	// Set only when a password is submitted in eventPassword and cleared on every UPDATA_LIST. A
	// PASSWORD_IS_ERROR message therefore shows its dialog only if it arrives after such a
	// submission and before the next list update.
	private boolean isInputPwd = false;
	// 切换语言刷新
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A language change re-applies the language and then closes this screen through
			// defaultFinish.
			if (intent.getAction().equals("saveLanguage")) {
				initLanguage();
				defaultFinish();
			}
		}
	};

	/**
	 * Handler
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the main thread; every case that reads Config.meters.get(Config.flagItem)
			// expects the sender to have set flagItem to a valid index first.
			switch (msg.what) {
			case Config.UPDATA_LIST:
				isInputPwd = false;
				initMainData();
				listAdapter.notifyDataSetChanged();
				break;
			case Config.LONGCLICKMAINITEM: // 菜单
				ActionSheetDialog actionSheetDialog = new ActionSheetDialog(
						MainActivity.this).builder()
						.setCanceledOnTouchOutside(true).setCancelable(true);
				// Settings is offered only when the meter has no password requirement pending
				// (isPwdData false) or its password is already verified (isPwd true); Delete is
				// offered in every case.
				if (!Config.meters.get(Config.flagItem).isPwdData
						|| Config.meters.get(Config.flagItem).isPwd) {
					actionSheetDialog.addSheetItem(
							getResources().getString(R.string.setting),
							ActionSheetDialog.SheetItemColor.Blue,
							new ActionSheetDialog.OnSheetItemClickListener() {

								@Override
								public void onClick(int which) {
									edit();

								}
							});
				}
				actionSheetDialog.addSheetItem(
						getResources().getString(R.string.delete),
						ActionSheetDialog.SheetItemColor.Blue,
						new ActionSheetDialog.OnSheetItemClickListener() {

							@Override
							public void onClick(int which) {

								showDeletelog();

							}
						});
				actionSheetDialog.show();
				break;
			// Message code 18 removes the selected meter at once, without the confirmation dialog
			// that the Delete menu item shows.
			case 18:
				delete();
				break;
			case Config.CHANGE_PASSWORD_BACK:
				// An arg1 of 0 only redraws the list; any other value shows the wrong-password
				// toast.
				if (msg.arg1 == 0) {
					listAdapter.notifyDataSetChanged();
				} else {
					CustomToast.makeText(MainActivity.this,
							getResources().getString(R.string.input_password_error));
				}
				delete();
				break;
			case Config.PASSWORD_IS_ERROR:
				if (isInputPwd) {
					View passwordLv = getLayoutInflater().inflate(
							R.layout.dialog_alert_password_error, null);
					builder = new CustomDialog.Builder(MainActivity.this);
					builder.setContentView(passwordLv);
					builder.setTitle(R.string.alert);

					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
					builder.create().show();
				}
				break;
			case Config.BLUETOOTH_DISCONNECT_PROMPT:
				listAdapter.notifyDataSetChanged();
				break;
			case Config.CLICKMAINITEM:
				if (isEdit) {
					edit();
				} else if (Config.meters.get(Config.flagItem).connectionState == BluetoothProfile.STATE_CONNECTED) {
					if (Config.meters.get(Config.flagItem).isPwdData
							&& !Config.meters.get(Config.flagItem).isPwd) {
						eventPassword();
					} else if (StaticUtil.isClickAllowed()) {
						startActivity(MyFragmentActivity.class);
					}
				} else {
					CustomToast.makeText(MainActivity.this,
							getResources().getString(R.string.main_hint1));
				}
				break;
			case Config.CMD_HINT_UPGRADE:
				hiteUpgrade(msg.arg1);
				break;
			case Config.UPDATA_FIRMWARE_HINT:
				// Stores arg1 as the selection before the firmware screen opens; this is how the
				// confirm button in hiteUpgrade hands over its meter index.
				Config.flagItem = msg.arg1;
				startActivity(FirmwareUpdateActivity.class);
				break;
			case Config.BLUETOOTHSERVICE:
				CustomToast.makeText(MainActivity.this,
						getResources().getString(R.string.main_hint4));
				break;
			}

		};
	};

	/**
	 * 10秒刷新一次列表
	 */
	Runnable updateList = new Runnable() {
		@Override
		public void run() {
			// Sends BLE_SYNC and re-posts itself, so once started the chain repeats every 10000 ms
			// until removeCallbacks stops it.
			Config.sendMsg(null, Config.BLE_SYNC, null);
			handler.postDelayed(updateList, 10000);
		}
	};
	CustomDialog.Builder dlg = null;
	private InputMethodManager manager;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left: // 编辑
			// The adapter receives the new state before the field flips, so both end up holding
			// the same value.
			listAdapter.setEdit(!isEdit);
			isEdit = isEdit ? false : true;
			break;
		case R.id.title_right: // 设置
			startActivity(AppSettingsActivity.class);
			break;
		case R.id.main_switch:// 全部打开/关闭
			eventMainSwitch(mainSwitchTb.isChecked());
			listAdapter.notifyDataSetChanged();
			break;
		case R.id.main_find_devices: // 查找设备
			// At most ten meters are allowed. The sync chain is stopped before the search starts
			// because eventFindDevices finishes this screen.
			if (Config.meters.size() < 10) {
				handler.removeCallbacks(updateList);
				eventFindDevices();
			} else {
				CustomToast.makeText(this,
						getResources().getString(R.string.main_hint2));
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removing before posting keeps a single sync chain even when onResume runs repeatedly;
		// the first sync follows 100 ms later.
		handler.removeCallbacks(updateList);
		handler.postDelayed(updateList, 100);
		Config.onOffDeviceStatus = 1;
		Config.newmeters.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
		// Both receivers are registered in inits(), so onDestroy expects inits() to have run.
		unregisterReceiver(receiver);
	}

	/**
	 * 获取布局
	 */
	@Override
	protected void getLayout() {
		setContentView(R.layout.activity_main);
	}

	/**
	 * findViewById初始化组件
	 */
	@Override
	protected void initViews() {
		titleLeftIv = (ImageView) findViewById(R.id.title_left);
		titleRightIv = (ImageView) findViewById(R.id.title_right);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		countTv = (TextView) findViewById(R.id.main_count);
		mainSwitchTb = (ToggleButton) findViewById(R.id.main_switch);
		allPlugsRl = (RelativeLayout) findViewById(R.id.main_allpulugs_rl);
		findDevicesRl = (RelativeLayout) findViewById(R.id.main_find_devices);
		listview = (ListView) findViewById(R.id.main_listview);

	}

	/**
	 * 监听事件
	 */
	@Override
	protected void initEvents() {
		titleLeftIv.setOnClickListener(this);
		titleRightIv.setOnClickListener(this);
		findDevicesRl.setOnClickListener(this);
		mainSwitchTb.setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void inits() {
		// 手机蓝牙状态
		receiver = new BlueToothReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, filter);
		// 注册切换语言BroadcastReceiver, once, as it is unregistered only in onDestroy
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("saveLanguage");
		registerReceiver(broadcastReceiver, intentFilter);
		manager = ((InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		titleNameTv.setText(R.string.main_title_name);
		// Publishes this handler so code outside the class can post the messages handled above.
		Config.mainHandler = handler;

		initLanguage();

		initList();

		initMainData();
	}

	/**
	 * 列表
	 */

	private void initList() {
		// The adapter receives Config.meters and this handler; each change to that list in this
		// class is followed by notifyDataSetChanged.
		listAdapter = new MainListAdapter(this, Config.meters, handler);
		listview.setAdapter(listAdapter);
		listview.setDivider(null);

	}

	/**
	 * 删除log
	 */
	private void showDeletelog() {

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.delete));
		build.setMessage(R.string.make_sure_delete);
		build.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				});
		build.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		build.setCancelable(false);
		build.show();
	}

	/**
	 * 删除设备
	 */

	private void delete() {
		try {
			// A connected meter that has a GATT object is disconnected and closed before it is
			// removed. BLE_SYNC_REMOVE is sent before the list shrinks, and BLE_SYNC after the
			// list is saved. Any exception, such as an out-of-range flagItem, is printed, and the
			// remaining steps are skipped.
			if (Config.meters.get(Config.flagItem).connectionState == BluetoothProfile.STATE_CONNECTED
					&& Config.meters.get(Config.flagItem).mBluetoothGatt != null) {
				Config.meters.get(Config.flagItem).mBluetoothGatt.disconnect();
				Config.meters.get(Config.flagItem).mBluetoothGatt.close();
			}

			Config.bleThread.getHandler().sendEmptyMessage(Config.BLE_SYNC_REMOVE);
			Config.meters.remove(Config.flagItem);
			Config.writeList(); // 保存设备列表
			Config.bleThread.getHandler().sendEmptyMessage(Config.BLE_SYNC);
			initMainData();
			listAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 编辑
	 */
	private void edit() {
		// Follows the same gate as a row click: it needs a connected meter, and an unverified
		// password opens the password dialog instead of DeviceSettingsActivity.
		if (Config.meters.get(Config.flagItem).connectionState == BluetoothProfile.STATE_CONNECTED) {
			if (Config.meters.get(Config.flagItem).isPwdData
					&& !Config.meters.get(Config.flagItem).isPwd) {
				eventPassword();
			} else {
				startActivity(DeviceSettingsActivity.class);
			}

		} else {
			CustomToast.makeText(this,
					getResources().getString(R.string.main_hint1));
		}
	}

	/**
	 * 搜索设备
	 */
	private void eventFindDevices() {
		try {
			// Stops BLE syncing, asks Config.coverHandler to start a scan with arg1 0, opens
			// SearchingActivity with IsFirstSearching false and finishes this screen; any
			// exception is printed and ignored.
			Config.bleThread.getHandler().sendEmptyMessage(Config.BLE_SYNC_REMOVE);
			Message m = new Message();
			m.what = Config.BLE_SCAN_START;
			m.arg1 = 0;
			Config.coverHandler.sendMessage(m);
			Bundle bundle = new Bundle();
			bundle.putBoolean("IsFirstSearching", false);
			startActivity(SearchingActivity.class, bundle);
			defaultFinish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initMainData() {
		// The first pass clears isChecked if any connected meter is off, and counts the meters
		// that are not connected. If every meter is disconnected, the master switch is disabled;
		// this includes an empty list, because 0 >= 0. Example: three meters, one connected and
		// on, gives count 2 < 3, so the switch is enabled and checked.
		Boolean isChecked = true;
		int i = 0;
		int count = 0;

		for (i = 0; i < Config.meters.size(); i++) {
			if (!Config.meters.get(i).isOn
					&& Config.meters.get(i).connectionState == BluetoothProfile.STATE_CONNECTED) {
				isChecked = false;
			}
			if (Config.meters.get(i).connectionState != BluetoothProfile.STATE_CONNECTED) {
				count += 1;
			}

		}
		if (count >= Config.meters.size()) {
			mainSwitchTb.setBackgroundResource(R.drawable.ic_main_switch_notclick);
			mainSwitchTb.setEnabled(false);
		} else {
			mainSwitchTb.setBackgroundResource(R.drawable.main_switch_select);
			mainSwitchTb.setEnabled(true);
		}

		mainSwitchTb.setChecked(isChecked);

		// The second pass counts connected meters for the label; one of three connected gives
		// "(1/3)".
		for (i = 0, count = 0; i < Config.meters.size(); i++) {
			if (Config.meters.get(i).connectionState == BluetoothProfile.STATE_CONNECTED) {
				count++;
			}
		}
		countTv.setText(String.format("(%d/%d)", count, Config.meters.size()));
		// The all-on/off row appears only when two or more meters are saved.
		if (Config.meters.size() < 2) {
			allPlugsRl.setVisibility(View.GONE);
		} else {
			allPlugsRl.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 开关命令帧
	 */
	public static byte[] switchFrame(boolean isChecked) {
		// Builds a fixed 10-byte frame in which only data[4] depends on the argument; data[7] is
		// filled in after the checksum loop.
		byte[] data = new byte[10];
		data[0] = 15; // 状态头信息
		data[1] = 6;
		data[2] = 3; // 开关
		data[3] = 0;
		data[4] = (byte) (isChecked ? 1 : 0);
		data[5] = 0;
		data[6] = 0;
		data[7] = 0;
		data[8] = (byte) 0xFF;
		data[9] = (byte) 0xFF;
		// Checksum is 1 plus bytes 2 to 6, kept to the low 8 bits. When true the sum is
		// 1+3+0+1+0+0 = 5; when false it is 4.
		int checksum = 1;
		for (int i = 2; i < 7; i++) {
			checksum += data[i];
		}
		data[7] = (byte) (checksum & 255);
		return data;
	}

	/**
	 * 全部打开/关闭
	 */
	private void eventMainSwitch(Boolean isChecked) {
		// Only connected meters get the command. Each meter's isOn is set locally before its frame
		// is queued under its list index. The 30 ms sleep runs on the calling thread, so n
		// connected meters block the click for about 30·n ms.
		for (int j = 0; j < Config.meters.size(); j++) {
			if (Config.meters.get(j).connectionState == BluetoothProfile.STATE_CONNECTED) {
				Config.meters.get(j).isOn = isChecked;
				byte[] data = switchFrame(isChecked);
				Config.sendMsg(null, Config.WRITE_BLE_DATA, j, data);
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 退出
	 */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true stops the default Back handling, so the exit dialog alone decides whether
		// the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出提示
	 */
	private void showExitDialog() {
		builder = new CustomDialog.Builder(this);
		builder.setMessage(R.string.firmware_update_hint4);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Turns Bluetooth off only if isAppOpenBle is set, then drops the shared
						// adapter and service references. It closes each open GATT connection and
						// marks that meter disconnected, then empties both meter lists before
						// finishing.
						if (Config.isAppOpenBle) {
							Config.bluetoothAdapter.disable();
						}
						Config.isAppOpenBle = false;
						handler.removeCallbacks(updateList);
						Config.bluetoothService = null;
						Config.bluetoothAdapter = null;
						for (int i = 0; i < Config.meters.size(); i++) {
							if (Config.meters.get(i).mBluetoothGatt != null) {
								Config.meters.get(i).mBluetoothGatt.close();
								Config.meters.get(i).mBluetoothGatt = null;
								Config.meters.get(i).connectionState = BluetoothProfile.STATE_DISCONNECTED;
							}
						}
						handler.removeCallbacks(updateList);
						Config.meters.clear();
						Config.newmeters.clear();
						defaultFinish();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();

	}

	// 升级提示框
	private void hiteUpgrade(final int meterIndex) {
		// Skipped while finishing. Because dlg is never set back to null in this class, at most
		// one upgrade prompt is built per activity instance, and later prompts are ignored.
		if (!isFinishing() && dlg == null) {
			dlg = new CustomDialog.Builder(this);
			dlg.setTitle(
					Config.meters.get(meterIndex).name + " " + getString(R.string.update))
					.setMessage(getString(R.string.firmware_update));
			dlg.setPositiveButton(getString(R.string.confirm),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirm goes through the handler's UPDATA_FIRMWARE_HINT case, which
							// stores meterIndex as flagItem and opens FirmwareUpdateActivity.
							Message m = new Message();
							m.arg1 = meterIndex;
							m.what = Config.UPDATA_FIRMWARE_HINT;
							handler.sendMessage(m);
							dialog.dismiss();

						}
					});
			dlg.setNegativeButton(getString(R.string.cancel), null);
			dlg.create().show();
		}
	}

	/**
	 * 密码
	 */
	private void eventPassword() {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text,
				null);
		final EditText nameEt = (EditText) dialogView
				.findViewById(R.id.dialog_edit_text_name);
		// Digits only: no sign, no decimal point (BleThread reads each character as a digit).
		DigitsKeyListener numericOnlyListener = new DigitsKeyListener(false, false);
		nameEt.setKeyListener(numericOnlyListener);

		builder = new CustomDialog.Builder(this);
		builder.setContentView(dialogView);
		builder.setTitle(R.string.input_password);

		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Input shorter than 4 characters is rejected. Together with the
						// digits-only listener and the 4-byte cap below, typed input can only be
						// exactly four digits when accepted.
						if (nameEt.getText().toString().isEmpty()
								|| nameEt.getText().toString().length() < 4) {
							CustomToast.makeText(MainActivity.this,
									getResources().getString(R.string.password_format));
						} else {
							// Marks that a password was entered, so a following PASSWORD_IS_ERROR
							// shows its dialog. The password is stored in preferences under
							// "newPassword" plus the meter address, isPwdData is cleared, and the
							// request goes to the BLE thread with the meter index in arg2.
							isInputPwd = true;
							dialog.dismiss();
							Message msg = new Message();
							msg.what = Config.CHANGE_PASSWORD;
							msg.arg1 = 0;
							msg.arg2 = Config.flagItem;
							Bundle data = new Bundle();
							data.putString("newPassword", nameEt.getText()
									.toString());
							data.putString("currentPassword", "0000");
							msg.setData(data);
							SharedPreferencesUtil
									.setData(
											MainActivity.this,
											"newPassword"
													+ Config.meters
															.get(Config.flagItem).address,
											nameEt.getText().toString());
							Config.meters.get(Config.flagItem).isPwdData = false;
							Config.bleThread.getHandler().sendMessage(msg);
						}

					}

				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();

		nameEt.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				editStart = nameEt.getSelectionStart();
				editEnd = nameEt.getSelectionEnd();

				try {
					// Each digit is one UTF-8 byte, so a fifth digit makes the length 5. The
					// character before the cursor is then deleted and the cursor put back; typing
					// 12345 leaves 1234. The setText call runs this watcher again, but the text is
					// now 4 bytes, so it does not repeat.
					if (temp.toString().getBytes("UTF-8").length > 4) {
						s.delete(editStart - 1, editEnd);
						int tempSelection = editStart;
						nameEt.setText(s);
						nameEt.setSelection(tempSelection);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// A touch-down that no view consumed hides the soft keyboard of whichever view has focus, if
	// it has a window token.
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (MainActivity.this.getCurrentFocus() != null) {
				if (MainActivity.this.getCurrentFocus().getWindowToken() != null)
					manager.hideSoftInputFromWindow(MainActivity.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 手机蓝牙状态广播
	 */
	class BlueToothReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs adapter state changes and changes no list or Config state. A missing state
			// extra defaults to ERROR, which matches no case.
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					// 手机蓝牙开启
					Log.e("System.out", "手机蓝牙开启");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.e("System.out", "手机蓝牙正在开启");
					// 手机蓝牙正在开启
					break;
				case BluetoothAdapter.STATE_OFF:
					// 手机蓝牙关闭

					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					// 手机蓝牙正在关闭
					Log.e("System.out", "手机蓝牙正在关闭");
					break;
				}
			}
		}
	}
}
